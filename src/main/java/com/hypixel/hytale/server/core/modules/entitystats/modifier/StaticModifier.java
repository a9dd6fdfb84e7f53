/*
 * Data-only modifier decoded from the keys Target, CalculationType and Amount, then sent to
 * clients as a protocol Modifier holding the same three values.
 */
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.protocol.CalculationType;
import com.hypixel.hytale.protocol.ModifierTarget;
import com.hypixel.hytale.protocol.Modifier;

import javax.annotation.Nonnull;

/**
 * A fixed change to a stat value: an amount added to, or multiplying, the targeted bound.
 */
public class StaticModifier {
   public static final BuilderCodec<StaticModifier> CODEC = BuilderCodec.builder(StaticModifier.class, StaticModifier::new)
      .append(new KeyedCodec<>("Target", new EnumCodec<>(ModifierTarget.class)), (modifier, target) -> modifier.target = target, modifier -> modifier.target)
      .add()
      .append(
         new KeyedCodec<>("CalculationType", new EnumCodec<>(CalculationType.class)), (modifier, type) -> modifier.calculationType = type, modifier -> modifier.calculationType
      )
      .add()
      .append(new KeyedCodec<>("Amount", Codec.FLOAT), (modifier, amount) -> modifier.amount = amount, modifier -> modifier.amount)
      .add()
      .build();
   /**
    * Until the codec sets them, a modifier targets Min, uses Additive calculation and has an
    * amount of 0.
    */
   @Nonnull
   protected ModifierTarget target = ModifierTarget.Min;
   @Nonnull
   protected CalculationType calculationType = CalculationType.Additive;
   protected float amount;

   /**
    * Builds a new packet on each call from the current fields, passed in the order the Modifier
    * constructor takes them: target, calculation type, amount.
    */
   @Nonnull
   public Modifier toPacket() {
      return new Modifier(this.target, this.calculationType, this.amount);
   }
}
