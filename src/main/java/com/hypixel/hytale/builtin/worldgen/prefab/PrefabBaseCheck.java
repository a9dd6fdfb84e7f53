/*
 * Holds the settings of a ground check under a prefab for subclasses to use. Only the prefab size
 * is exposed here.
 */
package com.hypixel.hytale.builtin.worldgen.prefab;

/**
 * A check of the ground under a prefab before it is placed: over a square of prefabSize blocks,
 * at least baseScale of the columns must lie within heightTolerance of the anchor height.
 */
public abstract class PrefabBaseCheck {
   protected float baseScale;
   protected int prefabSize;
   protected int heightTolerance;

   public int getPrefabSize() {
      return this.prefabSize;
   }
}
