/*
 * Head-motion base that adds the HeadMotion contract to MotionBase. Its constructor takes a
 * builder but reads nothing from it.
 */
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderHeadMotionBase;
import com.hypixel.hytale.server.npc.instructions.HeadMotion;

public abstract class HeadMotionBase extends MotionBase implements HeadMotion {
  public HeadMotionBase(BuilderHeadMotionBase builderMotionBase) {
  }
}
