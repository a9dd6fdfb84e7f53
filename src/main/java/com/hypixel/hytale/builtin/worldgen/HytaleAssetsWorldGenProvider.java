/*
 * Builds and installs the asset-backed world generator selected by a Config key. Decoding through
 * CODEC goes via CanonicalCodec, which records the retired Path and Name keys so that
 * requiredConfigName rejects them, while LEGACY_CODEC maps Name to config instead. buildCandidate
 * resolves the world asset from a membership snapshot and builds it with an AssetBuildContext that
 * resolves references from that same snapshot, wrapping the result in a PublishedBuild.
 * installCandidate installs a build only if its snapshot epoch is newer than the installed one,
 * shutting down builds that are discarded or fail to install. validateAssetCorpus, gated on a
 * startup option, builds every world key to surface broken references.
 */
package com.hypixel.hytale.builtin.worldgen;

import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveConfig;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveNodeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.climate.ClimateMaskAsset;
import com.hypixel.hytale.builtin.worldgen.assets.membership.WorldGenAssetUsage;
import com.hypixel.hytale.builtin.worldgen.assets.membership.WorldGenMembershipSnapshot;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.assets.world.WorldGenWorldAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.ZoneAsset;
import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.semver.Semver;
import com.hypixel.hytale.common.util.PathUtil;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.asset.util.AssetPackPathUtil;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.ValidatableWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.StagedWorldGenProvider;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapLoadException;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.IWorldMapProvider;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bson.BsonDocument;

/**
 * Provides the asset-backed Hytale world generator.
 */
public final class HytaleAssetsWorldGenProvider implements StagedWorldGenProvider {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   public static final String ID = "HytaleAssets";
   @Nonnull
   public static final String DEFAULT_CONFIG = "Default";
   /**
    * Enforced by validateImageDimensions, which compares against the same literal values: each
    * side may be at most 4096 and the total at most 8388608 pixels, so 4096x4096 (16777216 pixels)
    * is rejected while 4096x2048 passes.
    */
   static final int MAX_IMAGE_DIMENSION = 4096;
   static final long MAX_IMAGE_PIXELS = 8388608L;
   /**
    * Built through CanonicalCodecBuilder so decoding notes retired keys; only Config is read into
    * the provider.
    */
   public static final BuilderCodec<HytaleAssetsWorldGenProvider> CODEC = new CanonicalCodecBuilder()
      .documentation("The asset-backed Hytale world generator.")
      .append(
         new KeyedCodec<>("Config", Codec.STRING),
         (hytaleWorldGenProvider, s) -> hytaleWorldGenProvider.config = s,
         hytaleWorldGenProvider -> hytaleWorldGenProvider.config
      )
      .documentation("The WorldGenWorld asset key. The default is \"Default\".")
      .add()
      .build();
   /**
    * Decodes the legacy schema: Name becomes config, while Version and Path are read and dropped,
    * and encoding writes null for both.
    */
   public static final BuilderCodec<HytaleAssetsWorldGenProvider> LEGACY_CODEC = BuilderCodec.builder(legacySchemaType(), HytaleAssetsWorldGenProvider::new)
      .documentation("Compatibility codec for the legacy Hytale provider ID. Retired legacy fields are ignored.")
      .append(
         new KeyedCodec<>("Name", Codec.STRING),
         (hytaleWorldGenProvider, s) -> hytaleWorldGenProvider.config = s,
         hytaleWorldGenProvider -> hytaleWorldGenProvider.config
      )
      .documentation("The legacy generator name. It selects the matching WorldGenWorld asset.")
      .add()
      .append(
         new KeyedCodec<>("Version", Semver.CODEC),
         (hytaleWorldGenProvider, v) -> {
         },
         hytaleWorldGenProvider -> null
      )
      .documentation("Retired and ignored. The legacy generator version no longer affects world generation.")
      .add()
      .append(
         new KeyedCodec<>("Path", Codec.STRING),
         (hytaleWorldGenProvider, s) -> {},
         hytaleWorldGenProvider -> null
      )
      .documentation("Retired and ignored. Custom legacy world generation paths are no longer loaded.")
      .add()
      .build();
   @Nonnull
   @SuppressWarnings("unchecked")
   private static Class<HytaleAssetsWorldGenProvider> legacySchemaType() {
      return (Class<HytaleAssetsWorldGenProvider>)(Class<?>)HytaleWorldGenProvider.class;
   }
   @SuppressWarnings("unused")
   private static final class HytaleWorldGenProvider {
   }
   /**
    * World asset key; it defaults to Default and is checked for null or blank only when a build is
    * requested.
    */
   @Nullable
   private String config = "Default";
   /**
    * Set during CODEC decoding to a retired key that was present; any non-null value makes every
    * build fail in requiredConfigName.
    */
   @Nullable
   private String unsupportedCanonicalKey;
   /**
    * The last build whose install succeeded; it is read without locking but replaced only inside
    * the synchronized installCandidate.
    */
   @Nonnull
   private final AtomicReference<HytaleAssetsWorldGenProvider.PublishedBuild> publishedBuild = new AtomicReference<>();

