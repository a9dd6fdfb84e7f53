/*
 * Registers the world-gen asset stores, provider codecs and related listeners during setup, then
 * keeps asset-backed world generators in step with later asset changes. Each of the twelve asset
 * types gets load and remove listeners that only call the reload coordinator, which runs
 * reloadAssetGenerators once after a 200 ms delay. That method captures a membership snapshot on a
 * single daemon thread. Then, for each world whose provider is a HytaleAssetsWorldGenProvider, it
 * builds a candidate generator off the world thread and queues the install on that world's thread.
 * The static instance is set in setup and read through get().
 */
package com.hypixel.hytale.builtin.worldgen;

import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.event.RemovedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenLayerAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveNodeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveTypeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.climate.ClimateMaskAsset;
import com.hypixel.hytale.builtin.worldgen.assets.membership.WorldGenMembershipSnapshot;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.assets.world.WorldGenWorldAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.ZoneAsset;
import com.hypixel.hytale.builtin.worldgen.integrations.BiomeLocationV1;
import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;
import com.hypixel.hytale.codec.lookup.Priority;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.core.util.concurrent.ThreadUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Registers the world-gen asset stores in dependency order and the world-gen providers. Rebuilds
 * asset-backed generators whenever any world-gen asset type is loaded or removed after start.
 */
public class WorldGenPlugin extends JavaPlugin {
   private static final long ASSET_GENERATOR_RELOAD_DELAY_MILLIS = 200L;
   private static final long ASSET_SNAPSHOT_THREAD_KEEP_ALIVE_SECONDS = 30L;
   /**
    * Stays null until setup runs, so get() returns null when called before then.
    */
   private static WorldGenPlugin instance;
   /**
    * A single daemon thread with an unbounded queue, so snapshot captures run one at a time in
    * submission order and never use the shared async pool.
    */
   private final ThreadPoolExecutor assetSnapshotExecutor = createAssetSnapshotExecutor();
   // Coalesces bursts of asset change events into a single delayed generator rebuild.
   private final AssetGeneratorReloadCoordinator assetGeneratorReloadCoordinator = new AssetGeneratorReloadCoordinator(
      200L,
      (task, delayMillis) -> this.getTaskRegistry().schedule(task, delayMillis, TimeUnit.MILLISECONDS),
      this::reloadAssetGenerators,
      eventCount -> this.getLogger()
            .at(Level.INFO)
            .log("Coalesced %d world generation asset reload events into one rebuild.", eventCount)
   );

   public static WorldGenPlugin get() {
      return instance;
   }

