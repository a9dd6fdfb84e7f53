/*
 * Decodes world-gen noise definitions and turns them into sampling functions. CODEC dispatches on
 * the type key to the subtype codecs that registerCodecs adds. At build time a caller resolves a
 * key through a BuildContext with buildReference, and the asset's build returns a NoiseProperty.
 * NoiseGeneratorAsset and NoiseCoordinateRotatorAsset are helper types decoded alongside noises;
 * the rotator builds its own CoordinateRotator.
 */
package com.hypixel.hytale.builtin.worldgen.assets.noise;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetCodecMapCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.util.ConstantNoiseProperty;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.random.CoordinateRotator;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A noise asset under WorldGen/Noises. The "Type" key picks the subtype: "Value" is fractal value
 * noise, "Constant" a fixed value. Other world-gen assets refer to noises by key or inline through
 * CHILD_ASSET_CODEC, and build them into a NoiseProperty seeded from their seed path.
 */
public abstract class NoiseAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, NoiseAsset>> {
   /**
    * The id and extra-info accessors let the asset codec fill the id and data of each decoded
    * asset.
    */
   public static final AssetCodecMapCodec<String, NoiseAsset> CODEC = new AssetCodecMapCodec<>(
      Codec.STRING, (asset, value) -> asset.id = value, asset -> asset.id, (asset, value) -> asset.data = value, asset -> asset.data
   );
   public static final DefaultAssetMap<String, NoiseAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * A field decoded with this codec holds a String key.
    */
   public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(NoiseAsset.class, CODEC);
   /**
    * Read and written only inside the synchronized registerCodecs.
    */
   private static boolean codecsRegistered;
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;

   /**
    * CODEC knows no subtypes until this runs, so it must be called before any noise asset is
    * decoded. The flag makes later calls do nothing, so each type name is registered only once.
    */
   public static synchronized void registerCodecs() {
      if (!codecsRegistered) {
         codecsRegistered = true;
         CODEC.register("Value", ValueNoiseAsset.class, ValueNoiseAsset.CODEC);
         CODEC.register("Constant", ConstantNoiseAsset.class, ConstantNoiseAsset.CODEC);
      }
   }

   @Nonnull
   @Override
   public String getId() {
      // Never returns null, so messages such as the one in ValueNoiseAsset.build can append it
      // even before the codec has set an id.
      return this.id == null ? "" : this.id;
   }

