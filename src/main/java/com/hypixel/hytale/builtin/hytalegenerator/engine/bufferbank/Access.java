/*
 * Abstract per-index record of which bounded regions are populated, queried with isPopulated,
 * updated with markPopulated, and able to report its memory usage.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import javax.annotation.Nonnull;

public abstract class Access implements MemInstrument {
   public abstract boolean isPopulated(int index, @Nonnull Bounds3i bounds);

   public abstract void markPopulated(int index, @Nonnull Bounds3i bounds);
}
