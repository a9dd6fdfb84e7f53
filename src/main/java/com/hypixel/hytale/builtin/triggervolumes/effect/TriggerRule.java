/*
 * Gives rule kinds a shared codec map keyed by Type; the class declares no behaviour of its own.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;

/**
 * A rule carried by an effect asset. Kinds register with {@link #CODEC} under their "Type"; no kind is built in.
 */
public abstract class TriggerRule {
   public static final CodecMapCodec<TriggerRule> CODEC = new CodecMapCodec<>("Type");
}
