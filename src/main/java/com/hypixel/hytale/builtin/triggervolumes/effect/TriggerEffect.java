/*
 * Defines the effect contract: each kind is picked by Type from CODEC and acts on the trigger
 * context in execute.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import javax.annotation.Nonnull;

/**
 * Something a trigger volume does when it fires. Kinds register with {@link #CODEC} under their "Type" and build
 * their codecs on {@link #BASE_CODEC}.
 */
public abstract class TriggerEffect {
   public static final CodecMapCodec<TriggerEffect> CODEC = new CodecMapCodec<>("Type");
   /**
    * An abstract builder with no fields, so it adds nothing to a kind's encoded form.
    */
   public static final BuilderCodec<TriggerEffect> BASE_CODEC = BuilderCodec.abstractBuilder(TriggerEffect.class).build();

   public abstract void execute(@Nonnull TriggerContext context);
}
