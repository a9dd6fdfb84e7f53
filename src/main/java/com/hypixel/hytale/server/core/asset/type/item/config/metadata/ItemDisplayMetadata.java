/*
 * Decodes an optional display name and description for one item stack, with KEYED_CODEC tying the
 * codec to the Display key of the stack's metadata.
 */
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

/**
 * How one item stack is shown instead of its item's own name and description, kept in the stack's metadata under
 * "Display".
 */
public class ItemDisplayMetadata {
   public static final BuilderCodec<ItemDisplayMetadata> CODEC = BuilderCodec.builder(ItemDisplayMetadata.class, ItemDisplayMetadata::new)
      .append(new KeyedCodec<>("Name", Codec.STRING), (display, s) -> display.name = s, display -> display.name)
      .documentation("The name shown for the stack.")
      .add()
      .append(new KeyedCodec<>("Description", Codec.STRING), (display, s) -> display.description = s, display -> display.description)
      .documentation("The description shown for the stack.")
      .add()
      .build();
   /**
    * Pairs CODEC with the Display key, so callers read and write the whole object under that one
    * key.
    */
   public static final KeyedCodec<ItemDisplayMetadata> KEYED_CODEC = new KeyedCodec<>("Display", CODEC);
   /**
    * Both fields stay null unless their key is present, and this class gives no getters for them.
    */
   @Nullable
   protected String name;
   @Nullable
   protected String description;

   protected ItemDisplayMetadata() {
   }
}
