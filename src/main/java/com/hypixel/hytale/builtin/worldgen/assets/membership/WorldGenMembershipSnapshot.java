/*
 * Copies every world-generation asset map from the asset registry into one immutable,
 * deterministically ordered snapshot and answers parent-to-child membership queries over it.
 * capture holds the registry read lock while captureEffectiveMap validates and copies each map. It
 * then derives cave configs from zone and cave-type keys, and the constructor combines four
 * membership views built from those copies. When a WorldGenAssetUsage is supplied, each captured
 * map is registered with it and view warnings become its diagnostics. Resolve and lookup methods
 * also report the assets they hand out through reference. The ...ByX methods and statistics build
 * sorted, unmodifiable indexes on top of the per-parent lookups.
 */
package com.hypixel.hytale.builtin.worldgen.assets.membership;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.codec.AssetCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenLayerAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveConfig;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveConfigMembership;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveNodeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveTypeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.climate.ClimateMaskAsset;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.assets.world.WorldGenWorldAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabZoneMembership;
import com.hypixel.hytale.builtin.worldgen.assets.zone.ZoneAsset;
import com.hypixel.hytale.builtin.worldgen.util.LogUtil;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WorldGenMembershipSnapshot implements WorldGenMembershipView {
   /**
    * Shared by all snapshots in the process. It starts at zero, so the first capture gets epoch 1
    * and each later capture a strictly larger value.
    */
   private static final AtomicLong NEXT_CAPTURE_EPOCH = new AtomicLong();
   private final long captureEpoch;
   /**
    * Null when the snapshot was captured without usage tracking; every reporting branch in this
    * class checks it before use.
    */
   @Nullable
   private final WorldGenAssetUsage usage;
   private final Map<String, CoverAsset> covers;
   private final Map<String, UniquePrefabAsset> uniquePrefabs;
   private final Map<String, WorldGenLayerAsset> layers;
   @Nonnull
   private final Map<String, WorldGenWorldAsset> worlds;
   @Nonnull
   private final Map<String, ZoneAsset> zones;
   @Nonnull
   private final Map<String, WorldGenBiomeAsset> biomes;
   @Nonnull
   private final Map<String, CaveConfig> caveConfigs;
   @Nonnull
   private final Map<String, CaveTypeAsset> caveTypes;
   @Nonnull
   private final Map<String, CaveNodeAsset> caveNodes;
   @Nonnull
   private final Map<String, NoiseAsset> noises;
   @Nonnull
   private final Map<String, BlockMask> blockMasks;
   @Nonnull
   private final Map<String, PrefabPatternAsset> prefabPatterns;
   @Nonnull
   private final Map<String, ClimateMaskAsset> climateMasks;
   /**
    * Combined biome, cave, zone and placement view that answers the overridden membership queries;
    * this class wraps it to add usage reporting.
    */
   @Nonnull
   private final WorldGenMembershipView memberships;
   /**
    * Per-kind counts of entries that have a source path, fixed at capture time and read only by
    * statistics.
    */
   @Nonnull
   private final RootAssetCounts rootAssetCounts;

   private WorldGenMembershipSnapshot(
      long captureEpoch,
      @Nullable WorldGenAssetUsage usage,
      @Nonnull Map<String, WorldGenWorldAsset> worlds,
      @Nonnull Map<String, ZoneAsset> zones,
      @Nonnull Map<String, WorldGenBiomeAsset> biomes,
      @Nonnull Map<String, CaveConfig> caveConfigs,
      @Nonnull Map<String, CaveTypeAsset> caveTypes,
      @Nonnull Map<String, CaveNodeAsset> caveNodes,
      @Nonnull Map<String, NoiseAsset> noises,
      @Nonnull Map<String, BlockMask> blockMasks,
      @Nonnull Map<String, PrefabPatternAsset> prefabPatterns,
      @Nonnull Map<String, ClimateMaskAsset> climateMasks,
      @Nonnull RootAssetCounts rootAssetCounts,
      @Nonnull Map<String, CoverAsset> covers,
      @Nonnull Map<String, UniquePrefabAsset> uniquePrefabs,
      @Nonnull Map<String, WorldGenLayerAsset> layers
   ) {
      this.captureEpoch = captureEpoch;
      this.usage = usage;
      this.covers = covers;
      this.uniquePrefabs = uniquePrefabs;
      this.layers = layers;
      this.worlds = worlds;
      this.zones = zones;
      this.biomes = biomes;
      this.caveConfigs = caveConfigs;
      this.caveTypes = caveTypes;
      this.caveNodes = caveNodes;
      this.noises = noises;
      this.blockMasks = blockMasks;
      this.prefabPatterns = prefabPatterns;
      this.climateMasks = climateMasks;
      this.rootAssetCounts = rootAssetCounts;
      // Warnings from view construction go to the usage as diagnostics when one is present,
      // otherwise straight to the log at WARNING level.
      Consumer<String> warnings = usage == null ? warning -> LogUtil.getLogger().at(Level.WARNING).log("%s", warning) : usage::addDiagnostic;
      // Each view gets its child map plus the key set of its parent kind: biomes with zone keys,
      // cave types with cave-config keys, zones with world keys, and the placement kinds with both
      // biome and zone keys. The views are built after all fields are assigned, and an exception
      // thrown here aborts the snapshot.
      this.memberships = WorldGenMembershipView.combine(
         WorldGenMembershipView.createBiomeView(biomes, zones.keySet(), warnings),
         WorldGenMembershipView.createCaveView(caveTypes, caveConfigs.keySet(), warnings),
         WorldGenMembershipView.createZoneView(zones, worlds.keySet(), warnings),
         WorldGenMembershipView.createPlacementView(covers, prefabPatterns, uniquePrefabs, layers, biomes.keySet(), zones.keySet(), warnings)
      );
   }

   @Nonnull
   public static WorldGenMembershipSnapshot capture() {
      // Captures without usage tracking, so lookups return assets unchanged and warnings are
      // logged.
      return capture(null);
   }

   @Nonnull
   public static WorldGenMembershipSnapshot capture(@Nullable WorldGenAssetUsage usage) {
      // All maps are copied under one read-lock hold, and the finally block releases it even when
      // a validation check throws partway through.
      Lock lock = AssetRegistry.ASSET_LOCK.readLock();
      lock.lock();

      try {
         // Taken inside the lock, so epoch order matches the order in which captures held the
         // lock.
         long captureEpoch = NEXT_CAPTURE_EPOCH.incrementAndGet();
         CapturedMap<WorldGenWorldAsset> worlds = captureEffectiveMap(WorldGenWorldAsset.ASSET_MAP, "WorldGenWorld", WorldGenWorldAsset.CODEC, usage);
         CapturedMap<ZoneAsset> zones = captureEffectiveMap(ZoneAsset.ASSET_MAP, "Zone", ZoneAsset.CODEC, usage);
         CapturedMap<WorldGenBiomeAsset> biomes = captureEffectiveMap(
            WorldGenBiomeAsset.ASSET_MAP, "WorldGenBiome", WorldGenBiomeAsset.CODEC, usage
         );
         CapturedMap<CaveTypeAsset> caveTypes = captureEffectiveMap(CaveTypeAsset.ASSET_MAP, "CaveType", CaveTypeAsset.CODEC, usage);
         // Must run after zones and caveTypes are captured, since cave config keys come only from
         // those two copies. Derived configs are not registered with the usage and get no root
         // count.
         Map<String, CaveConfig> caveConfigs = deriveCaveConfigs(zones.assets().values(), caveTypes.assets().values());
         CapturedMap<CaveNodeAsset> caveNodes = captureEffectiveMap(CaveNodeAsset.ASSET_MAP, "CaveNode", CaveNodeAsset.CODEC, usage);
         CapturedMap<NoiseAsset> noises = captureEffectiveMap(NoiseAsset.ASSET_MAP, "Noise", NoiseAsset.CODEC, usage);
         CapturedMap<BlockMask> blockMasks = captureEffectiveMap(BlockMask.ASSET_MAP, "BlockMask", BlockMask.CODEC, usage);
         CapturedMap<PrefabPatternAsset> prefabPatterns = captureEffectiveMap(
            PrefabPatternAsset.ASSET_MAP, "PrefabPattern", PrefabPatternAsset.CODEC, usage
         );
         CapturedMap<CoverAsset> covers = captureEffectiveMap(CoverAsset.ASSET_MAP, "Cover", CoverAsset.CODEC, usage);
         CapturedMap<UniquePrefabAsset> uniquePrefabs = captureEffectiveMap(
            UniquePrefabAsset.ASSET_MAP, "UniquePrefab", UniquePrefabAsset.CODEC, usage
         );
         CapturedMap<WorldGenLayerAsset> layers = captureEffectiveMap(WorldGenLayerAsset.ASSET_MAP, "WorldGenLayer", WorldGenLayerAsset.CODEC, usage);
         CapturedMap<ClimateMaskAsset> climateMasks = captureEffectiveMap(
            ClimateMaskAsset.ASSET_MAP, "ClimateMask", ClimateMaskAsset.CODEC, usage
         );
         // The covers, uniquePrefabs and layers maps go last to match the constructor's parameter
         // order, which differs from the field order.
         return new WorldGenMembershipSnapshot(
            captureEpoch,
            usage,
            worlds.assets(),
            zones.assets(),
            biomes.assets(),
            caveConfigs,
            caveTypes.assets(),
            caveNodes.assets(),
            noises.assets(),
            blockMasks.assets(),
            prefabPatterns.assets(),
            climateMasks.assets(),
            new RootAssetCounts(
               worlds.rootAssets(),
               zones.rootAssets(),
               biomes.rootAssets(),
               caveTypes.rootAssets(),
               caveNodes.rootAssets(),
               noises.rootAssets(),
               blockMasks.rootAssets(),
               prefabPatterns.rootAssets(),
               climateMasks.rootAssets(),
               covers.rootAssets(),
               uniquePrefabs.rootAssets(),
               layers.rootAssets()
            ),
            covers.assets(),
            uniquePrefabs.assets(),
            layers.assets()
         );
      } finally {
         lock.unlock();
      }
   }

   /**
    * Collects every non-empty cave config key named by a zone or by a cave type's memberships, so
    * a key used by both appears once. Example: zones naming "A" and "" plus a cave type naming "A"
    * and "B" yield configs A and B; the empty zone key is skipped. Keys follow CANONICAL_KEY_ORDER
    * and the returned map is unmodifiable.
    */
   @Nonnull
   static Map<String, CaveConfig> deriveCaveConfigs(@Nonnull Collection<ZoneAsset> zones, @Nonnull Collection<CaveTypeAsset> caveTypes) {
      TreeSet<String> keys = new TreeSet<>(CANONICAL_KEY_ORDER);

      for (ZoneAsset zone : zones) {
         String key = zone.getCaveConfig();
         // A zone may name no cave config, as null or empty; both are skipped.
         if (key != null && !key.isEmpty()) {
            keys.add(key);
         }
      }

      for (CaveTypeAsset caveType : caveTypes) {
         for (CaveConfigMembership membership : caveType.getCaveConfigs()) {
            String key = membership.caveConfig();
            if (!key.isEmpty()) {
               keys.add(key);
            }
         }
      }

      // LinkedHashMap keeps the TreeSet order when the configs are iterated later.
      LinkedHashMap<String, CaveConfig> configs = new LinkedHashMap<>();

      for (String key : keys) {
         configs.put(key, new CaveConfig(key));
      }

      return Collections.unmodifiableMap(configs);
   }

   public long captureEpoch() {
      return this.captureEpoch;
   }

   @Nonnull
   public Map<String, WorldGenWorldAsset> worlds() {
      return this.worlds;
   }

   @Nonnull
   public Map<String, ZoneAsset> zones() {
      return this.zones;
   }

   @Nonnull
   public Map<String, WorldGenBiomeAsset> biomes() {
      return this.biomes;
   }

   @Nonnull
   public Map<String, CaveConfig> caveConfigs() {
      return this.caveConfigs;
   }

   @Nonnull
   public Map<String, CaveTypeAsset> caveTypes() {
      return this.caveTypes;
   }

   @Nonnull
   public Map<String, CaveNodeAsset> caveNodes() {
      return this.caveNodes;
   }

   @Nonnull
   public Map<String, BlockMask> blockMasks() {
      return this.blockMasks;
   }

   @Nonnull
   public Map<String, NoiseAsset> noises() {
      return this.noises;
   }

   @Nonnull
   public Map<String, PrefabPatternAsset> prefabPatterns() {
      return this.prefabPatterns;
   }

   @Nonnull
   public Map<String, ClimateMaskAsset> climateMasks() {
      return this.climateMasks;
   }

   /**
    * Returns the view's list as is. With usage tracking, each occurrence's child key is looked up
    * in the cover copy and reported; a key absent from the copy reports null.
    */
   @Override
   @Nonnull
   public List<PlacementOccurrence<CoverBiomeMembership>> covers(@Nonnull String parentKey) throws WorldGenCompositionException {
      List<PlacementOccurrence<CoverBiomeMembership>> values = this.memberships.covers(parentKey);
      if (this.usage != null) {
         for (PlacementOccurrence<CoverBiomeMembership> value : values) {
            this.reference(this.covers.get(value.childKey()));
         }
      }

      return values;
   }

   @Override
   @Nonnull
   public Set<String> coversParentKeys() {
      return this.memberships.coversParentKeys();
   }

   /**
    * Keyed by biome in CANONICAL_KEY_ORDER. Calling it reports every referenced cover to the
    * usage, just as covers(parentKey) does.
    */
   @Nonnull
   public Map<String, List<PlacementOccurrence<CoverBiomeMembership>>> coverMembershipsByBiome() throws WorldGenCompositionException {
      return listIndex(this.coversParentKeys(), this::covers);
   }

   @Nonnull
   public Map<String, CoverAsset> covers() {
      return this.covers;
   }

   @Override
   @Nonnull
   public List<PlacementOccurrence<PrefabBiomeMembership>> prefabPatterns(@Nonnull String parentKey) throws WorldGenCompositionException {
      // Passed straight through; no asset is reported to the usage here.
      return this.memberships.prefabPatterns(parentKey);
   }

   @Override
   @Nonnull
   public Set<String> prefabPatternsParentKeys() {
      return this.memberships.prefabPatternsParentKeys();
   }

   @Nonnull
   public Map<String, List<PlacementOccurrence<PrefabBiomeMembership>>> prefabMembershipsByBiome() throws WorldGenCompositionException {
      return listIndex(this.prefabPatternsParentKeys(), this::prefabPatterns);
   }

   @Override
   @Nonnull
   public List<PlacementOccurrence<UniquePrefabZoneMembership>> uniquePrefabs(@Nonnull String parentKey) throws WorldGenCompositionException {
      // Same pattern as covers(parentKey): child keys are resolved in the unique-prefab copy and
      // reported when usage tracking is on.
      List<PlacementOccurrence<UniquePrefabZoneMembership>> values = this.memberships.uniquePrefabs(parentKey);
      if (this.usage != null) {
         for (PlacementOccurrence<UniquePrefabZoneMembership> value : values) {
            this.reference(this.uniquePrefabs.get(value.childKey()));
         }
      }

      return values;
   }

   @Override
   @Nonnull
   public Set<String> uniquePrefabsParentKeys() {
      return this.memberships.uniquePrefabsParentKeys();
   }

   @Nonnull
   public Map<String, List<PlacementOccurrence<UniquePrefabZoneMembership>>> uniquePrefabMembershipsByZone() throws WorldGenCompositionException {
      return listIndex(this.uniquePrefabsParentKeys(), this::uniquePrefabs);
   }

   @Nonnull
   public Map<String, UniquePrefabAsset> uniquePrefabs() {
      return this.uniquePrefabs;
   }

   @Override
   @Nonnull
   public LayerCollection layers(@Nonnull String biomeKey) throws WorldGenCompositionException {
      // Static and dynamic layer occurrences already carry their layer asset, which is reported
      // directly without a map lookup.
      LayerCollection values = this.memberships.layers(biomeKey);
      if (this.usage != null) {
         for (LayerOccurrence<WorldGenLayerAsset.StaticLayerAsset> value : values.staticLayers()) {
            this.reference(value.layer());
         }

         for (LayerOccurrence<WorldGenLayerAsset.DynamicLayerAsset> value : values.dynamicLayers()) {
            this.reference(value.layer());
         }
      }

      return values;
   }

   @Override
   @Nonnull
   public Set<String> layersParentKeys() {
      return this.memberships.layersParentKeys();
   }

   /**
    * Built by hand rather than through listIndex because each value is a LayerCollection, not a
    * list.
    */
   @Nonnull
   public Map<String, LayerCollection> layerMembershipsByBiome() throws WorldGenCompositionException {
      LinkedHashMap<String, LayerCollection> result = new LinkedHashMap<>();

      for (String biomeKey : sortedKeys(this.layersParentKeys())) {
         result.put(biomeKey, this.layers(biomeKey));
      }

      return Collections.unmodifiableMap(result);
   }

   @Nonnull
   public Map<String, WorldGenLayerAsset> layers() {
      return this.layers;
   }

   @Nonnull
   public Map<String, List<ZoneWorldMembership>> zoneMembershipsByWorld() throws WorldGenCompositionException {
      // Each world's zone list is copied with List.copyOf, so the index does not change if the
      // view's lists do.
      return listIndex(this.zoneParentKeys(), this::zones);
   }

   /**
    * Groups each world's colour claims by rgb value. The TreeMap sorts colours by ascending
    * integer value, so claims with rgb 0x0000FF and 0x00FF00 come out in that order, and claims
    * sharing a colour keep their list order. The grouped map is then copied into a LinkedHashMap
    * so the sorted order survives while each list becomes immutable.
    */
   @Nonnull
   public Map<String, Map<Integer, List<ZoneColorClaim>>> colorClaimsByWorldAndRgb() throws WorldGenCompositionException {
      LinkedHashMap<String, Map<Integer, List<ZoneColorClaim>>> result = new LinkedHashMap<>();

      for (String worldKey : sortedKeys(this.zoneParentKeys())) {
         TreeMap<Integer, List<ZoneColorClaim>> grouped = new TreeMap<>();

         for (ZoneColorClaim claim : this.colorClaims(worldKey)) {
            grouped.computeIfAbsent(claim.rgb(), ignored -> new ArrayList<>()).add(claim);
         }

         LinkedHashMap<Integer, List<ZoneColorClaim>> colors = new LinkedHashMap<>();

         for (Map.Entry<Integer, List<ZoneColorClaim>> entry : grouped.entrySet()) {
            colors.put(entry.getKey(), List.copyOf(entry.getValue()));
         }

         result.put(worldKey, Collections.unmodifiableMap(colors));
      }

      return Collections.unmodifiableMap(result);
   }

   @Nonnull
   public Map<String, List<ZoneUniqueRule>> uniqueRulesByWorld() throws WorldGenCompositionException {
      return listIndex(this.zoneParentKeys(), this::uniqueRules);
   }

   @Nonnull
   public Map<String, BiomeCollection> biomeMembershipsByZone() throws WorldGenCompositionException {
      LinkedHashMap<String, BiomeCollection> result = new LinkedHashMap<>();

      for (String zoneKey : sortedKeys(this.biomeParentKeys())) {
         result.put(zoneKey, this.biomes(zoneKey));
      }

      return Collections.unmodifiableMap(result);
   }

   @Nonnull
   public Map<String, List<CaveTypeOccurrence>> caveTypeMembershipsByConfig() throws WorldGenCompositionException {
      return listIndex(this.caveTypeParentKeys(), this::caveTypes);
   }

   /**
    * Returns null when the key is missing. Lookups are exact-case; suggestWorldKey gives
    * case-insensitive hints.
    */
   @Nullable
   public WorldGenWorldAsset resolveWorld(@Nonnull String key) {
      return this.reference(this.worlds.get(key));
   }

   /**
    * Scans world keys case-insensitively and returns the one stored spelling that matches, or null
    * when none does; more than one match also gives null. Because capture rejects case-colliding
    * keys, a snapshot holds at most one match. Example: "overworld" against stored "Overworld"
    * returns "Overworld".
    */
   @Nullable
   public String suggestWorldKey(@Nonnull String key) {
      String candidate = null;

      for (String worldKey : this.worlds.keySet()) {
         if (worldKey.equalsIgnoreCase(key)) {
            if (candidate != null) {
               return null;
            }

            candidate = worldKey;
         }
      }

      return candidate;
   }

   @Nullable
   public ZoneAsset resolveZone(@Nonnull String key) {
      return this.reference(this.zones.get(key));
   }

   @Nullable
   public WorldGenBiomeAsset resolveBiome(@Nonnull String key) {
      return this.reference(this.biomes.get(key));
   }

   @Nullable
   public CaveConfig resolveCaveConfig(@Nonnull String key) {
      // Cave configs are derived from other assets. This lookup does not pass through reference,
      // so nothing is reported.
      return this.caveConfigs.get(key);
   }

   @Nullable
   public CaveTypeAsset resolveCaveType(@Nonnull String key) {
      return this.reference(this.caveTypes.get(key));
   }

   @Nullable
   public CaveNodeAsset resolveCaveNode(@Nonnull String key) {
      return this.reference(this.caveNodes.get(key));
   }

   @Nullable
   public BlockMask resolveBlockMask(@Nonnull String key) {
      return this.reference(this.blockMasks.get(key));
   }

   @Nullable
   public NoiseAsset resolveNoise(@Nonnull String key) {
      return this.reference(this.noises.get(key));
   }

   @Nullable
   public PrefabPatternAsset resolvePrefabPattern(@Nonnull String key) {
      return this.reference(this.prefabPatterns.get(key));
   }

   @Nullable
   public ClimateMaskAsset resolveClimateMask(@Nonnull String key) {
      return this.reference(this.climateMasks.get(key));
   }

   @Override
   @Nonnull
   public BiomeCollection biomes(@Nonnull String zoneKey) throws WorldGenCompositionException {
      // Reports both tile and custom biome occurrences, so every biome a zone lists is recorded as
      // used.
      BiomeCollection values = this.memberships.biomes(zoneKey);
      if (this.usage != null) {
         for (BiomeOccurrence value : values.tile()) {
            this.reference(value.biome());
         }

         for (BiomeOccurrence value : values.custom()) {
            this.reference(value.biome());
         }
      }

      return values;
   }

   @Override
   @Nonnull
   public Set<String> biomeParentKeys() {
      return this.memberships.biomeParentKeys();
   }

   @Override
   @Nonnull
   public List<CaveTypeOccurrence> caveTypes(@Nonnull String caveConfigKey) throws WorldGenCompositionException {
      List<CaveTypeOccurrence> values = this.memberships.caveTypes(caveConfigKey);
      if (this.usage != null) {
         for (CaveTypeOccurrence value : values) {
            this.reference(value.caveType());
         }
      }

      return values;
   }

   @Override
   @Nonnull
   public Set<String> caveTypeParentKeys() {
      return this.memberships.caveTypeParentKeys();
   }

   @Override
   @Nonnull
   public List<ZoneWorldMembership> zones(@Nonnull String worldKey) throws WorldGenCompositionException {
      // Zone memberships, colour claims and unique rules are passed straight through without usage
      // reporting.
      return this.memberships.zones(worldKey);
   }

   @Override
   @Nonnull
   public List<ZoneColorClaim> colorClaims(@Nonnull String worldKey) throws WorldGenCompositionException {
      return this.memberships.colorClaims(worldKey);
   }

   @Override
   @Nonnull
   public List<ZoneUniqueRule> uniqueRules(@Nonnull String worldKey) throws WorldGenCompositionException {
      return this.memberships.uniqueRules(worldKey);
   }

   @Override
   @Nonnull
   public Set<String> zoneParentKeys() {
      return this.memberships.zoneParentKeys();
   }

   /**
    * Builds every index first, so with usage tracking this call reports each asset reachable
    * through biome, cave-type, cover, unique-prefab and layer lookups. Example: one world with two
    * zone memberships, one dormant, each declaring three colours, gives zoneMemberships 2,
    * activeZoneMemberships 1 and colorClaims 6. Type counts come from rootAssetCounts, except
    * caveConfigs, which is the derived map size.
    */
   @Nonnull
   public Statistics statistics() throws WorldGenCompositionException {
      Map<String, List<ZoneWorldMembership>> zoneMemberships = this.zoneMembershipsByWorld();
      Map<String, BiomeCollection> biomeMemberships = this.biomeMembershipsByZone();
      Map<String, List<CaveTypeOccurrence>> caveTypeMemberships = this.caveTypeMembershipsByConfig();
      int zoneMembershipCount = 0;
      int activeZoneMembershipCount = 0;
      int colorClaimCount = 0;
      int uniqueRuleCount = 0;

      for (List<ZoneWorldMembership> values : zoneMemberships.values()) {
         zoneMembershipCount += values.size();

         for (ZoneWorldMembership value : values) {
            if (!value.dormant()) {
               activeZoneMembershipCount++;
            }

            // Colour claims and unique rules are counted from each membership's own lists, not
            // from colorClaims(worldKey) or uniqueRules(worldKey).
            colorClaimCount += value.colors().size();
            uniqueRuleCount += value.uniqueRules().size();
         }
      }

      int biomeMembershipCount = 0;

      for (BiomeCollection value : biomeMemberships.values()) {
         // A zone's biome count is its tile plus custom occurrences.
         biomeMembershipCount += value.tile().size() + value.custom().size();
      }

      int caveTypeMembershipCount = 0;

      for (List<CaveTypeOccurrence> values : caveTypeMemberships.values()) {
         caveTypeMembershipCount += values.size();
      }

      int layerMembershipCount = 0;

      for (LayerCollection value : this.layerMembershipsByBiome().values()) {
         layerMembershipCount += value.staticLayers().size() + value.dynamicLayers().size();
      }

      // The last argument totals the sizes of all twelve captured asset maps, counting entries
      // with or without a source path; derived cave configs are left out.
      return new Statistics(
         this.rootAssetCounts.worlds(),
         this.rootAssetCounts.zones(),
         this.rootAssetCounts.biomes(),
         this.caveConfigs.size(),
         this.rootAssetCounts.caveTypes(),
         this.rootAssetCounts.caveNodes(),
         this.rootAssetCounts.noises(),
         this.rootAssetCounts.blockMasks(),
         this.rootAssetCounts.prefabPatterns(),
         this.rootAssetCounts.climateMasks(),
         this.rootAssetCounts.covers(),
         this.rootAssetCounts.uniquePrefabs(),
         this.rootAssetCounts.layers(),
         this.coverMembershipsByBiome().values().stream().mapToInt(List::size).sum(),
         this.prefabMembershipsByBiome().values().stream().mapToInt(List::size).sum(),
         this.uniquePrefabMembershipsByZone().values().stream().mapToInt(List::size).sum(),
         layerMembershipCount,
         zoneMembershipCount,
         activeZoneMembershipCount,
         colorClaimCount,
         uniqueRuleCount,
         biomeMembershipCount,
         caveTypeMembershipCount,
         this.worlds.size()
            + this.zones.size()
            + this.biomes.size()
            + this.caveTypes.size()
            + this.caveNodes.size()
            + this.noises.size()
            + this.blockMasks.size()
            + this.prefabPatterns.size()
            + this.climateMasks.size()
            + this.covers.size()
            + this.uniquePrefabs.size()
            + this.layers.size()
      );
   }

   /**
    * Forwards a file path to the usage when tracking. Without a usage the call does nothing.
    */
   public void referenceResource(@Nonnull Path path) {
      if (this.usage != null) {
         this.usage.referenceResource(path);
      }
   }

   /**
    * Identity without a usage. Otherwise whatever usage.reference returns is handed to the caller,
    * and null lookups are passed to it as well.
    */
   @Nullable
   private <T extends JsonAsset<String>> T reference(@Nullable T asset) {
      return this.usage == null ? asset : this.usage.reference(asset);
   }

   @Nonnull
   private static <T extends JsonAsset<String>> CapturedMap<T> captureEffectiveMap(
      @Nonnull DefaultAssetMap<String, T> source,
      @Nonnull String surface,
      @Nonnull AssetCodec<String, T> codec,
      @Nullable WorldGenAssetUsage usage
   ) {
      // The map is copied first, so the usage is registered with the immutable copy alongside the
      // live source and codec.
      CapturedMap<T> captured = captureEffectiveMap(source, surface);
      if (usage != null) {
         usage.register(surface, source, captured.assets(), codec);
      }

      return captured;
   }

   /**
    * Package-private variant that validates and copies a map without usage registration, dropping
    * the root count.
    */
   @Nonnull
   static <T extends JsonAsset<String>> Map<String, T> copyEffectiveMap(@Nonnull DefaultAssetMap<String, T> source, @Nonnull String surface) {
      return captureEffectiveMap(source, surface).assets();
   }

   /**
    * Validates every entry before copying, and each failure throws IllegalStateException naming
    * the surface. The failures are a null asset, a missing or empty id, a map key that differs
    * from the id other than by case, or two ids equal ignoring case. The copy is keyed by the
    * asset's own id, so map key "zone_a" with id "Zone_A" is stored as "Zone_A".
    */
   @Nonnull
   private static <T extends JsonAsset<String>> CapturedMap<T> captureEffectiveMap(@Nonnull DefaultAssetMap<String, T> source, @Nonnull String surface) {
      Map<String, T> sourceView = source.getAssetMap();
      ArrayList<KeyedAsset<T>> values = new ArrayList<>(sourceView.size());
      // A case-insensitive TreeMap detects ids such as "Forest" and "forest" that would collide
      // under ignore-case lookups.
      TreeMap<String, String> canonicalKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      int rootAssets = 0;

      for (Map.Entry<String, T> entry : sourceView.entrySet()) {
         T asset = entry.getValue();
         if (asset == null) {
            throw new IllegalStateException(surface + " effective map contains a null asset");
         }

         String canonicalKey = asset.getId();
         if (canonicalKey == null || canonicalKey.isEmpty()) {
            throw new IllegalStateException(surface + " effective map contains an asset without a key");
         }

         if (!entry.getKey().equalsIgnoreCase(canonicalKey)) {
            throw new IllegalStateException(
               surface + " effective map key '" + entry.getKey() + "' does not match asset key '" + canonicalKey + "'"
            );
         }

         String previous = canonicalKeys.putIfAbsent(canonicalKey, canonicalKey);
         if (previous != null) {
            throw new IllegalStateException(surface + " effective map has case-colliding keys '" + previous + "' and '" + canonicalKey + "'");
         }

         // The UTF-8 bytes are encoded once per key, so the sort below does not re-encode on each
         // comparison.
         values.add(new KeyedAsset<>(canonicalKey, canonicalKey.getBytes(StandardCharsets.UTF_8), asset));
         // An entry counts as a root asset only when the source map has a path for it; entries
         // without one are still copied.
         if (source.getPath(entry.getKey()) != null) {
            rootAssets++;
         }
      }

      // Order by the unsigned UTF-8 bytes of each key so the copy is deterministic
      values.sort((left, right) -> Arrays.compareUnsigned(left.encodedKey(), right.encodedKey()));
      // Unsigned comparison puts uppercase before lowercase ASCII, e.g. "Zone" (0x5A) before
      // "apple" (0x61). Multi-byte characters such as "é" (leading byte 0xC3) sort after all
      // ASCII, and LinkedHashMap keeps that order.
      LinkedHashMap<String, T> copy = new LinkedHashMap<>(values.size());

      for (KeyedAsset<T> value : values) {
         copy.put(value.key(), value.asset());
      }

      // The root count is returned with the copy, so capture can fill RootAssetCounts without
      // another pass.
      return new CapturedMap<>(Collections.unmodifiableMap(copy), rootAssets);
   }

   /**
    * Builds a parent-key-to-list index in CANONICAL_KEY_ORDER. Each list is copied with
    * List.copyOf, which rejects null elements, and the first WorldGenCompositionException from a
    * lookup aborts the whole index.
    */
   @Nonnull
   private static <T> Map<String, List<T>> listIndex(@Nonnull Set<String> parentKeys, @Nonnull WorldGenMembershipSnapshot.CompositionListFunction<T> values)
      throws WorldGenCompositionException {
      LinkedHashMap<String, List<T>> result = new LinkedHashMap<>();

      for (String parentKey : sortedKeys(parentKeys)) {
         result.put(parentKey, List.copyOf(values.apply(parentKey)));
      }

      return Collections.unmodifiableMap(result);
   }

   /**
    * Returns an unmodifiable list; the input set is left unchanged.
    */
   @Nonnull
   private static List<String> sortedKeys(@Nonnull Set<String> keys) {
      return keys.stream().sorted(CANONICAL_KEY_ORDER).toList();
   }

   /**
    * Per-kind asset counts, membership counts and a total of retained assets, as computed by
    * statistics.
    */
   public record Statistics(
      int worlds,
      int zones,
      int biomes,
      int caveConfigs,
      int caveTypes,
      int caveNodes,
      int noises,
      int blockMasks,
      int prefabPatterns,
      int climateMasks,
      int covers,
      int uniquePrefabs,
      int layers,
      int coverMemberships,
      int prefabMemberships,
      int uniquePrefabMemberships,
      int layerMemberships,
      int zoneMemberships,
      int activeZoneMemberships,
      int colorClaims,
      int uniqueRules,
      int biomeMemberships,
      int caveTypeMemberships,
      int retainedAssetReferences
   ) {
      /**
       * Sums the twelve root counts; caveConfigs is not included.
       */
      public int rootAssetReferences() {
         return this.worlds
            + this.zones
            + this.biomes
            + this.caveTypes
            + this.caveNodes
            + this.noises
            + this.blockMasks
            + this.prefabPatterns
            + this.climateMasks
            + this.covers
            + this.uniquePrefabs
            + this.layers;
      }

      /**
       * Counts all captured assets, with or without a source path, so it is never below
       * rootAssetReferences.
       */
      public int assetReferences() {
         return this.retainedAssetReferences;
      }

      /**
       * Adds the nine membership totals; activeZoneMemberships is left out because it counts a
       * subset of zoneMemberships. Example: 2 zone memberships, 6 colour claims and 4 biome
       * occurrences with the rest zero give 12.
       */
      public int membershipRecords() {
         return this.zoneMemberships
            + this.colorClaims
            + this.uniqueRules
            + this.biomeMemberships
            + this.caveTypeMemberships
            + this.coverMemberships
            + this.prefabMemberships
            + this.uniquePrefabMemberships
            + this.layerMemberships;
      }
   }

   /**
    * Lets method references that throw WorldGenCompositionException be passed to listIndex, which
    * java.util.function.Function does not allow.
    */
   @FunctionalInterface
   private interface CompositionListFunction<T> {
      List<T> apply(String parentKey) throws WorldGenCompositionException;
   }

   /**
    * A copied map paired with how many of its entries had a source path.
    */
   private record CapturedMap<T>(Map<String, T> assets, int rootAssets) {
   }

   /**
    * Canonical key, its cached UTF-8 bytes for sorting, and the asset.
    */
   private record KeyedAsset<T>(String key, byte[] encodedKey, T asset) {
   }

   /**
    * Root counts per loaded kind, in the order capture passes them; there is no cave-config entry.
    */
   private record RootAssetCounts(
      int worlds,
      int zones,
      int biomes,
      int caveTypes,
      int caveNodes,
      int noises,
      int blockMasks,
      int prefabPatterns,
      int climateMasks,
      int covers,
      int uniquePrefabs,
      int layers
   ) {
   }
}
