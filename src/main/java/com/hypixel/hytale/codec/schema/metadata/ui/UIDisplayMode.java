/*
 * Applies a display mode by writing its mode string into the node's HytaleMetadata, which
 * Schema.toBson later writes under the hytale key.
 */
package com.hypixel.hytale.codec.schema.metadata.ui;

import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.Metadata;

import javax.annotation.Nonnull;

/**
 * How the editor lays out an object: {@link #COMPACT} shows its fields on one line.
 */
public class UIDisplayMode implements Metadata {
   public static final UIDisplayMode COMPACT = new UIDisplayMode("Compact");
   @Nonnull
   private final String mode;

   /**
    * Private, so the only instances are the constants declared here.
    */
   private UIDisplayMode(@Nonnull String mode) {
      this.mode = mode;
   }

   @Override
   public void modify(@Nonnull Schema schema) {
      schema.getHytale().setUiDisplayMode(this.mode);
   }
}
