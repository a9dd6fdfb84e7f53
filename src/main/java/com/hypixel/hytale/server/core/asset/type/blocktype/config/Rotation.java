package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/**
 * A quarter-turn rotation of a block about one axis.
 */
public enum Rotation {
   None,
   Ninety,
   OneEighty,
   TwoSeventy;
}