   public HytaleAssetsWorldGenProvider() {
   }

   public HytaleAssetsWorldGenProvider(@Nonnull String config) {
      this.config = config;
   }

   @Nullable
   public String getConfig() {
      return this.config;
   }

   @Override
   public @Nonnull IWorldGen getGenerator() throws WorldGenLoadException {
      // Builds a fresh candidate from a newly captured snapshot and returns its generator without
      // installing or publishing it.
      return this.buildCandidate().generator();
   }

   /**
    * Runs only when the validate option is set. It captures a snapshot while collecting usage,
    * checks cave node children, adds each path under the mask images directory that relativizes to
    * an asset path to the usage tracker, then builds each world from that one snapshot. A false
    * result or any exception marks the event failed.
    */
   static void validateAssetCorpus(@Nonnull LoadAssetEvent event) {
      if (!Options.getOptionSet().has(Options.VALIDATE_WORLD_GEN)) {
         return;
      }

      try {
         WorldGenAssetUsage usage = new WorldGenAssetUsage();
         WorldGenMembershipSnapshot snapshot = WorldGenMembershipSnapshot.capture(usage);
         validateCaveNodeReferences(snapshot.caveNodes(), usage);
         AssetPackPathUtil.visitAssetPaths(
            Path.of("Server/WorldGen/MaskImages"),
            "",
            Integer.MAX_VALUE,
            usage,
            (tracker, path) -> {
               Path relative = AssetPackPathUtil.relativizeAssetPath(path);
               if (relative != null) {
                  tracker.addResource(relative);
               }
            }
         );

         if (!validateAssetCorpus(
            snapshot.worlds().keySet(),
            usage,
            key -> new HytaleAssetsWorldGenProvider(key).buildCandidate(snapshot).generator(),
            HytaleAssetsWorldGenProvider::reportValidationFailure
         )) {
            event.failed(true, "failed to validate world generation asset references");
         }
      } catch (Exception exception) {
         LOGGER.at(Level.SEVERE).withCause(new SkipSentryException(exception)).log("Failed to validate the world generation asset corpus.");
         event.failed(true, "failed to validate world generation asset references");
      }
   }

   /**
    * Adds one diagnostic per child key absent from the map and throws nothing; e.g. a node listing
    * children A and B where only A exists yields one diagnostic naming B.
    */
   static void validateCaveNodeReferences(@Nonnull Map<String, CaveNodeAsset> nodes, @Nonnull WorldGenAssetUsage usage) {
      for (CaveNodeAsset node : nodes.values()) {
         for (String key : node.getChildNodeKeys()) {
            if (!nodes.containsKey(key)) {
               usage.addDiagnostic("WG-ASSET-REFERENCE-MISSING: CaveNode asset '" + node.getId() + "' has a missing Children.Node reference: " + key);
            }
         }
      }
   }

