/*
 * The caller hands over a sink, and the exporter writes each of its shown values through
 * DescriptionSink.value.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import javax.annotation.Nonnull;

/**
 * An interaction that gives values to the description of the ability whose chain holds it.
 */
public interface DescriptionExporter {
   void export(@Nonnull DescriptionSink sink);
}
