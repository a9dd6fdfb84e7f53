/*
 * Wraps the raw BSON document of a memory that was not recognised, so its data is kept unchanged
 * and can be written back out. Its id is read from the document, the title repeats that id, the
 * tooltips are empty and there is no icon. Equality and hashing depend only on the document.
 */
package com.hypixel.hytale.builtin.adventure.memories.memories;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public final class UnknownMemory extends Memory {
   @Nonnull
   public static final String ID = "Unknown";
   @Nonnull
   private final BsonDocument document;

   public UnknownMemory(@Nonnull BsonDocument document) {
      this.document = document;
   }

   @Nonnull
   public BsonDocument getDocument() {
      return this.document;
   }

   /**
    * Reads the field named by the key of CODEC. If that field is missing or is not a string, the
    * result is "Unknown", which is the same value as ID.
    */
   @Override
   public String getId() {
      BsonValue id = this.document.get(CODEC.getKey());
      return id != null && id.isString() ? id.asString().getValue() : "Unknown";
   }

   @Override
   public String getTitle() {
      return this.getId();
   }

   @Override
   public Message getTooltipText() {
      return Message.empty();
   }

   @Nullable
   @Override
   public String getIconPath() {
      return null;
   }

   @Override
   public Message getUndiscoveredTooltipText() {
      return Message.empty();
   }

   /**
    * Two instances are equal when their documents have equal contents, which lets a set drop
    * repeated unknown entries.
    */
   @Override
   public boolean equals(@Nullable Object o) {
      return this == o || o instanceof UnknownMemory other && this.document.equals(other.document);
   }

   @Override
   public int hashCode() {
      return this.document.hashCode();
   }

   @Nonnull
   @Override
   public String toString() {
      return "UnknownMemory{" + this.document.toJson() + "}";
   }
}
