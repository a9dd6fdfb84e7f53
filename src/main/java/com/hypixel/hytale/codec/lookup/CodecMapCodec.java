/*
 * Keeps three registries that register and unregister update together: ids to entries for
 * decoding, exact classes to their chosen entry for encoding, and the set of ids. Decoding reads
 * the string under the type key, picks the entry for that id, removes the type key and passes the
 * remaining fields to that entry's codec. Encoding looks up the value's exact runtime class,
 * encodes the body and puts the type key first. The maps are concurrent and the id set is
 * synchronized, so registering can overlap with lookups.
 */
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Polymorphic codec: the object's type key (for example {@code "Type": "Image"}) chooses the codec
 * registered under that id, and encoding writes the id registered for the value's class. When
 * several ids are registered for one class, the one with the best priority is written.
 */
public class CodecMapCodec<T> implements Codec<T> {
   @Nonnull
   protected final String key;
   @Nonnull
   private final Map<String, CodecMapCodec.Entry<T>> byId = new ConcurrentHashMap<>();
   @Nonnull
   private final Map<Class<?>, CodecMapCodec.Entry<T>> byClass = new ConcurrentHashMap<>();
   /**
    * Registration order, for the schema.
    */
   @Nonnull
   private final Set<String> ids = Collections.synchronizedSet(new LinkedHashSet<>());

   public CodecMapCodec(@Nonnull String key) {
      this.key = key;
   }

   /**
    * The name of the type key.
    */
   @Nonnull
   public String getKey() {
      return this.key;
   }

   @Nonnull
   public CodecMapCodec<T> register(@Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull Codec<? extends T> codec) {
      return this.register(Priority.DEFAULT, id, type, codec);
   }

   @Nonnull
   public CodecMapCodec<T> register(@Nonnull Priority priority, @Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull Codec<? extends T> codec) {
      CodecMapCodec.Entry<T> entry = new CodecMapCodec.Entry<>(priority, id, type, codec);
      this.byId.put(id, entry);
      this.ids.add(id);
      // Re-registering the chosen id replaces it; otherwise the new entry wins only when its
      // priority compares lower. On a tie the old entry stays, so registering "A" and then "B" for
      // one class at equal priority still writes "A".
      this.byClass.merge(type, entry, (old, neu) -> (old.id.equals(neu.id) || neu.priority.compareTo(old.priority) < 0) ? neu : old);
      return this;
   }

   /** Removes the id; its class is then written with its best remaining id, if any. */
   public void unregister(@Nonnull String id) {
      CodecMapCodec.Entry<T> removed = this.byId.remove(id);
      this.ids.remove(id);
      // remove(key, value) succeeds only when the removed entry was the one chosen for its class;
      // otherwise the class keeps its current id and no rescan is needed.
      if (removed != null && this.byClass.remove(removed.type, removed)) {
         for (CodecMapCodec.Entry<T> entry : this.byId.values()) {
            if (entry.type == removed.type) {
               // The remaining ids for that class are merged one by one, keeping the
               // lowest-comparing priority. For example, removing "A" with "B" and "C" left picks
               // whichever of them has the better priority.
               this.byClass.merge(entry.type, entry, (old, neu) -> neu.priority.compareTo(old.priority) < 0 ? neu : old);
            }
         }
      }
   }

   @Nonnull
   public Set<String> getRegisteredIds() {
      synchronized (this.ids) {
         // The copy is taken under the set's lock because copying iterates it, and a synchronized
         // set needs manual locking while it is iterated.
         return Set.copyOf(this.ids);
      }
   }

   /**
    * The id written for values of the class, or null if the class is not registered.
    */
   @Nullable
   public String getIdFor(@Nonnull Class<?> type) {
      CodecMapCodec.Entry<T> entry = this.byClass.get(type);
      return entry != null ? entry.id : null;
   }

   @Nullable
   public Codec<? extends T> getCodecFor(@Nonnull String id) {
      CodecMapCodec.Entry<T> entry = this.byId.get(id);
      return entry != null ? entry.codec : null;
   }

   @Nonnull
   @Override
   public T decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isDocument()) {
         throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
      }

      BsonDocument document = bsonValue.asDocument();
      // The entry is resolved before any field is copied or decoded, so a missing or unknown type
      // fails at once and the message lists the valid ids.
      CodecMapCodec.Entry<T> entry = this.entryOf(document);
      // The sub-codec gets the document without the type key, which is not one of its fields.
      BsonDocument body = new BsonDocument();

      for (Map.Entry<String, BsonValue> e : document.entrySet()) {
         if (!e.getKey().equals(this.key)) {
            body.put(e.getKey(), e.getValue());
         }
      }

      // The same ExtraInfo is passed down without pushing a key, so failures inside the body are
      // located relative to this object.
      return entry.codec.decode(body, extraInfo);
   }

   @Nonnull
   protected CodecMapCodec.Entry<T> entryOf(@Nonnull BsonDocument document) {
      BsonValue type = document.get(this.key);
      // A missing key and a non-string value, such as a number, fail with the same message.
      if (type == null || !type.isString()) {
         throw new CodecException("Missing or invalid '" + this.key + "', expected one of " + this.getRegisteredIds());
      }

      CodecMapCodec.Entry<T> entry = this.byId.get(type.asString().getValue());
      if (entry == null) {
         throw new CodecException("Unknown " + this.key + " '" + type.asString().getValue() + "', expected one of " + this.getRegisteredIds());
      }

      return entry;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
      // The exact runtime class is used, so an instance of an unregistered subclass fails even
      // when its parent class is registered.
      CodecMapCodec.Entry<T> entry = this.byClass.get(value.getClass());
      if (entry == null) {
         throw new CodecException("No codec registered for " + value.getClass().getName());
      }

      BsonValue body = entry.encodeUnchecked(value, extraInfo);
      BsonDocument document = new BsonDocument(this.key, new BsonString(entry.id));
      // Only a document body contributes fields; a codec that writes a non-object leaves just the
      // type key. A body field with the same name as the type key would replace the id through
      // putAll.
      if (body.isDocument()) {
         document.putAll(body.asDocument());
      }

      return document;
   }

   /**
    * One object schema per registered id, each with its type key fixed to that id.
    */
   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      List<Schema> options = new ArrayList<>();

      for (String id : this.getRegisteredIds()) {
         CodecMapCodec.Entry<T> entry = this.byId.get(id);
         StringSchema typeSchema = new StringSchema();
         typeSchema.setEnum(id);
         ObjectSchema option = new ObjectSchema();
         Map<String, Schema> properties = new LinkedHashMap<>();
         properties.put(this.key, typeSchema);
         option.setProperties(properties);
         // The type key is both fixed to this id and required, so each option matches only objects
         // tagged with that id.
         option.setRequired(this.key);
         // allOf combines the type-key constraint with the sub-codec's own definition; anyOf then
         // accepts any one registered form.
         options.add(Schema.allOf(option, context.refDefinition(entry.codec)));
      }

      return Schema.anyOf(options.toArray(Schema[]::new));
   }

   protected record Entry<T>(@Nonnull Priority priority, @Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull Codec<? extends T> codec) {
      /**
       * Encodes a value of exactly this entry's class.
       */
      @SuppressWarnings("unchecked")
      @Nonnull
      BsonValue encodeUnchecked(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
         // The cast holds because encode chooses this entry by the value's exact class, which is
         // the class this codec was registered for.
         return ((Codec<T>)this.codec).encode(value, extraInfo);
      }
   }
}
