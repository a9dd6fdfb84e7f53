/*
 * Checks that a referenced key names a loaded asset of one store. The store is fetched from a
 * supplier at check time, so the codec that holds the validator can be built before that store
 * exists. late() wraps the same check as a LateValidator that ignores its ExtraInfo, so it can run
 * after every store of a pack has loaded. Neither form adds anything to the schema.
 */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.LateValidator;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fails on a key that the store has no asset for; a null key passes. The store is looked up on each check, so the
 * validator can be made before the store is registered.
 */
public class AssetKeyValidator<K> implements Validator<K> {
   @Nonnull
   private final Supplier<? extends AssetStore<K, ?, ?>> storeSupplier;

   public AssetKeyValidator(@Nonnull Supplier<? extends AssetStore<K, ?, ?>> storeSupplier) {
      this.storeSupplier = storeSupplier;
   }

   @Override
   public void accept(@Nullable K key, @Nonnull ValidationResults results) {
      if (key != null) {
         // The supplier is asked again for every non-null key, so the store only has to exist by
         // the time a value is checked.
         AssetStore<K, ?, ?> store = this.storeSupplier.get();
         if (store.getAssetMap().getAsset(key) == null) {
            // Example: a store whose asset class is Weapon and the key Iron give the message
            // "Weapon asset 'Iron' does not exist".
            results.fail(store.getAssetClass().getSimpleName() + " asset '" + key + "' does not exist");
         }
      }
   }

   /**
    * The schema cannot list a store's keys, which are only known once assets are loaded.
    */
   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
   }

   /**
    * This check as a late validator, for fields whose referenced store may be registered after the codec is built.
    */
   @Nonnull
   public LateValidator<K> late() {
      return new LateValidator<>() {
         @Override
         public void acceptLate(@Nullable K value, @Nonnull ValidationResults results, @Nonnull ExtraInfo extraInfo) {
            // Delegates to the immediate check, so the late form fails on exactly the same keys.
            AssetKeyValidator.this.accept(value, results);
         }

         @Override
         public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
            AssetKeyValidator.this.updateSchema(context, target);
         }
      };
   }
}
