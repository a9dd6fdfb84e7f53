/*
 * Holds one shared int sentinel, Integer.MIN_VALUE, named ENVIRONMENT_NOT_SET.
 */
package com.hypixel.hytale.builtin.worldgen;

public interface WorldGenConstants {
   int ENVIRONMENT_NOT_SET = 0x80000000;
}
