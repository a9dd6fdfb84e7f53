/*
 * Carries the single "Soft" flag read from block JSON, and isSoft exposes it.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * How a block is gathered. A soft block (grass, flowers) is broken by anything passing through it and does not
 * block hulls.
 */
public class BlockGathering {
   /**
    * Decodes only the "Soft" boolean into the field, and the class has no other settings.
    */
   public static final BuilderCodec<BlockGathering> CODEC = BuilderCodec.builder(BlockGathering.class, BlockGathering::new)
      .append(new KeyedCodec<>("Soft", Codec.BOOLEAN), (gathering, soft) -> gathering.soft = soft, gathering -> gathering.soft)
      .add()
      .build();
   protected boolean soft;

   protected BlockGathering() {
   }

   public boolean isSoft() {
      return this.soft;
   }
}
