/*
 * Defines the condition contract: each kind is picked by Type from CODEC and answers test against
 * the trigger context.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import javax.annotation.Nonnull;

/**
 * A test that must hold for an effect asset's effects to run; otherwise its rejection effects run. Kinds register
 * with {@link #CODEC} under their "Type".
 */
public abstract class TriggerCondition {
   public static final CodecMapCodec<TriggerCondition> CODEC = new CodecMapCodec<>("Type");

   public abstract boolean test(@Nonnull TriggerContext context);
}
