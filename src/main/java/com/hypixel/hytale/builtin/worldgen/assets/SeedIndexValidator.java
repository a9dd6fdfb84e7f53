/*
 * Checks that seed indexes declared across an array of assets are nonnegative and pairwise
 * distinct, failing on the first offending asset. Both variants throw the unchecked
 * InvalidValueException with a field path such as "Biome[2].SeedIndex". The optional variant skips
 * assets whose index is null.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;

public final class SeedIndexValidator {
   private SeedIndexValidator() {
   }

   public static <T> void validate(@Nonnull T[] assets, @Nonnull ToIntFunction<T> getSeedIndex, @Nonnull String typeName) {
      Set<Integer> seedIndexes = new HashSet<>();

      // For indexes 0, 3, 3 the third asset fails at i = 2 with "...must be unique: 3"; the first
      // holder of a value is never reported.
      for (int i = 0; i < assets.length; i++) {
         T asset = assets[i];
         int seedIndex = getSeedIndex.applyAsInt(asset);
         String field = typeName + "[" + i + "].SeedIndex";
         if (seedIndex < 0) {
            throw WorldGenAssetDiagnostics.invalid(field, typeName + " SeedIndex must be nonnegative");
         }

         if (!seedIndexes.add(seedIndex)) {
            throw WorldGenAssetDiagnostics.invalid(field, typeName + " SeedIndex values must be unique: " + seedIndex);
         }
      }
   }

   public static <T> void validateOptional(@Nonnull T[] assets, @Nonnull Function<T, Integer> getSeedIndex, @Nonnull String typeName) {
      Set<Integer> seedIndexes = new HashSet<>();

      for (int i = 0; i < assets.length; i++) {
         T asset = assets[i];
         Integer seedIndex = getSeedIndex.apply(asset);
         // A null index reserves nothing, so any number of assets may leave it unset.
         if (seedIndex != null) {
            String field = typeName + "[" + i + "].SeedIndex";
            if (seedIndex < 0) {
               throw WorldGenAssetDiagnostics.invalid(field, typeName + " SeedIndex must be nonnegative");
            }

            if (!seedIndexes.add(seedIndex)) {
               throw WorldGenAssetDiagnostics.invalid(field, typeName + " SeedIndex values must be unique: " + seedIndex);
            }
         }
      }
   }
}