   /**
    * Each world is built through builder and exercised: a default spawn is computed, validate runs
    * when supported, and world map settings are read for map providers, with the generator shut
    * down afterwards. A build or check that throws reports one error and clears both flags, while
    * a failed validate clears only valid. Returns true only when every world passes and no usage
    * problem is reported.
    */
   static boolean validateAssetCorpus(
      @Nonnull Collection<String> worldKeys,
      @Nonnull WorldGenAssetUsage usage,
      @Nonnull HytaleAssetsWorldGenProvider.WorldBuilder builder,
      @Nonnull Consumer<String> errors
   ) {
      boolean valid = true;
      boolean complete = true;

      for (String key : worldKeys) {
         try {
            IWorldGen generator = builder.build(key);

            try {
               // The result is discarded; the call only has to succeed or throw.
               generator.getDefaultSpawnProvider(0);
               if (generator instanceof ValidatableWorldGen validatable && !validatable.validate()) {
                  errors.accept("WG-WORLD-INVALID: WorldGenWorld asset '" + key + "' failed validation.");
                  valid = false;
               }

               if (generator instanceof IWorldMapProvider worldMapProvider) {
                  // Only whether settings can be produced matters here, so the result is dropped.
                  worldMapProvider.getGenerator(null).getWorldMapSettings();
               }
            } finally {
               generator.shutdown();
            }
         } catch (WorldGenLoadException | WorldMapLoadException | RuntimeException exception) {
            // Load exceptions contribute their whole trace chain joined with " -> "; other
            // exceptions contribute only their message, which may be null.
            String detail = exception instanceof WorldGenLoadException loadException ? loadException.getTraceMessage(" -> ") : exception.getMessage();
            errors.accept("WG-WORLD-INVALID: WorldGenWorld asset '" + key + "' could not build: " + detail);
            complete = false;
            valid = false;
         }
      }

      // Usage problems are only meaningful once every world was built.
      if (complete) {
         for (String problem : usage.problems()) {
            errors.accept(problem);
            valid = false;
         }
      }

      return valid;
   }

   private static void reportValidationFailure(@Nonnull String message) {
      LOGGER.at(Level.SEVERE).withCause(new SkipSentryException(message, null)).log("%s", message);
   }

   @Override
   public @Nonnull HytaleAssetsWorldGenProvider.PublishedBuild buildCandidate() throws WorldGenLoadException {
      String requestedConfigName = this.requiredConfigName();

      try {
         return this.buildCandidate(WorldGenMembershipSnapshot.capture(), requestedConfigName);
      } catch (WorldGenCompositionException exception) {
         throw exception;
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         throw exception.forAsset("WorldGenWorldAsset", requestedConfigName);
      } catch (RuntimeException | Error exception) {
         throw candidateBuildFailure(requestedConfigName, exception);
      }
   }

   /**
    * Same error mapping as the no-argument overload, but it builds against a caller-supplied
    * snapshot, so several worlds can share one capture as validateAssetCorpus does.
    */
   public @Nonnull HytaleAssetsWorldGenProvider.PublishedBuild buildCandidate(@Nonnull WorldGenMembershipSnapshot snapshot) throws WorldGenLoadException {
      String requestedConfigName = this.requiredConfigName();

      try {
         return this.buildCandidate(snapshot, requestedConfigName);
      } catch (WorldGenCompositionException exception) {
         throw exception;
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         throw exception.forAsset("WorldGenWorldAsset", requestedConfigName);
      } catch (RuntimeException | Error exception) {
         throw candidateBuildFailure(requestedConfigName, exception);
      }
   }

   /**
    * Runs before any snapshot is touched, so a retired key or a null or blank Config fails fast
    * with a composition error; e.g. a Config of only spaces is rejected.
    */
   private @Nonnull String requiredConfigName() throws WorldGenLoadException {
      if (this.unsupportedCanonicalKey != null) {
         throw new WorldGenCompositionException(
            "HytaleAssets provider key '" + this.unsupportedCanonicalKey + "' is no longer supported. Use Config to select a WorldGenWorld asset."
         );
      } else {
         String requestedConfigName = this.config;
         if (requestedConfigName != null && !requestedConfigName.isBlank()) {
            return requestedConfigName;
         } else {
            throw new WorldGenCompositionException("HytaleAssets Config must not be null or blank.");
         }
      }
   }

