package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;

import javax.annotation.Nonnull;

/**
 * The base of the actions a role runs when its instructions match.
 */
public abstract class ActionBase extends AnnotatedComponentBase {
   /**
    * Nothing is read from the builder here; subclasses read their own parts.
    */
   protected ActionBase(@Nonnull BuilderActionBase builder) {
   }
}
