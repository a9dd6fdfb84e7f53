/*
 * Provides the codec for asset types built field by field. It keeps the key codec plus the setter
 * and getter for the asset's key and its AssetExtraInfo.Data, all taken from a Builder. Plain and
 * inheriting decodes both go through decode0 or decodeAndInherit0. Each first calls setKeyAndData
 * and only then hands the document to the BuilderCodec field logic. Other code reads the key
 * format through getKeyCodec and an asset's load data through getData.
 */
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * A builder codec of an asset type. When it decodes a whole asset (with an {@link AssetExtraInfo}, at the top of
 * the document) it sets the asset's key and data before reading any field, so inherit functions and validators
 * already see them. Assets of this type nested inside other values get neither.
 */
public class AssetBuilderCodec<K, T extends JsonAsset<K>> extends BuilderCodec<T> implements AssetCodec<K, T> {
   /**
    * Converts keys to and from BSON, for example when a file name or a reference is turned into a
    * key.
    */
   @Nonnull
   protected final Codec<K> keyCodec;
   /**
    * Writes the key into an asset. It is called only for a whole asset decoded with an
    * AssetExtraInfo.
    */
   @Nonnull
   protected final BiConsumer<T, K> idSetter;
   /**
    * Attaches the load data from the AssetExtraInfo under the same condition as idSetter.
    */
   @Nonnull
   protected final BiConsumer<T, AssetExtraInfo.Data> dataSetter;
   /**
    * Read back by getData. The codec never stores data on its own, so the result is whatever the
    * asset holds.
    */
   @Nonnull
   protected final Function<T, AssetExtraInfo.Data> dataGetter;

   /**
    * All four functions come from the builder unchanged. The builder's id getter is not available
    * here.
    */
   protected AssetBuilderCodec(@Nonnull AssetBuilderCodec.Builder<K, T> builder) {
      super(builder);
      this.keyCodec = builder.keyCodec;
      this.idSetter = builder.idSetter;
      this.dataSetter = builder.dataSetter;
      this.dataGetter = builder.dataGetter;
   }

   /**
    * Entry point for defining an asset type. Chain field definitions on the returned Builder, then
    * call build().
    */
   @Nonnull
   public static <K, T extends JsonAsset<K>> AssetBuilderCodec.Builder<K, T> builder(
      @Nonnull Class<T> tClass,
      @Nonnull Supplier<T> supplier,
      @Nonnull Codec<K> keyCodec,
      @Nonnull BiConsumer<T, K> idSetter,
      @Nonnull Function<T, K> idGetter,
      @Nonnull BiConsumer<T, AssetExtraInfo.Data> dataSetter,
      @Nonnull Function<T, AssetExtraInfo.Data> dataGetter
   ) {
      return new AssetBuilderCodec.Builder<>(tClass, supplier, keyCodec, idSetter, idGetter, dataSetter, dataGetter);
   }

   @Nonnull
   @Override
   public Codec<K> getKeyCodec() {
      return this.keyCodec;
   }

   @Nullable
   @Override
   public AssetExtraInfo.Data getData(@Nonnull T asset) {
      // May return null, for example for an asset of this type decoded nested inside another
      // value, which never gets data set.
      return this.dataGetter.apply(asset);
   }

   @Override
   protected void decode0(@Nonnull BsonDocument document, T value, @Nonnull ExtraInfo extraInfo) {
      // The key and data must be set before super.decode0 reads fields. Inherit functions and
      // validators run during that call and read them from the asset.
      this.setKeyAndData(value, extraInfo);
      super.decode0(document, value, extraInfo);
   }

   @Override
   protected void decodeAndInherit0(@Nonnull BsonDocument document, T value, T parent, @Nonnull ExtraInfo extraInfo) {
      // Same order as decode0: the child gets its own key and data before values are inherited
      // from the parent. The parent's key therefore never overrides the child's.
      this.setKeyAndData(value, extraInfo);
      super.decodeAndInherit0(document, value, parent, extraInfo);
   }

   /**
    * Has an effect only when decoding with an AssetExtraInfo at an empty key path. Otherwise the
    * asset keeps whatever key and data its supplier gave it.
    */
   @SuppressWarnings("unchecked")
   private void setKeyAndData(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
      // Fields of the asset push their key first, so an empty key path means this is the asset itself.
      if (extraInfo instanceof AssetExtraInfo<?> assetInfo && extraInfo.peekKeyPath().isEmpty()) {
         // Unchecked cast. The AssetExtraInfo's key must already be of type K, because nothing
         // here converts it.
         this.idSetter.accept(value, (K)assetInfo.getKey());
         this.dataSetter.accept(value, assetInfo.getData());
      }
   }

   /**
    * Collects the asset-specific functions on top of the usual BuilderCodec field definitions.
    */
   public static class Builder<K, T extends JsonAsset<K>> extends BuilderCodec.BuilderBase<T, AssetBuilderCodec.Builder<K, T>> {
      @Nonnull
      protected final Codec<K> keyCodec;
      @Nonnull
      protected final BiConsumer<T, K> idSetter;
      @Nonnull
      protected final BiConsumer<T, AssetExtraInfo.Data> dataSetter;
      @Nonnull
      protected final Function<T, AssetExtraInfo.Data> dataGetter;

      /**
       * The id getter is not kept: stores read keys through their own key function.
       */
      public Builder(
         @Nonnull Class<T> tClass,
         @Nonnull Supplier<T> supplier,
         @Nonnull Codec<K> keyCodec,
         @Nonnull BiConsumer<T, K> idSetter,
         @Nonnull Function<T, K> idGetter,
         @Nonnull BiConsumer<T, AssetExtraInfo.Data> dataSetter,
         @Nonnull Function<T, AssetExtraInfo.Data> dataGetter
      ) {
         super(tClass, supplier);
         this.keyCodec = keyCodec;
         this.idSetter = idSetter;
         this.dataSetter = dataSetter;
         this.dataGetter = dataGetter;
      }

      @Nonnull
      @Override
      public AssetBuilderCodec<K, T> build() {
         // Each call builds a new codec from the builder's current fields and definitions.
         return new AssetBuilderCodec<>(this);
      }
   }
}
