/*
 * Carries no state or behaviour, so subclasses inherit only the type itself.
 */
package com.hypixel.hytale.server.npc.corecomponents;

/**
 * The common root of the parts a role is assembled from (motions, sensors, actions, entity filters).
 */
public abstract class AnnotatedComponentBase {
   protected AnnotatedComponentBase() {
   }
}
