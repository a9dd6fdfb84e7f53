/*
 * Builds InvalidValueException, an unchecked error tagged with the dotted path of the bad field.
 * It also offers helpers that parse hex colors and enum names and report failures that way. at
 * runs a nested build step and re-roots any field path it reports under an indexed parent field.
 * forAsset then turns the error into a checked WorldGenCompositionException naming the asset.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WorldGenAssetDiagnostics {
   private WorldGenAssetDiagnostics() {
   }

   @Nonnull
   public static WorldGenAssetDiagnostics.InvalidValueException invalid(@Nonnull String field, @Nonnull String message) {
      return new WorldGenAssetDiagnostics.InvalidValueException(field, message, null);
   }

   @Nonnull
   public static WorldGenAssetDiagnostics.InvalidValueException invalid(@Nonnull String field, @Nonnull String message, @Nullable Throwable cause) {
      return new WorldGenAssetDiagnostics.InvalidValueException(field, message, cause);
   }

   /**
    * Only InvalidValueException is rewritten; other exceptions of type E pass through unchanged.
    * The message and cause are kept on the rethrown error.
    */
   public static <T, R, E extends Exception> R at(
      @Nonnull String field, T value, @Nonnull WorldGenAssetDiagnostics.FieldBuild<T, R, E> build
   ) throws E {
      try {
         return build.build(value);
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Drop the array index so nested paths can be re-rooted under the indexed field.
         String arrayField = field.replaceFirst("\\[.*$", "");
         // Trace with field "Layers[2]": the nested field "Layers.Material" becomes
         // "Layers[2].Material", "Layers" becomes "Layers[2]", and an unrelated "Color" becomes
         // "Layers[2].Color".
         String nested = exception.field;
         if (nested.equals(arrayField)) {
            nested = "";
         } else if (nested.startsWith(arrayField + ".")) {
            nested = nested.substring(arrayField.length() + 1);
         }

         throw invalid(field + (nested.isEmpty() ? "" : "." + nested), exception.getMessage(), exception.getCause());
      }
   }

   public static int hexInteger(@Nonnull String value, @Nonnull String field) {
      try {
         // Radix 16 accepts "FF8800" as 16746496. Values above 7FFFFFFF, such as "FFFFFFFF",
         // overflow int and are reported as invalid.
         return Integer.parseInt(value, 16);
      } catch (NumberFormatException exception) {
         throw invalid(field, "Expected a hexadecimal color, got '" + value + "'.", exception);
      }
   }

   @Nonnull
   public static <E extends Enum<E>> E enumValue(@Nonnull Class<E> type, @Nonnull String value, @Nonnull String field) {
      try {
         // Matching is exact and case-sensitive on the constant name.
         return Enum.valueOf(type, value);
      } catch (IllegalArgumentException exception) {
         // The message lists every constant of the enum in declaration order, for example "[NONE,
         // SOLID]".
         throw invalid(field, "Unsupported value '" + value + "'. Expected one of " + Arrays.toString(type.getEnumConstants()) + ".", exception);
      }
   }

   /**
    * Lets the step passed to at declare a checked exception E, which at rethrows unchanged.
    */
   @FunctionalInterface
   public interface FieldBuild<T, R, E extends Exception> {
      R build(T value) throws E;
   }

   /**
    * The constructor is private, so instances come only from invalid. Because it is unchecked,
    * validators can throw it without declaring it.
    */
   public static final class InvalidValueException extends IllegalStateException {
      @Nonnull
      private final String field;

      private InvalidValueException(@Nonnull String field, @Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
         this.field = field;
      }

      @Nonnull
      public WorldGenCompositionException forAsset(@Nonnull String assetType, @Nullable String key) {
         // A null key is shown as "<inline>". This exception becomes the cause, so the original
         // parse failure stays reachable.
         return new WorldGenCompositionException(
            "WG-ASSET-INVALID: " + assetType + " '" + (key == null ? "<inline>" : key) + "' field '" + this.field + "': " + this.getMessage(), this
         );
      }
   }
}
