/*
 * Lists the four camera paths a cinematic teleport can choose from; the values carry no data.
 */
package com.hypixel.hytale.builtin.adventure.camera;

/**
 * The camera path of a cinematic teleport: a high flyover, an arc between the two places, an orbit around them, or a
 * dolly from behind.
 */
public enum CinematicPath {
   FLYOVER,
   ARC,
   ORBIT,
   DOLLY;
}
