/*
 * Lets a cave element report the world bounds it occupies.
 */
package com.hypixel.hytale.builtin.worldgen.cave.element;

import com.hypixel.hytale.builtin.worldgen.util.bounds.IWorldBounds;

public interface CaveElement {
   IWorldBounds getBounds();
}
