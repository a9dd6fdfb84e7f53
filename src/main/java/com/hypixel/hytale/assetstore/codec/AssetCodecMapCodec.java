/*
 * Provides the codec for asset types whose concrete subtype is chosen by the document's "Type"
 * key. Plain decode lets CodecMapCodec pick the subtype and then sets key and data, but only for a
 * whole asset. decodeAndInherit works out which subtype applies, from the document or else from
 * the parent's class. It then passes the document, minus "Type", to that subtype's BuilderCodec
 * with the parent, and sets key and data afterwards. Subtypes that are not BuilderCodecs can only
 * be decoded plainly, never with inheritance.
 */
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The codec of an asset type with subtypes chosen by {@code "Type"}. A child asset without a {@code Type} takes its
 * parent's. The key and data are set once the subtype's codec has decoded the asset.
 */
public class AssetCodecMapCodec<K, T extends JsonAsset<K>> extends CodecMapCodec<T> implements AssetCodec<K, T> {
   @Nonnull
   private final Codec<K> keyCodec;
   @Nonnull
   private final BiConsumer<T, K> idSetter;
   @Nonnull
   private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;
   @Nonnull
   private final Function<T, AssetExtraInfo.Data> dataGetter;

   /**
    * The id getter is not kept: stores read keys through their own key function.
    */
   public AssetCodecMapCodec(
      @Nonnull Codec<K> keyCodec,
      @Nonnull BiConsumer<T, K> idSetter,
      @Nonnull Function<T, K> idGetter,
      @Nonnull BiConsumer<T, AssetExtraInfo.Data> dataSetter,
      @Nonnull Function<T, AssetExtraInfo.Data> dataGetter
   ) {
      // The document key naming the subtype, available to the methods below as this.key.
      super("Type");
      this.keyCodec = keyCodec;
      this.idSetter = idSetter;
      this.dataSetter = dataSetter;
      this.dataGetter = dataGetter;
   }

   @Nonnull
   @Override
   public Codec<K> getKeyCodec() {
      return this.keyCodec;
   }

   @Nullable
   @Override
   public AssetExtraInfo.Data getData(@Nonnull T asset) {
      return this.dataGetter.apply(asset);
   }

   @Nonnull
   @Override
   public T decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      // Mirrors AssetBuilderCodec: only a value at an empty key path is a whole asset. A nested
      // value of this type keeps no key or data.
      boolean whole = extraInfo.peekKeyPath().isEmpty();
      T value = super.decode(bsonValue, extraInfo);
      if (whole) {
         // Set after decoding, because the subtype's codec creates the instance. Validators that
         // run inside super.decode therefore see no key or data yet.
         this.setKeyAndData(value, extraInfo);
      }

      return value;
   }

   @SuppressWarnings("unchecked")
   @Nonnull
   @Override
   public T decodeAndInherit(@Nonnull BsonDocument document, @Nullable T parent, @Nonnull ExtraInfo extraInfo) {
      // Example with a parent of subtype Sword: a child with "Type": "Sword" inherits through
      // decodeSubtype, and a child with "Type": "Bow" is decoded plainly. A child with no Type
      // falls through to the lookup below.
      if (parent == null || document.containsKey(this.key)) {
         Codec<? extends T> codec = this.entryOf(document).codec();
         if (parent == null || !(codec instanceof BuilderCodec<? extends T> builderCodec) || !builderCodec.getInnerClass().isInstance(parent)) {
            // No parent, or a child of another type than its parent: nothing can be inherited.
            return this.decode(document, extraInfo);
         }

         return this.decodeSubtype((BuilderCodec<T>)builderCodec, document, parent, extraInfo);
      }

      // The parent's class is mapped back to its registered Type id. The child is then decoded as
      // that same subtype.
      String type = this.getIdFor(parent.getClass());
      if (!(type != null && this.getCodecFor(type) instanceof BuilderCodec<? extends T> builderCodec)) {
         // Thrown when the parent's class has no registered id, or its codec cannot inherit,
         // because the child's type then cannot be determined.
         throw new CodecException("Missing '" + this.key + "' and the parent's type is not registered");
      }

      return this.decodeSubtype((BuilderCodec<T>)builderCodec, document, parent, extraInfo);
   }

   @Nonnull
   private T decodeSubtype(@Nonnull BuilderCodec<T> codec, @Nonnull BsonDocument document, @Nonnull T parent, @Nonnull ExtraInfo extraInfo) {
      // Copies every entry except "Type", so the subtype's codec receives only its own fields. The
      // caller's document is left unchanged.
      BsonDocument body = new BsonDocument();

      for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
         if (!entry.getKey().equals(this.key)) {
            body.put(entry.getKey(), entry.getValue());
         }
      }

      T value = codec.decodeAndInherit(body, parent, extraInfo);
      // Unlike decode, this path sets key and data for any AssetExtraInfo, whatever the key path.
      this.setKeyAndData(value, extraInfo);
      return value;
   }

   @SuppressWarnings("unchecked")
   private void setKeyAndData(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
      // With any other ExtraInfo the asset keeps no key or data, and getData may then return null.
      if (extraInfo instanceof AssetExtraInfo<?> assetInfo) {
         this.idSetter.accept(value, (K)assetInfo.getKey());
         this.dataSetter.accept(value, assetInfo.getData());
      }
   }
}