   /**
    * Implementations may throw WorldGenCompositionException for values that decode but cannot be
    * built.
    */
   @Nonnull
   public abstract NoiseProperty build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull BuildContext context) throws WorldGenCompositionException;

   /**
    * Builds the noise a key (or an inline child asset's key) refers to.
    */
   @Nonnull
   public static NoiseProperty buildReference(@Nonnull String key, @Nonnull SeedString<? extends SeedResource> seed, @Nonnull BuildContext context)
      throws WorldGenCompositionException {
      // The context decides how keys map to assets. A null answer becomes a diagnostic that names
      // the missing key, not a later NullPointerException.
      NoiseAsset asset = context.resolveNoise(key);
      if (asset == null) {
         throw WorldGenAssetDiagnostics.invalid("Noise", "Noise asset does not exist: " + key);
      }

      // The same context is passed on, so an asset that refers to further noises resolves them the
      // same way.
      return asset.build(seed, context);
   }

   @FunctionalInterface
   public interface BuildContext {
      @Nullable
      NoiseAsset resolveNoise(@Nonnull String key);
   }

   /**
    * Sum of octaves of value noise, each at lacunarity times the frequency and persistence times the
    * amplitude of the previous one, normalised back to 0..1. Seeded by the seed path's hash.
    */
   public static final class ValueNoiseAsset extends NoiseAsset {
      public static final BuilderCodec<ValueNoiseAsset> CODEC = BuilderCodec.builder(ValueNoiseAsset.class, ValueNoiseAsset::new)
         .append(new KeyedCodec<>("Scale", Codec.DOUBLE), (asset, value) -> asset.scale = value, asset -> asset.scale)
         .documentation("The size of one noise cell in blocks. The default is 1.")
         .add()
         .append(new KeyedCodec<>("Octaves", Codec.INTEGER), (asset, value) -> asset.octaves = value, asset -> asset.octaves)
         .documentation("The number of summed octaves. The default is 1.")
         .add()
         .append(new KeyedCodec<>("Persistence", Codec.DOUBLE), (asset, value) -> asset.persistence = value, asset -> asset.persistence)
         .documentation("The amplitude factor between octaves. The default is 0.5.")
         .add()
         .append(new KeyedCodec<>("Lacunarity", Codec.DOUBLE), (asset, value) -> asset.lacunarity = value, asset -> asset.lacunarity)
         .documentation("The frequency factor between octaves. The default is 2.")
         .add()
         .append(
            new KeyedCodec<>("Interpolation", new EnumCodec<>(GeneralNoise.InterpolationMode.class)),
            (asset, value) -> asset.interpolation = value,
            asset -> asset.interpolation
         )
         .documentation("The easing between lattice values. The default is QUINTIC.")
         .add()
         .build();
      /**
       * These defaults match the codec documentation and apply when a key is absent.
       */
      private double scale = 1.0;
      private int octaves = 1;
      private double persistence = 0.5;
      private double lacunarity = 2.0;
      @Nonnull
      private GeneralNoise.InterpolationMode interpolation = GeneralNoise.InterpolationMode.QUINTIC;

      @Nonnull
      @Override
      public NoiseProperty build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull BuildContext context) {
         // The check runs at build, not at decode. A scale of 0 would make the frequency infinite,
         // and zero octaves would leave total at 0, so every sample would be NaN.
         if (this.scale <= 0.0 || this.octaves < 1) {
            throw WorldGenAssetDiagnostics.invalid("Scale", "Noise needs a positive Scale and at least one octave: " + this.getId());
         }

         GeneralNoise noise = new GeneralNoise(this.interpolation);
         // The seed path's hash offsets every octave's seed, so one world seed yields different
         // noise for seed paths whose hashes differ.
         int offset = seed.hashCode();
         double frequency = 1.0 / this.scale;
         // The settings are copied into locals, so the returned property captures fixed values;
         // changing the asset afterwards does not alter noise already built.
         int octaves = this.octaves;
         double persistence = this.persistence;
         double lacunarity = this.lacunarity;
         return new NoiseProperty() {
            @Override
            public double get(int seed, double x, double z) {
               double sum = 0.0;
               double total = 0.0;
               double amplitude = 1.0;
               double f = frequency;

               for (int i = 0; i < octaves; i++) {
                  // Octave i uses seed ^ (offset + i), so each octave samples with its own seed.
                  // Example: with Scale 16, three octaves and the other defaults, the frequencies
                  // are 0.0625, 0.125 and 0.25 and the amplitudes are 1, 0.5 and 0.25.
                  sum += noise.get(seed ^ (offset + i), x * f, z * f) * amplitude;
                  total += amplitude;
                  amplitude *= persistence;
                  f *= lacunarity;
               }

               // Dividing by the summed amplitudes turns the sum into a weighted average; in the
               // example above total is 1.75.
               return sum / total;
            }

            @Override
            public double get(int seed, double x, double y, double z) {
               double sum = 0.0;
               double total = 0.0;
               double amplitude = 1.0;
               double f = frequency;

               for (int i = 0; i < octaves; i++) {
                  sum += noise.get(seed ^ (offset + i), x * f, y * f, z * f) * amplitude;
                  total += amplitude;
                  amplitude *= persistence;
                  f *= lacunarity;
               }

               return sum / total;
            }
         };
      }
   }

   /**
    * A noise that returns its Value at every point and ignores the seed, the seed path and the
    * context.
    */
   public static final class ConstantNoiseAsset extends NoiseAsset {
      public static final BuilderCodec<ConstantNoiseAsset> CODEC = BuilderCodec.builder(ConstantNoiseAsset.class, ConstantNoiseAsset::new)
         .append(new KeyedCodec<>("Value", Codec.DOUBLE, true), (asset, value) -> asset.value = value, asset -> asset.value)
         .documentation("The value in 0..1 returned everywhere.")
         .add()
         .build();
      private double value;

      @Nonnull
      @Override
      public NoiseProperty build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull BuildContext context) {
         return new ConstantNoiseProperty(this.value);
      }
   }

   /**
    * One distortion noise of a coordinate randomizer: the noise key and how far it moves a
    * coordinate.
    */
   public static final class NoiseGeneratorAsset {
      public static final BuilderCodec<NoiseGeneratorAsset> CODEC = BuilderCodec.builder(NoiseGeneratorAsset.class, NoiseGeneratorAsset::new)
         .append(new KeyedCodec<>("Noise", CHILD_ASSET_CODEC, true), (asset, value) -> asset.noise = value, asset -> asset.noise)
         .documentation("The distortion noise.")
         .add()
         .append(new KeyedCodec<>("Amplitude", Codec.DOUBLE), (asset, value) -> asset.amplitude = value, asset -> asset.amplitude)
         .documentation("The largest displacement in blocks. The default is 1.")
         .add()
         .build();
      /**
       * Holds the key that CHILD_ASSET_CODEC yields for the Noise entry.
       */
      String noise = "";
      double amplitude = 1.0;
   }

   /**
    * A fixed rotation, angles in degrees.
    */
   public static final class NoiseCoordinateRotatorAsset {
      public static final BuilderCodec<NoiseCoordinateRotatorAsset> CODEC = BuilderCodec.builder(
            NoiseCoordinateRotatorAsset.class, NoiseCoordinateRotatorAsset::new
         )
         .append(new KeyedCodec<>("Pitch", Codec.DOUBLE), (asset, value) -> asset.pitch = value, asset -> asset.pitch)
         .documentation("The rotation about the X axis in degrees.")
         .add()
         .append(new KeyedCodec<>("Yaw", Codec.DOUBLE), (asset, value) -> asset.yaw = value, asset -> asset.yaw)
         .documentation("The rotation about the Y axis in degrees.")
         .add()
         .build();
      private double pitch;
      private double yaw;

      @Nonnull
      CoordinateRotator build() {
         // When both angles are zero this returns the shared CoordinateRotator.NONE instead of a
         // new rotator. Otherwise degrees become radians, so a Pitch of 90 passes about 1.5708.
         return this.pitch == 0.0 && this.yaw == 0.0 ? CoordinateRotator.NONE : new CoordinateRotator(Math.toRadians(this.pitch), Math.toRadians(this.yaw));
      }
   }
}
