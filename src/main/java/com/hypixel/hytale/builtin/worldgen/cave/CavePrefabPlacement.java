package com.hypixel.hytale.builtin.worldgen.cave;

/**
 * Where in a cave node its prefabs are placed.
 */
public enum CavePrefabPlacement {
   /** Anywhere inside the node. */
   DEFAULT
}
