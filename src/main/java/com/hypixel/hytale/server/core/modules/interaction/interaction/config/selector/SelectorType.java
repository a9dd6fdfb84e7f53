/*
 * The configuration side of selection. The codec decodes a shape, newSelector makes a fresh
 * running Selector for each run, and toPacket gives the shape's protocol form.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import javax.annotation.Nonnull;

/**
 * The configured shape of the area an interaction selects its targets in, of the kind chosen by
 * {@code "Type"}. Each run gets its own {@link Selector}.
 */
public abstract class SelectorType {
   /**
    * Kinds register under their "Type" value, and decoding picks the codec by that key.
    */
   public static final CodecMapCodec<SelectorType> CODEC = new CodecMapCodec<>("Type");
   public static final BuilderCodec<SelectorType> BASE_CODEC = BuilderCodec.abstractBuilder(SelectorType.class).build();

   /**
    * Returns a new Selector on each call, so separate runs do not share state.
    */
   @Nonnull
   public abstract Selector newSelector();

   public abstract com.hypixel.hytale.protocol.Selector toPacket();
}
