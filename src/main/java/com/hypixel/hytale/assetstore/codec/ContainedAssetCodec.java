/*
 * Provides the codec for a field that names another asset, given either as a plain key or as the
 * asset written inline. A plain value is read by the target type's key codec. An inline document
 * is decoded as an asset of its own under a derived key. Its validation findings are copied into
 * the outer asset's results, its late checks are deferred to the outer load, and it is handed to
 * the outer AssetExtraInfo. The field's value is the key in both cases.
 */
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;

import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A reference to an asset of another type: either its key, or the asset written inline. An inline asset is
 * decoded, gets the key {@code <outer key>#<key path>} and is added to its own store once the outer asset has
 * loaded; the value is that key either way.
 */
public class ContainedAssetCodec<K, T extends JsonAsset<K>> implements Codec<K> {
   @Nonnull
   private final Class<T> assetClass;
   @Nonnull
   private final AssetCodec<K, T> codec;

   public ContainedAssetCodec(@Nonnull Class<T> assetClass, @Nonnull AssetCodec<K, T> codec) {
      this.assetClass = assetClass;
      this.codec = codec;
   }

   @Override
   public K decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isDocument()) {
         // Any non-document value, such as a string, is taken as a key of the target type.
         return this.codec.getKeyCodec().decode(bsonValue, extraInfo);
      }

      if (!(extraInfo instanceof AssetExtraInfo<?> outer)) {
         // An inline asset needs the outer asset's key to build its own, and something to hand it
         // to, so it fails without an asset load.
         throw new CodecException("An inline " + this.assetClass.getSimpleName() + " can only be read while loading assets");
      }

      // Example: outer key "Sword" with key path "Ability" gives "Sword#Ability". The key passes
      // through the key codec like any written key.
      K key = this.codec.getKeyCodec().decode(new BsonString(outer.getKey() + "#" + extraInfo.peekKeyPath()), extraInfo);
      // Gives the inline asset its own validation results, kept apart from the outer ones. The
      // loop below then copies them across with their key paths.
      AssetExtraInfo<K> inner = new AssetExtraInfo<>(new AssetExtraInfo.Data(key, null, Map.of(), null), outer);
      // There is no parent, so an inline asset inherits nothing.
      T asset = this.codec.decodeAndInherit(bsonValue.asDocument(), null, inner);
      ValidationResults results = extraInfo.getValidationResults();

      // The inline asset's findings count for the outer asset, at this key path.
      for (ValidationResults.Entry entry : inner.getValidationResults().getEntries()) {
         // Example: key path "Damage" and message "must be positive" becomes "Damage: must be
         // positive". An empty key path keeps the message as it is.
         String message = entry.keyPath().isEmpty() ? entry.message() : entry.keyPath() + ": " + entry.message();
         if (entry.level() == ValidationResults.Level.FAIL) {
            results.fail(message);
         } else {
            // Every level other than FAIL, not only warnings, is recorded as a warning.
            results.warn(message);
         }
      }

      extraInfo.deferLateChecks(inner);
      // Only the outer AssetExtraInfo receives the asset here; it is not yet in any store.
      outer.addContainedAsset(this.assetClass, asset);
      return key;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull K value, @Nonnull ExtraInfo extraInfo) {
      // Writes only the key, so an asset that was inline is written back as a reference.
      return this.codec.getKeyCodec().encode(value, extraInfo);
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      // The schema accepts either form the decoder reads: a key, or a full asset document.
      return Schema.anyOf(this.codec.getKeyCodec().toSchema(context), this.codec.toSchema(context));
   }
}