   private @Nonnull HytaleAssetsWorldGenProvider.PublishedBuild buildCandidate(
      @Nonnull WorldGenMembershipSnapshot snapshot, @Nonnull String requestedConfigName
   ) throws WorldGenLoadException {
      WorldGenWorldAsset world = snapshot.resolveWorld(requestedConfigName);
      if (world == null) {
         String suggestion = snapshot.suggestWorldKey(requestedConfigName);
         // When the snapshot offers a suggestion, the message gains an exact-case hint naming it;
         // otherwise nothing is appended.
         String hint = suggestion == null ? "" : " Config keys use exact case. Did you mean '" + suggestion + "'?";
         throw new WorldGenCompositionException(
            "WorldGenWorld asset '" + requestedConfigName + "' was not found for the HytaleAssets provider." + hint
         );
      } else {
         // The candidate keeps its snapshot so that its capture epoch can be compared at install
         // time.
         return new HytaleAssetsWorldGenProvider.PublishedBuild(snapshot, this.build(snapshot, world, requestedConfigName));
      }
   }

   private static @Nonnull WorldGenLoadException candidateBuildFailure(
      @Nonnull String requestedConfigName, @Nonnull Throwable cause
   ) {
      return new WorldGenLoadException("Failed to build WorldGenWorld asset '" + requestedConfigName + "' for the HytaleAssets provider.", cause);
   }

   @Override
   public boolean installCandidate(@Nonnull StagedWorldGenProvider.Candidate candidate, @Nonnull StagedWorldGenProvider.Installer installer)
      throws WorldMapLoadException {
      if (candidate instanceof HytaleAssetsWorldGenProvider.PublishedBuild published) {
         return this.installCandidate(published, installer);
      } else {
         throw new IllegalArgumentException("Candidate does not belong to the HytaleAssets provider");
      }
   }

   /**
    * Synchronized so that the epoch check, install and publish happen as one step per provider.
    * With epoch 5 installed, a candidate of epoch 5 or 4 is shut down and false is returned, while
    * epoch 6 is installed and published.
    */
   public synchronized boolean installCandidate(
      @Nonnull HytaleAssetsWorldGenProvider.PublishedBuild candidate, @Nonnull StagedWorldGenProvider.Installer installer
   ) throws WorldMapLoadException {
      HytaleAssetsWorldGenProvider.PublishedBuild installed = this.publishedBuild.get();
      // Stale candidates (captured no later than the installed build) are discarded.
      if (installed != null && installed.captureEpoch() >= candidate.captureEpoch()) {
         candidate.generator().shutdown();
         return false;
      } else {
         try {
            installer.install(candidate.generator());
         } catch (WorldMapLoadException | RuntimeException | Error exception) {
            // A failed install shuts the candidate down before rethrowing, and publishedBuild
            // keeps the previous build.
            candidate.generator().shutdown();
            throw exception;
         }

         this.publishedBuild.set(candidate);
         return true;
      }
   }

   private @Nonnull IWorldGen build(
      @Nonnull WorldGenMembershipSnapshot snapshot,
      @Nonnull WorldGenWorldAsset world,
      @Nonnull String requestedConfigName
   ) throws WorldGenCompositionException {
      // One SeedStringResource is shared by the seed string and the build context, so prefab
      // selections in resolvePrefabs use this same resource's loader.
      SeedStringResource resource = new SeedStringResource();
      HytaleAssetsWorldGenProvider.AssetBuildContext context = new HytaleAssetsWorldGenProvider.AssetBuildContext(snapshot, resource);
      return world.build(new SeedString<>("ChunkGenerator", resource), context, snapshot);
   }

   public @Nullable HytaleAssetsWorldGenProvider.PublishedBuild getPublishedBuild() {
      return this.publishedBuild.get();
   }

