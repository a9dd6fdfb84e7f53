/*
 * Lets objects report an estimated size as a Report record. Bounds3i, for instance, always returns
 * 40 bytes.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments;

import javax.annotation.Nonnull;

/**
 * Something that can estimate its own memory footprint.
 */
public interface MemInstrument {
   @Nonnull
   Report getMemoryUsage();

   /**
    * An estimated footprint in bytes.
    */
   record Report(long size_bytes) {
   }
}
