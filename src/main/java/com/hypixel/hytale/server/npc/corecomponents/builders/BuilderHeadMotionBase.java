/*
 * Holds nothing; head motion builders share it as their type.
 */
package com.hypixel.hytale.server.npc.corecomponents.builders;

/**
 * The builder part of a head motion.
 */
public abstract class BuilderHeadMotionBase {
   protected BuilderHeadMotionBase() {
   }
}