   @Nonnull
   static BufferedImage loadMaskImageFromAssets(@Nonnull String resourcePath) {
      Path serverPath = PathUtil.resolvePathWithinDir(Path.of("Server"), resourcePath);
      if (serverPath == null) {
         throw WorldGenAssetDiagnostics.invalid("Masks.Resource", "Invalid world generation resource path: " + resourcePath);
      } else {
         Path path = AssetPackPathUtil.resolveAssetPath(serverPath);
         if (path == null) {
            throw WorldGenAssetDiagnostics.invalid("Masks.Resource", "World generation resource does not exist: " + resourcePath);
         } else {
            try {
               BufferedImage image;
               try (InputStream stream = Files.newInputStream(path)) {
                  image = loadMaskImage(stream);
               }

               return image;
            } catch (IOException exception) {
               throw WorldGenAssetDiagnostics.invalid("Masks.Resource", "Could not load world generation mask image: " + resourcePath, exception);
            }
         }
      }
   }

   @Nonnull
   static BufferedImage loadMaskImage(@Nonnull InputStream in) throws IOException {
      BufferedImage image;
      try (ImageInputStream imageInput = ImageIO.createImageInputStream(new BufferedInputStream(in))) {
         if (imageInput == null) {
            throw new IOException("Failed to create an image input stream");
         }

         Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
         if (!readers.hasNext()) {
            throw new IOException("Unsupported image format");
         }

         ImageReader reader = readers.next();

         try {
            reader.setInput(imageInput, true, true);
            // Check the header dimensions before decoding the pixel data.
            validateImageDimensions(reader.getWidth(0), reader.getHeight(0));
            image = reader.read(0);
         } finally {
            reader.dispose();
         }
      }

      return image;
   }

   static void validateImageDimensions(int width, int height) throws IOException {
      // Multiplies in long so that large header values such as 65536 x 65536 cannot wrap around in
      // int arithmetic; sides of zero or less are rejected as well.
      long pixels = (long)width * height;
      if (width <= 0
         || height <= 0
         || width > 4096
         || height > 4096
         || pixels > 8388608L) {
         throw new IOException("Mask image dimensions exceed the supported limit: " + width + "x" + height);
      }
   }

   @Nonnull
   @Override
   public String toString() {
      return "HytaleAssetsWorldGenProvider{config='" + this.config + "'}";
   }

   /**
    * Lets the world asset resolve references while building. Asset lookups go to the snapshot,
    * prefab selections go to the shared resource's loader, categories always fail, and loaded mask
    * images are recorded on the snapshot.
    */
   private static final class AssetBuildContext implements WorldGenWorldAsset.BuildContext {
      @Nonnull
      private final WorldGenMembershipSnapshot snapshot;
      @Nonnull
      private final SeedStringResource resource;

      private AssetBuildContext(@Nonnull WorldGenMembershipSnapshot snapshot, @Nonnull SeedStringResource resource) {
         this.snapshot = snapshot;
         this.resource = resource;
      }

      @Override
      public @Nullable ZoneAsset resolveZone(@Nonnull String key) {
         return this.snapshot.resolveZone(key);
      }

      @Override
      public @Nullable WorldGenBiomeAsset resolveBiome(@Nonnull String key) {
         return this.snapshot.resolveBiome(key);
      }

      @Override
      public @Nullable CaveConfig resolveCaveConfig(@Nonnull String key) {
         return this.snapshot.resolveCaveConfig(key);
      }

      @Override
      public @Nullable CaveNodeAsset resolveNode(@Nonnull String key) {
         return this.snapshot.resolveCaveNode(key);
      }

      @Override
      public @Nullable BlockMask resolveBlockMask(@Nonnull String key) {
         return this.snapshot.resolveBlockMask(key);
      }

      @Override
      public @Nullable NoiseAsset resolveNoise(@Nonnull String key) {
         return this.snapshot.resolveNoise(key);
      }

      @Override
      public @Nullable PrefabPatternAsset resolvePrefabPattern(@Nonnull String key) {
         return this.snapshot.resolvePrefabPattern(key);
      }

      @Override
      public @Nullable ClimateMaskAsset resolveClimateMask(@Nonnull String key) {
         return this.snapshot.resolveClimateMask(key);
      }

