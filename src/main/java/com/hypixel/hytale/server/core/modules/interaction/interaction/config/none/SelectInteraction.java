/*
 * Holds only the global debug flag; the private constructor keeps the class from being created.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

/**
 * The interaction that selects targets with a selector. SHOW_VISUAL_DEBUG makes selectors draw
 * their area for the world's players as they tick.
 */
public final class SelectInteraction {
   /**
    * Marked volatile, so a change made on one thread is seen by the threads that tick selectors.
    */
   public static volatile boolean SHOW_VISUAL_DEBUG;

   private SelectInteraction() {
   }
}
