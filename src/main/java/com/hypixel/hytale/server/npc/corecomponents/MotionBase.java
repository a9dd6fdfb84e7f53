/*
 * Common base type joining AnnotatedComponentBase with the Motion contract.
 */
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.server.npc.instructions.Motion;

public abstract class MotionBase extends AnnotatedComponentBase implements Motion {
  public MotionBase() {
  }
}