   public WorldGenPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }

   @Nonnull
   private static ThreadPoolExecutor createAssetSnapshotExecutor() {
      // Core and maximum size are both 1. The LinkedBlockingQueue has no bound, so a capture
      // submitted while another is running waits in the queue and is not rejected.
      var executor = new ThreadPoolExecutor(
         1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), ThreadUtil.daemon("WorldGenAssetSnapshot")
      );
      // Lets the lone core thread exit after 30 idle seconds, so no thread lingers between
      // reloads; the executor starts a new one on the next submission.
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }

   @Override
   protected void setup() {
      // Assigned before anything else in setup, so get() returns this plugin from the first
      // registration onward.
      instance = this;
      this.getEntityStoreRegistry().registerSystem(new BiomeDataSystem());
      // Adds the "Hytale" and "HytaleAssets" provider names to the shared provider codec map; see
      // registerWorldGenProviders.
      registerWorldGenProviders(IWorldGenProvider.CODEC);
      BlockMask.registerCodecs();
      // Every store below follows this pattern, reading .json files from a folder under WorldGen/
      // and keying each asset by getId. Block masks and noises declare no loadsAfter, and every
      // later store except worlds names one or both of them.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                           BlockMask.class, BlockMask.ASSET_MAP
                        )
                        .setCodec(BlockMask.CODEC))
                     .setPath("WorldGen/BlockMasks"))
                  .setExtension(".json"))
               .setIdProvider(BlockMask.class))
            .setKeyFunction(BlockMask::getId))
         .build()
      );
      NoiseAsset.registerCodecs();
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                           NoiseAsset.class, NoiseAsset.ASSET_MAP
                        )
                        .setCodec(NoiseAsset.CODEC))
                     .setPath("WorldGen/Noises"))
                  .setExtension(".json"))
               .setIdProvider(NoiseAsset.class))
            .setKeyFunction(NoiseAsset::getId))
         .build()
      );
      // Climate masks name only noises as a prerequisite.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                              ClimateMaskAsset.class, ClimateMaskAsset.ASSET_MAP
                           )
                           .setCodec(ClimateMaskAsset.CODEC))
                        .setPath("WorldGen/ClimateMasks"))
                     .setExtension(".json"))
                  .setIdProvider(ClimateMaskAsset.class))
               .setKeyFunction(ClimateMaskAsset::getId))
            .loadsAfter(NoiseAsset.class))
         .build());
      // Prefab patterns need both block masks and noises, and biomes in turn wait for prefab
      // patterns.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                                 PrefabPatternAsset.class, PrefabPatternAsset.ASSET_MAP
                              )
                              .setCodec(PrefabPatternAsset.CODEC))
                           .setPath("WorldGen/PrefabPatterns"))
                        .setExtension(".json"))
                     .setIdProvider(PrefabPatternAsset.class))
                  .setKeyFunction(PrefabPatternAsset::getId))
               .loadsAfter(BlockMask.class))
            .loadsAfter(NoiseAsset.class))
         .build());
      // Covers, unique prefabs and layers each depend on noises alone.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                           CoverAsset.class, CoverAsset.ASSET_MAP
                        )
                        .setCodec(CoverAsset.CODEC))
                     .setPath("WorldGen/Covers"))
                  .setExtension(".json"))
               .setIdProvider(CoverAsset.class))
            .setKeyFunction(CoverAsset::getId))
         .loadsAfter(NoiseAsset.class))
         .build());
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                              UniquePrefabAsset.class, UniquePrefabAsset.ASSET_MAP
                           )
                           .setCodec(UniquePrefabAsset.CODEC))
                        .setPath("WorldGen/UniquePrefabs"))
                     .setExtension(".json"))
                  .setIdProvider(UniquePrefabAsset.class))
               .setKeyFunction(UniquePrefabAsset::getId))
            .loadsAfter(NoiseAsset.class))
         .build());
      WorldGenLayerAsset.registerCodecs();
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                           WorldGenLayerAsset.class, WorldGenLayerAsset.ASSET_MAP
                        )
                        .setCodec(WorldGenLayerAsset.CODEC))
                     .setPath("WorldGen/Layers"))
                  .setExtension(".json"))
               .setIdProvider(WorldGenLayerAsset.class))
            .setKeyFunction(WorldGenLayerAsset::getId))
         .loadsAfter(NoiseAsset.class))
         .build());
      // Biome codecs are registered just before the biome store, the same pairing used for noises,
      // layers and cave nodes.
      WorldGenBiomeAsset.registerCodecs();
      // Biomes are listed after masks, noises and prefab patterns, and zones then list biomes.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                                 WorldGenBiomeAsset.class, WorldGenBiomeAsset.ASSET_MAP
                              )
                              .setCodec(WorldGenBiomeAsset.CODEC))
                           .setPath("WorldGen/Biomes"))
                        .setExtension(".json"))
                     .setIdProvider(WorldGenBiomeAsset.class))
                  .setKeyFunction(WorldGenBiomeAsset::getId))
               .loadsAfter(BlockMask.class))
            .loadsAfter(NoiseAsset.class))
         .loadsAfter(PrefabPatternAsset.class))
         .build());
      CaveNodeAsset.registerCodecs();
      // Listens only for CaveNodeAsset loads and passes each event to warnMissingNodeReferences.
      // This is separate from the rebuild listener added for cave nodes further down.
      this.getEventRegistry().register(LoadedAssetsEvent.class, CaveNodeAsset.class, CaveNodeAsset::warnMissingNodeReferences);
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                                 CaveNodeAsset.class, CaveNodeAsset.ASSET_MAP
                              )
                              .setCodec(CaveNodeAsset.CODEC))
                           .setPath("WorldGen/CaveNodes"))
                        .setExtension(".json"))
                     .setIdProvider(CaveNodeAsset.class))
                  .setKeyFunction(CaveNodeAsset::getId))
               .loadsAfter(BlockMask.class))
            .loadsAfter(NoiseAsset.class))
         .build());
      // Cave types also name cave nodes, so the node store they refer to is listed before them.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                                       CaveTypeAsset.class, CaveTypeAsset.ASSET_MAP
                                    )
                                    .setCodec(CaveTypeAsset.CODEC))
                                 .setPath("WorldGen/CaveTypes"))
                              .setExtension(".json"))
                           .setIdProvider(CaveTypeAsset.class))
                        .setKeyFunction(CaveTypeAsset::getId))
                     .loadsAfter(BlockMask.class))
                  .loadsAfter(NoiseAsset.class))
               .loadsAfter(CaveNodeAsset.class))
         .build());
      // Zones name biomes and cave types, which themselves follow masks, noises, prefab patterns
      // and cave nodes.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                                 ZoneAsset.class, ZoneAsset.ASSET_MAP
                              )
                              .setCodec(ZoneAsset.CODEC))
                           .setPath("WorldGen/Zones"))
                        .setExtension(".json"))
                     .setIdProvider(ZoneAsset.class))
                  .setKeyFunction(ZoneAsset::getId))
               .loadsAfter(BlockMask.class))
            .loadsAfter(WorldGenBiomeAsset.class))
         .loadsAfter(CaveTypeAsset.class))
         .build());
      // World assets end the chain, after zones and climate masks.
      this.getAssetRegistry()
         .register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                           WorldGenWorldAsset.class, WorldGenWorldAsset.ASSET_MAP
                        )
                        .setCodec(WorldGenWorldAsset.CODEC))
                     .setPath("WorldGen/Worlds"))
                  .setExtension(".json"))
               .setIdProvider(WorldGenWorldAsset.class))
            .setKeyFunction(WorldGenWorldAsset::getId))
         .loadsAfter(ZoneAsset.class))
         .loadsAfter(ClimateMaskAsset.class))
         .build());
      // One call for each of the twelve stores registered above, so adding or removing any
      // world-gen asset of any type schedules a generator rebuild.
      this.registerAssetGeneratorReload(BlockMask.class);
      this.registerAssetGeneratorReload(NoiseAsset.class);
      this.registerAssetGeneratorReload(ClimateMaskAsset.class);
      this.registerAssetGeneratorReload(PrefabPatternAsset.class);
      this.registerAssetGeneratorReload(CoverAsset.class);
      this.registerAssetGeneratorReload(UniquePrefabAsset.class);
      this.registerAssetGeneratorReload(WorldGenLayerAsset.class);
      this.registerAssetGeneratorReload(WorldGenBiomeAsset.class);
      this.registerAssetGeneratorReload(CaveNodeAsset.class);
      this.registerAssetGeneratorReload(CaveTypeAsset.class);
      this.registerAssetGeneratorReload(ZoneAsset.class);
      this.registerAssetGeneratorReload(WorldGenWorldAsset.class);
      // validateAssetCorpus is called on each LoadAssetEvent.
      this.getEventRegistry().register(LoadAssetEvent.class, HytaleAssetsWorldGenProvider::validateAssetCorpus);
      // Makes "BiomeLocationV1" a usable type name in event-location configs, decoded by
      // BiomeLocationV1.Config.CODEC.
      this.getCodecRegistry(EventLocation.Config.TYPE_CODEC).register("BiomeLocationV1", BiomeLocationV1.Config.class, BiomeLocationV1.Config.CODEC);
   }

   /**
    * The worlds start after the plugins and build their generators from the assets loaded at start-up, so the
    * rebuild those assets scheduled is dropped: run later, it would shut a world's generator down under it.
    */
   @Override
   protected void start() {
      // Only pending work is dropped; the listeners stay registered, so asset changes made after
      // start still schedule rebuilds through the same coordinator.
      this.assetGeneratorReloadCoordinator.discardPending();
   }

   /**
    * Both names decode to HytaleAssetsWorldGenProvider: "Hytale" through LEGACY_CODEC and
    * "HytaleAssets" through CODEC. The method is static and takes the map as a parameter, so setup
    * passes IWorldGenProvider.CODEC while other callers can pass any provider codec map.
    */
   static void registerWorldGenProviders(@Nonnull BuilderCodecMapCodec<IWorldGenProvider> codecs) {
      codecs.register("Hytale", HytaleAssetsWorldGenProvider.class, HytaleAssetsWorldGenProvider.LEGACY_CODEC);
      // Only this entry gets an explicit priority, Priority.DEFAULT.before(1); the "Hytale" entry
      // uses the default registration.
      codecs.register(Priority.DEFAULT.before(1), "HytaleAssets", HytaleAssetsWorldGenProvider.class, HytaleAssetsWorldGenProvider.CODEC);
   }

   /**
    * Both listeners ignore the event's contents and only schedule a rebuild, so the rebuild always
    * reads the current asset state and never one event's payload.
    */
   private <T extends JsonAsset<String>> void registerAssetGeneratorReload(@Nonnull Class<T> assetClass) {
      Consumer<LoadedAssetsEvent<String, T, DefaultAssetMap<String, T>>> loaded = event -> this.scheduleAssetGeneratorReload();
      Consumer<RemovedAssetsEvent<String, T, DefaultAssetMap<String, T>>> removed = event -> this.scheduleAssetGeneratorReload();
      this.getEventRegistry().register(LoadedAssetsEvent.class, assetClass, loaded);
      this.getEventRegistry().register(RemovedAssetsEvent.class, assetClass, removed);
   }

   /**
    * Every asset listener funnels through here; the coordinator decides when the rebuild actually
    * runs.
    */
   private void scheduleAssetGeneratorReload() {
      this.assetGeneratorReloadCoordinator.schedule();
   }

   @Nonnull
   private CompletableFuture<Void> reloadAssetGenerators() {
      Universe universe = Universe.get();
      if (universe == null) {
         return CompletableFuture.completedFuture(null);
      } else {
         // handle logs a failed capture and passes a null snapshot onward, so this future still
         // completes normally instead of exceptionally.
         return CompletableFuture.supplyAsync(WorldGenMembershipSnapshot::capture, this.assetSnapshotExecutor)
            .handle((snapshot, exception) -> {
               if (exception != null) {
                  this.getLogger()
                     .at(Level.SEVERE)
                     .withCause(exception)
                     .log("Failed to capture the world generation asset snapshot.");
               }

               return snapshot;
            })
            .thenAcceptAsync(snapshot -> {
               if (snapshot != null) {
                  this.rebuildAssetGenerators(universe, snapshot);
               }
            });
      }
   }

   /**
    * scheduled counts the worlds whose install task was handed to the world thread; worlds using
    * any other provider type are left untouched.
    */
   private void rebuildAssetGenerators(@Nonnull Universe universe, @Nonnull WorldGenMembershipSnapshot snapshot) {
      int scheduled = 0;

      for (World world : universe.getWorlds().values()) {
         IWorldGenProvider provider = world.getWorldConfig().getWorldGenProvider();
         if (provider instanceof HytaleAssetsWorldGenProvider assetProvider) {
            try {
               // The candidate is built here, off the world thread, against the shared snapshot. A
               // WorldGenCompositionException is caught below, and the world keeps its installed
               // generator.
               HytaleAssetsWorldGenProvider.PublishedBuild candidate = assetProvider.buildCandidate(snapshot);

               try {
                  // The candidate is installed on the world's own thread.
                  world.execute(() -> {
                     try {
                        // installCandidate is given world::installWorldGenerator as its installer.
                        // A false result is only logged as a stale generator, and nothing else
                        // changes.
                        boolean installed = assetProvider.installCandidate(candidate, world::installWorldGenerator);
                        if (!installed) {
                           this.getLogger().at(Level.INFO).log("Discarded a stale asset-backed generator for world '%s'.", world.getName());
                           return;
                        }

                        this.getLogger()
                           .at(Level.INFO)
                           .log("Reloaded asset-backed world generation and world map for world '%s'.", world.getName());
                     } catch (Exception installException) {
                        // Install failures are caught and logged here on the world thread; they
                        // never reach the outer catches, which only see failures up to the
                        // handoff.
                        this.getLogger()
                           .at(Level.SEVERE)
                           .withCause(installException)
                           .log("Failed to install asset-backed world generation for world '%s'.", world.getName());
                     }
                  });
                  // Counted as soon as execute accepts the task, before it runs, so the total says
                  // nothing about whether installs succeed.
                  scheduled++;
               } catch (RuntimeException exception) {
                  // If execute throws, the install task never runs and nothing else holds the
                  // candidate, so its generator is shut down before the exception is rethrown to
                  // the generic catch.
                  candidate.generator().shutdown();
                  throw exception;
               }
            } catch (WorldGenCompositionException exception) {
               // A composition failure only logs its diagnostic; the world's current generator is
               // not replaced.
               this.getLogger().at(Level.WARNING).log("%s", exception.diagnostic());
               this.getLogger().at(Level.INFO).log("Retained the installed asset-backed generator for world '%s'.", world.getName());
            } catch (Exception exception) {
               // Any other failure, including one rethrown after a failed handoff, is logged for
               // this world, and the loop goes on to the next world.
               this.getLogger()
                  .at(Level.SEVERE)
                  .withCause(exception)
                  .log("Failed to rebuild asset-backed world generation for world '%s'.", world.getName());
            }
         }
      }

      // Nothing is logged when no world uses the asset provider or every build failed before the
      // handoff.
      if (scheduled > 0) {
         this.getLogger().at(Level.INFO).log("Scheduled asset-backed world generation reload for %d world(s).", scheduled);
      }
   }

   /**
    * Gets a generator from the provider and passes it to installer, returning true once it is
    * installed. On WorldGenCompositionException it hands the diagnostic to warning and returns
    * false with nothing installed. Any other WorldGenLoadException from getGenerator propagates to
    * the caller.
    */
   static boolean tryReloadAssetGenerator(
      @Nonnull IWorldGenProvider provider, @Nonnull Consumer<IWorldGen> installer, @Nonnull Consumer<String> warning
   ) throws WorldGenLoadException {
      try {
         IWorldGen generator = provider.getGenerator();

         try {
            installer.accept(generator);
            return true;
         } catch (RuntimeException exception) {
            // The installer threw, so nothing else holds the fresh generator; it is shut down
            // before the exception is rethrown.
            generator.shutdown();
            throw exception;
         }
      } catch (WorldGenCompositionException exception) {
         warning.accept(exception.diagnostic());
         return false;
      }
   }
}