      @Override
      public @Nonnull WorldGenPrefabSupplier[] resolvePrefabs(@Nonnull String key) {
         // A missing selection fails the build rather than returning null, unlike the
         // snapshot-backed resolvers.
         WorldGenPrefabSupplier[] prefabs = this.resource.getLoader().get(key);
         if (prefabs == null) {
            throw WorldGenAssetDiagnostics.invalid("Prefabs", "Prefab selection does not exist: " + key);
         } else {
            return prefabs;
         }
      }

      @Override
      public @Nullable PrefabCategory resolveCategory(@Nonnull String key) throws WorldGenCompositionException {
         // Always throws, so any authored Category aborts the build with
         // WG-PREFAB-CATEGORY-UNSUPPORTED.
         throw HytaleAssetsWorldGenProvider.unsupportedAuthoredCategory(key);
      }

      @Override
      public @Nonnull BufferedImage loadMaskImage(@Nonnull String resourcePath) {
         BufferedImage image = HytaleAssetsWorldGenProvider.loadMaskImageFromAssets(resourcePath);
         // The reference is recorded only after a successful load, under the same Server prefix
         // that was used to resolve it.
         this.snapshot.referenceResource(Path.of("Server").resolve(resourcePath));
         return image;
      }
   }

   @Nonnull
   static WorldGenCompositionException unsupportedAuthoredCategory(@Nonnull String key) {
      return new WorldGenCompositionException(
         "WG-PREFAB-CATEGORY-UNSUPPORTED: Asset-backed world generation cannot resolve prefab Category '"
            + key
            + "'. Remove Category from the authored WorldGen asset."
      );
   }

   /**
    * Lets CODEC be assembled with the normal builder calls while build() returns a CanonicalCodec.
    */
   private static final class CanonicalCodecBuilder extends BuilderCodec.Builder<HytaleAssetsWorldGenProvider> {
      private CanonicalCodecBuilder() {
         super(HytaleAssetsWorldGenProvider.class, HytaleAssetsWorldGenProvider::new);
      }

      @Nonnull
      @Override
      public BuilderCodec<HytaleAssetsWorldGenProvider> build() {
         return new HytaleAssetsWorldGenProvider.CanonicalCodec(this);
      }
   }

   /**
    * Records retired legacy keys so that building the provider can reject them.
    */
   private static final class CanonicalCodec extends BuilderCodec<HytaleAssetsWorldGenProvider> {
      private CanonicalCodec(@Nonnull BuilderCodec.BuilderBase<HytaleAssetsWorldGenProvider, ?> builder) {
         super(builder);
      }

      /**
       * For BSON input, Path takes precedence over Name when both are present. Config is still
       * decoded afterwards, but the recorded key makes requiredConfigName fail.
       */
      @Override
      protected void decode0(@Nonnull BsonDocument document, HytaleAssetsWorldGenProvider provider, ExtraInfo extraInfo) {
         if (document.containsKey("Path")) {
            provider.unsupportedCanonicalKey = "Path";
         } else if (document.containsKey("Name")) {
            provider.unsupportedCanonicalKey = "Name";
         }

         super.decode0(document, provider, extraInfo);
      }

      /**
       * For JSON input, the entry key is peeked with mark and reset so that the parent still reads
       * the whole entry; the first Path or Name encountered is the one recorded.
       */
      @Override
      protected void readEntry(@Nonnull RawJsonReader reader, HytaleAssetsWorldGenProvider provider, @Nonnull ExtraInfo extraInfo) throws IOException {
         reader.mark();
         String key = reader.readString();
         reader.reset();
         if ((key.equals("Path") || key.equals("Name")) && provider.unsupportedCanonicalKey == null) {
            provider.unsupportedCanonicalKey = key;
         }

         super.readEntry(reader, provider, extraInfo);
      }
   }

   /**
    * Pairs a generator with the snapshot it was built from; captureEpoch orders candidates in
    * installCandidate.
    */
   public record PublishedBuild(@Nonnull WorldGenMembershipSnapshot snapshot, @Nonnull IWorldGen generator) implements StagedWorldGenProvider.Candidate {
      public long captureEpoch() {
         return this.snapshot.captureEpoch();
      }
   }

   @FunctionalInterface
   interface WorldBuilder {
      IWorldGen build(String key) throws WorldGenLoadException;
   }
}
