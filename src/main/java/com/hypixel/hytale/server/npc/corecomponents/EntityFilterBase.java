/*
 * Common base type joining AnnotatedComponentBase with the IEntityFilter contract.
 */
package com.hypixel.hytale.server.npc.corecomponents;

public abstract class EntityFilterBase extends AnnotatedComponentBase implements IEntityFilter {
  public EntityFilterBase() {
  }
}
