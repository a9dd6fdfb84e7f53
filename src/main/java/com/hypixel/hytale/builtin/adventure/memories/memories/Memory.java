/*
 * Defines the base type of player memories and a codec that dispatches on the "Id" key. The codec
 * intercepts documents that name no registered kind and wraps them whole, and when encoding it
 * writes such a wrapper back out as its document. Subclasses supply the id, title, tooltip texts
 * and optional icon.
 */
package com.hypixel.hytale.builtin.adventure.memories.memories;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * Something a player can remember. Kinds register with {@link #CODEC} under their "Id"; a stored memory of a kind
 * not registered (a missing or unknown "Id") decodes as an {@link UnknownMemory} that keeps its document, so it is
 * written back unchanged.
 */
public abstract class Memory {
   public static final CodecMapCodec<Memory> CODEC = new CodecMapCodec<>("Id") {
      @Nonnull
      @Override
      public Memory decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         // Values that are not documents skip the check and go to the normal keyed decode.
         if (bsonValue.isDocument()) {
            BsonValue id = bsonValue.asDocument().get(this.getKey());
            // Three cases are preserved rather than rejected: no "Id" field, an "Id" that is not a
            // string, and a string id with no codec registered.
            if (id == null || !id.isString() || this.getCodecFor(id.asString().getValue()) == null) {
               // The document is cloned, so later changes to the decoded input do not alter what
               // is kept.
               return new UnknownMemory(bsonValue.asDocument().clone());
            }
         }

         return super.decode(bsonValue, extraInfo);
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Memory value, @Nonnull ExtraInfo extraInfo) {
         // Encoding clones again, so the output can be modified without touching the stored
         // document; known kinds use the normal keyed encode.
         return value instanceof UnknownMemory unknown ? unknown.getDocument().clone() : super.encode(value, extraInfo);
      }
   };

   public abstract String getId();

   public abstract String getTitle();

   public abstract Message getTooltipText();

   @Nullable
   public abstract String getIconPath();

   public abstract Message getUndiscoveredTooltipText();
}
