/*
 * Flags a saver works through in order: check needsSaving and not isSaving, setSaving(true),
 * consumeNeedsSaving, then setSaving(false) when the write ends.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

/**
 * Something saved on its own: it is dirty until a save takes it, and marked while that save runs.
 */
public interface Savable {
   boolean needsSaving();

   void markNeedsSaving();

   /**
    * Clears the dirty mark and says whether it was set.
    */
   boolean consumeNeedsSaving();

   boolean isSaving();

   void setSaving(boolean saving);
}
