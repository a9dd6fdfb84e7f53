/*
 * Describes an item shown on a model during an emote. CODEC reads and writes the item ID and an
 * optional attachment-point name, and toPacket copies both values into the protocol type of the
 * same simple name.
 */
package com.hypixel.hytale.server.core.cosmetics;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.io.NetworkSerializable;

import javax.annotation.Nonnull;

public class EmoteItemAttachment implements NetworkSerializable<com.hypixel.hytale.protocol.EmoteItemAttachment> {
   /**
    * ItemId must be non-null and also passes the item validator cache's late validator.
    * AttachmentPoint has no validator and may stay null.
    */
   public static final BuilderCodec<EmoteItemAttachment> CODEC = BuilderCodec.builder(EmoteItemAttachment.class, EmoteItemAttachment::new)
      .append(
         new KeyedCodec<>("ItemId", Codec.STRING),
         (emoteItemAttachment, s) -> emoteItemAttachment.itemId = s,
         emoteItemAttachment -> emoteItemAttachment.itemId
      )
      .documentation("The ID of the item to show.")
      .addValidator(Validators.nonNull())
      .addValidatorLate(() -> Item.VALIDATOR_CACHE.getValidator().late())
      .add()
      .<String>append(
         new KeyedCodec("AttachmentPoint", Codec.STRING),
         (emoteItemAttachment, s) -> emoteItemAttachment.attachmentPoint = s,
         emoteItemAttachment -> emoteItemAttachment.attachmentPoint
      )
      .documentation(
         "The name of the model node to attach the item to, for example `L-Attachment`. If not set, the item attaches like an item held in the main hand."
      )
      .add()
      .build();
   protected String itemId;
   protected String attachmentPoint;

   /**
    * Protected no-argument constructor used as the codec factory; the fields are then filled by
    * the codec setters.
    */
   protected EmoteItemAttachment() {
   }

   public String getItemId() {
      return this.itemId;
   }

   public String getAttachmentPoint() {
      return this.attachmentPoint;
   }

   @Nonnull
   @Override
   public com.hypixel.hytale.protocol.EmoteItemAttachment toPacket() {
      com.hypixel.hytale.protocol.EmoteItemAttachment packet = new com.hypixel.hytale.protocol.EmoteItemAttachment();
      // Both strings are assigned as-is, so a null attachmentPoint reaches the packet as null.
      packet.itemId = this.itemId;
      packet.attachmentPoint = this.attachmentPoint;
      return packet;
   }
}
