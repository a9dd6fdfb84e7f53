/*
 * Holds a world-generation world asset and turns it into a ChunkGenerator. The asset is decoded
 * from JSON or BSON with parent inheritance. It has image-mask extents and offsets, an optional
 * coordinate randomizer, weighted masks and a zone pattern. A build first keeps the usable zone
 * memberships and picks one mask by seed. It then gives each zone an index and each biome
 * occurrence a world-wide ID, and builds the zones through a per-zone context. Last, it maps mask
 * colors to the built zones and refuses any emitted color that no zone claims. The custom codec
 * records retired keys while decoding, and the build rejects them later.
 */
package com.hypixel.hytale.builtin.worldgen.assets.world;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveConfig;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveNodeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.climate.ClimateMaskAsset;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.CoordinateRandomizerValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PointGeneratorValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.ZoneAsset;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.MaskProvider;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateColor;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateMaskProvider;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateType;
import com.hypixel.hytale.builtin.worldgen.climate.UniqueClimateGenerator;
import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneColorMapping;
import com.hypixel.hytale.builtin.worldgen.zone.ZonePatternProvider;
import com.hypixel.hytale.builtin.worldgen.zoom.FuzzyZoom;
import com.hypixel.hytale.builtin.worldgen.zoom.PixelProvider;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.FastRandom;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.procedurallib.random.CoordinateRandomizer;
import com.hypixel.hytale.procedurallib.random.ICoordinateRandomizer;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public final class WorldGenWorldAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, WorldGenWorldAsset>> {
   /**
    * Polymorphic mask decoder that picks the MaskValue subclass from the "Type" key; the variants
    * are registered in the static block below.
    */
   public static final CodecMapCodec<WorldGenWorldAsset.MaskValue> MASK_CODEC = new CodecMapCodec<>("Type");
   /**
    * Decodes the "Masks" array, where each element pairs a weight with one polymorphic mask.
    */
   private static final Codec<WorldGenWorldAsset.WeightedMaskValue[]> MASK_ARRAY_CODEC = new ArrayCodec<>(WorldGenWorldAsset.WeightedMaskValue.CODEC, WorldGenWorldAsset.WeightedMaskValue[]::new);
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Map behind this asset type's store, keyed by asset ID.
    */
   public static final DefaultAssetMap<String, WorldGenWorldAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * WorldCodecBuilder.build() returns a WorldCodec, so this codec also records the retired keys;
    * each appendInherited copies the parent's value when a child asset omits the key.
    */
   public static final AssetBuilderCodec<String, WorldGenWorldAsset> CODEC = new WorldGenWorldAsset.WorldCodecBuilder()
      .appendInherited(
         new KeyedCodec<>("Width", Codec.INTEGER, true),
         (asset, value) -> asset.width = value,
         asset -> asset.width,
         (asset, parent) -> asset.width = parent.width
      )
      .documentation("The horizontal X extent used to scale image masks, in blocks.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Height", Codec.INTEGER, true),
         (asset, value) -> asset.height = value,
         asset -> asset.height,
         (asset, parent) -> asset.height = parent.height
      )
      .documentation("The horizontal Z extent used to scale image masks, in blocks.")
      .add()
      .appendInherited(
         new KeyedCodec<>("OffsetX", Codec.INTEGER), (asset, value) -> asset.offsetX = value, asset -> asset.offsetX, (asset, parent) -> asset.offsetX = parent.offsetX
      )
      .documentation("The world X offset applied to image masks, in blocks. The default is zero.")
      .add()
      .appendInherited(
         new KeyedCodec<>("OffsetY", Codec.INTEGER), (asset, value) -> asset.offsetY = value, asset -> asset.offsetY, (asset, parent) -> asset.offsetY = parent.offsetY
      )
      .documentation("The world Z offset applied to image masks, in blocks. The default is zero.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Randomizer", CoordinateRandomizerValue.CODEC),
         (asset, value) -> asset.randomizer = value,
         asset -> asset.randomizer,
         (asset, parent) -> asset.randomizer = parent.randomizer
      )
      .documentation("The optional coordinate displacement applied before mask sampling.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Masks", MASK_ARRAY_CODEC, true),
         (asset, value) -> asset.masks = value,
         asset -> asset.masks,
         (asset, parent) -> asset.masks = parent.masks
      )
      .documentation(
         "The weighted masks used to assign zone colors. Exactly one mask is selected from this map using the world seed."
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("ZonePattern", PointGeneratorValue.CODEC, true),
         (asset, value) -> asset.zonePattern = value,
         asset -> asset.zonePattern,
         (asset, parent) -> asset.zonePattern = parent.zonePattern
      )
      .documentation("The point generator used to distribute zones within each mask color.")
      .add()
      .build();
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;
   /**
    * Name of the first retired key seen by the codec, or null; it is only read by
    * validateRetiredFields, so a retired key fails the build rather than the decode.
    */
   @Nullable
   private String retiredField;
   private int width;
   private int height;
   private int offsetX;
   private int offsetY;
   @Nullable
   private CoordinateRandomizerValue randomizer;
   /**
    * Starts empty so that a world that never decodes Masks fails in selectMask with a diagnostic,
    * not with a null dereference.
    */
   private WorldGenWorldAsset.WeightedMaskValue[] masks = new WorldGenWorldAsset.WeightedMaskValue[0];
   @Nullable
   private PointGeneratorValue zonePattern;

   static {
      // These registrations run during class initialization, so both mask types can be looked up
      // by their Type name before any world asset is decoded.
      MASK_CODEC.register("Image", WorldGenWorldAsset.ImageMaskValue.class, WorldGenWorldAsset.ImageMaskValue.CODEC);
      MASK_CODEC.register("ClimateMask", WorldGenWorldAsset.ClimateMaskValue.class, WorldGenWorldAsset.ClimateMaskValue.CODEC);
   }

   @Nonnull
   public static AssetStore<String, WorldGenWorldAsset, DefaultAssetMap<String, WorldGenWorldAsset>> getAssetStore() {
      return AssetRegistry.getAssetStore(WorldGenWorldAsset.class);
   }

   /**
    * A missing ID reads as an empty string, so world-keyed membership lookups and error messages
    * get a non-null key.
    */
   @Nonnull
   @Override
   public String getId() {
      return this.id == null ? "" : this.id;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public int getOffsetX() {
      return this.offsetX;
   }

   public int getOffsetY() {
      return this.offsetY;
   }

   /**
    * Call order matters: zone indices and biome IDs must exist before any zone is built, and every
    * zone must be built before the color mapping and the unique candidates can refer to them.
    */
   @Nonnull
   public ChunkGenerator build(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenWorldAsset.BuildContext context, @Nonnull WorldGenMembershipView memberships
   ) throws WorldGenCompositionException {
      try {
         // Dormant memberships are dropped, and unpinned memberships whose caves reach an
         // anonymous node are dropped too; if nothing remains, there is nothing to place, so the
         // build stops here.
         List<WorldGenMembershipView.ZoneWorldMembership> activeZones = this.activeZoneMemberships(context, memberships);
         if (activeZones.isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("World", "World asset has no active zone memberships");
         } else {
            // The mask is chosen and built before the retired-field check, so an error while
            // building the mask is reported ahead of a retired-key error.
            MaskProvider maskProvider = this.selectMask(seed).build(seed, this, context);
            this.validateRetiredFields();
            // Allocates the biome IDs and the SeedName index for all active zones at once, because
            // one zone's biome rules may refer to another zone's biomes.
            WorldGenWorldAsset.IdContext ids = this.collectIds(context, activeZones, memberships);
            // One name context is shared by every zone in this build, so uniqueness of cave names
            // holds across the whole world and not just within each zone.
            CaveConfig.UniqueNameContext nameContext = new CaveConfig.UniqueNameContext();
            // All zones derive from the same ".Zones" seed; each zone then refines it with its own
            // data inside ZoneAsset.build.
            SeedString<?> zonesSeed = seed.append(".Zones");
            Zone[] builtZones = new Zone[activeZones.size()];
            LinkedHashMap<String, Zone> zonesByName = new LinkedHashMap<>();
            LinkedHashMap<String, Zone> zonesByKey = new LinkedHashMap<>();

            // The zone index i is the zoneId given to each zone, so builtZones[i] and
            // activeZones.get(i) always describe the same zone.
            for (int i = 0; i < activeZones.size(); i++) {
               WorldGenMembershipView.ZoneWorldMembership membership = activeZones.get(i);
               String key = membership.zoneKey();
               ZoneAsset asset = requiredZone(context, key);
               Zone built = asset.build(zonesSeed, this.zoneContext(context, ids, nameContext, memberships, key, i), memberships);
               // zonesByName is keyed by SeedName, which the climate path uses to look up unique
               // zones; zonesByKey is keyed by asset key, which the color claims and unique rules
               // use.
               if (zonesByName.put(asset.getSeedName(), built) != null) {
                  throw WorldGenAssetDiagnostics.invalid("Zones.SeedName", "Duplicate zone SeedName: " + asset.getSeedName());
               }

               zonesByKey.put(key, built);
               builtZones[i] = built;
            }

            // Only claims for zones that were actually built enter the mapping; claims for dormant
            // or skipped zones are dropped there.
            ZoneColorMapping mapping = buildMapping(memberships.colorClaims(this.getId()), zonesByKey);
            Zone.UniqueCandidate[] uniqueCandidates;
            // Climate masks name their unique zones themselves, by SeedName, so each named zone
            // must be among the built zones before candidates are made.
            if (maskProvider instanceof ClimateMaskProvider climateMask) {
               for (UniqueClimateGenerator.Entry entry : climateMask.getUniqueZoneEntries()) {
                  if (!zonesByName.containsKey(entry.zone())) {
                     throw new WorldGenCompositionException("Could not find zone: " + entry.zone());
                  }
               }

               uniqueCandidates = climateMask.getUniqueZoneCandidates(zonesByName);
            } else {
               // Image masks are checked against the mapping before the unique zones are placed,
               // so an unclaimed color fails the build before candidate generation runs.
               ensureMaskIntegrity(this.getId(), maskProvider, mapping);
               ArrayList<Zone.UniqueEntry> entries = new ArrayList<>();

               // Unique rules for zones that are not active in this world are skipped silently,
               // because zonesByKey holds only built zones.
               for (WorldGenMembershipView.ZoneUniqueRule rule : memberships.uniqueRules(this.getId())) {
                  Zone builtZone = zonesByKey.get(rule.zoneKey());
                  if (builtZone != null) {
                     entries.add(
                        new Zone.UniqueEntry(
                           builtZone,
                           rule.rgb(),
                           rule.parentRgbs().stream().mapToInt(Integer::intValue).toArray(),
                           rule.radius(),
                           rule.padding()
                        )
                     );
                  }
               }

               uniqueCandidates = maskProvider.generateUniqueZoneCandidates(entries.toArray(Zone.UniqueEntry[]::new), 100);
            }

            // Climate masks are checked only after their unique candidates exist, which keeps the
            // unique-zone lookup errors ahead of the color errors.
            if (maskProvider instanceof ClimateMaskProvider) {
               ensureMaskIntegrity(this.getId(), maskProvider, mapping);
            }

            // The zone point generator gets its own seed suffix, so its layout is independent of
            // the mask and zone seeds.
            IPointGenerator pointGenerator = required(this.zonePattern, "ZonePattern")
               .build(seed.append(".ZonePatternGenerator"), context);
            ZonePatternProvider provider = new ZonePatternProvider(pointGenerator, builtZones, uniqueCandidates, maskProvider, mapping);
            return new ChunkGenerator(provider);
         }
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Adds this asset's type and ID to the diagnostic; the ID may be null here when the codec
         // never set it.
         throw exception.forAsset("WorldGenWorldAsset", this.id);
      }
   }

   /**
    * Returns an immutable list in membership order; this order fixes the zone indices and the
    * order of the biome ID passes in collectIds.
    */
   @Nonnull
   private List<WorldGenMembershipView.ZoneWorldMembership> activeZoneMemberships(@Nonnull WorldGenWorldAsset.BuildContext context, @Nonnull WorldGenMembershipView memberships) throws WorldGenCompositionException {
      ArrayList<WorldGenMembershipView.ZoneWorldMembership> active = new ArrayList<>();

      for (WorldGenMembershipView.ZoneWorldMembership membership : memberships.zones(this.getId())) {
         // Dormant memberships are skipped before the zone is resolved, so a dormant membership
         // may point at a missing zone without failing the build.
         if (!membership.dormant()) {
            ZoneAsset zone = requiredZone(context, membership.zoneKey());
            // Pinned memberships skip the anonymous-cave check and stay active even when their
            // caves reach an anonymous node.
            if (!membership.pinned()) {
               String caveConfigKey = zone.getCaveConfig();
               // A zone with no cave config, or one whose config does not resolve, skips the check
               // and is kept.
               CaveConfig caveConfig = caveConfigKey == null ? null : context.resolveCaveConfig(caveConfigKey);
               String anonymous = caveConfig == null ? null : caveConfig.findAnonymousNode(memberships, context::resolveNode);
               if (anonymous != null) {
                  LOGGER.at(Level.WARNING)
                     .log(
                        "WG-ZONE-NATIVE-ANONYMOUS: Zone '%s' membership in world '%s' reaches anonymous CaveNode '%s'. "
                           + "Membership is skipped. Copy the cave closure with explicit SeedName values.",
                        membership.zoneKey(),
                        this.getId(),
                        anonymous
                     );
                  continue;
               }
            }

            active.add(membership);
         }
      }

      return List.copyOf(active);
   }

   /**
    * The pick is deterministic: a FastRandom seeded with the seed's hash draws from the weighted
    * map, so the same seed always selects the same mask.
    */
   @Nonnull
   private WorldGenWorldAsset.MaskValue selectMask(@Nonnull SeedString<? extends SeedResource> seed) {
      if (this.masks.length == 0) {
         throw WorldGenAssetDiagnostics.invalid("Masks", "World asset has no Masks values");
      } else {
         WeightedMap.Builder<WorldGenWorldAsset.MaskValue> builder = WeightedMap.builder(new WorldGenWorldAsset.MaskValue[0]);

         for (WorldGenWorldAsset.WeightedMaskValue mask : this.masks) {
            // Every entry needs a Mask; the weight defaults to 1.0, so two entries with default
            // weights each have an even chance.
            builder.put(required(mask.mask, "Masks.Mask"), mask.weight);
         }

         return builder.build().get(new FastRandom(seed.hashCode()));
      }
   }

   /**
    * Fails when the codec saw ContentConfig or PrefabStore, naming the key and the world ID.
    */
   void validateRetiredFields() throws WorldGenCompositionException {
      if (this.retiredField != null) {
         throw new WorldGenCompositionException(
            "WG-WORLD-FIELD-RETIRED: WorldGenWorldAsset '"
               + this.getId()
               + "' field '"
               + this.retiredField
               + "' is retired. Remove ContentConfig and PrefabStore. Prefabs use the asset store; masks use explicit resource paths."
         );
      }
   }

   /**
    * Builds three lookups: zone SeedName to zone key, biome occurrence to world biome ID, and zone
    * key to its biome collection. Biome IDs count up from 0 over three passes. Pass one takes
    * pinned occurrences of pinned zones, pass two takes unpinned occurrences of pinned zones, and
    * pass three takes each unpinned zone whole. Tile comes before custom within each zone.
    */
   @Nonnull
   private WorldGenWorldAsset.IdContext collectIds(
      @Nonnull WorldGenWorldAsset.BuildContext context, @Nonnull List<WorldGenMembershipView.ZoneWorldMembership> zones, @Nonnull WorldGenMembershipView memberships
   ) throws WorldGenCompositionException {
      LinkedHashMap<String, String> zoneKeysByName = new LinkedHashMap<>();
      LinkedHashMap<WorldGenMembershipView.BiomeOccurrenceKey, Integer> biomeIds = new LinkedHashMap<>();
      LinkedHashMap<String, WorldGenMembershipView.BiomeCollection> biomesByZone = new LinkedHashMap<>();

      for (WorldGenMembershipView.ZoneWorldMembership membership : zones) {
         ZoneAsset zone = requiredZone(context, membership.zoneKey());
         // A repeated SeedName would make zone-qualified biome rules ambiguous, so it is rejected
         // here, before any zone is built.
         if (zoneKeysByName.put(zone.getSeedName(), membership.zoneKey()) != null) {
            throw WorldGenAssetDiagnostics.invalid("Zones.SeedName", "Duplicate zone SeedName: " + zone.getSeedName());
         }

         biomesByZone.put(membership.zoneKey(), memberships.biomes(membership.zoneKey()));
      }

      // Example: pinned zone A has tile [a1 pinned, a2 unpinned] and custom [a3 pinned]; unpinned
      // zone B has tile [b1]. Pass one gives a1=0 and a3=1, pass two gives a2=2, and pass three
      // gives b1=3. The IDs from the pinned passes never depend on which unpinned zones are
      // active.
      int biomeId = 0;

      for (WorldGenMembershipView.ZoneWorldMembership zone : zones) {
         if (zone.pinned()) {
            WorldGenMembershipView.BiomeCollection biomes = biomesByZone.get(zone.zoneKey());
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.tile(), true, biomeId);
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.custom(), true, biomeId);
         }
      }

      for (WorldGenMembershipView.ZoneWorldMembership zone : zones) {
         if (zone.pinned()) {
            WorldGenMembershipView.BiomeCollection biomes = biomesByZone.get(zone.zoneKey());
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.tile(), false, biomeId);
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.custom(), false, biomeId);
         }
      }

      for (WorldGenMembershipView.ZoneWorldMembership zone : zones) {
         if (!zone.pinned()) {
            WorldGenMembershipView.BiomeCollection biomes = biomesByZone.get(zone.zoneKey());
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.tile(), true, biomeId);
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.tile(), false, biomeId);
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.custom(), true, biomeId);
            biomeId = allocate(biomeIds, zone.zoneKey(), biomes.custom(), false, biomeId);
         }
      }

      return new WorldGenWorldAsset.IdContext(zoneKeysByName, biomeIds, biomesByZone);
   }

   /**
    * Gives consecutive IDs from nextId to the occurrences whose pinned flag matches, and returns
    * the next free ID. The ID is only used up when the flag matches, so skipped occurrences leave
    * no gaps.
    */
   private static int allocate(
      @Nonnull Map<WorldGenMembershipView.BiomeOccurrenceKey, Integer> biomeIds,
      @Nonnull String zoneKey,
      @Nonnull Iterable<WorldGenMembershipView.BiomeOccurrence> biomes,
      boolean pinned,
      int nextId
   ) {
      int value = nextId;

      for (WorldGenMembershipView.BiomeOccurrence biome : biomes) {
         // put returns the earlier ID when the same occurrence key was already allocated, whether
         // in this pass or an earlier one; that duplicate is reported with the zone and biome
         // keys.
         if (biome.pinned() == pinned && biomeIds.put(biome.key(), value++) != null) {
            throw WorldGenAssetDiagnostics.invalid("Biomes", "Duplicate biome occurrence: " + zoneKey + "/" + biome.biomeKey());
         }
      }

      return value;
   }

   /**
    * Adapts the world context for one zone. Resolvers delegate to the world context unchanged,
    * while zoneId, zoneKey, biomeId and resolveBiomeRule are fixed to this zone and this build's
    * ID tables.
    */
   @Nonnull
   private ZoneAsset.BuildContext zoneContext(
      @Nonnull WorldGenWorldAsset.BuildContext context,
      @Nonnull WorldGenWorldAsset.IdContext ids,
      @Nonnull CaveConfig.UniqueNameContext names,
      @Nonnull WorldGenMembershipView memberships,
      @Nonnull String zoneKey,
      int zoneId
   ) {
      return new ZoneAsset.BuildContext() {
         @Override
         public int zoneId() {
            return zoneId;
         }

         @Override
         public int biomeId(@Nonnull String biomeKey) {
            // Biome IDs are looked up by (zone key, biome key), so a zone can only use IDs of
            // biome occurrences listed for itself.
            Integer value = ids.biomeIds.get(new WorldGenMembershipView.BiomeOccurrenceKey(zoneKey, biomeKey));
            if (value == null) {
               throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome key does not belong to the world: " + biomeKey);
            } else {
               return value;
            }
         }

         @Nullable
         @Override
         public WorldGenBiomeAsset resolveBiome(@Nonnull String key) {
            return context.resolveBiome(key);
         }

         @Nullable
         @Override
         public CaveConfig resolveCaveConfig(@Nonnull String key) {
            return context.resolveCaveConfig(key);
         }

         @Nullable
         @Override
         public CaveNodeAsset resolveNode(@Nonnull String key) {
            return context.resolveNode(key);
         }

         @Nullable
         @Override
         public BlockMask resolveBlockMask(@Nonnull String key) {
            return context.resolveBlockMask(key);
         }

         @Nullable
         @Override
         public NoiseAsset resolveNoise(@Nonnull String key) {
            return context.resolveNoise(key);
         }

         @Nullable
         @Override
         public PrefabPatternAsset resolvePrefabPattern(@Nonnull String key) {
            return context.resolvePrefabPattern(key);
         }

         @Nonnull
         @Override
         public WorldGenPrefabSupplier[] resolvePrefabs(@Nonnull String key) {
            return context.resolvePrefabs(key);
         }

         @Nonnull
         @Override
         public int[] resolveBiomeRule(@Nonnull String ownerZoneKey, @Nonnull String rule) {
            return WorldGenWorldAsset.this.resolveBiomeRule(ids, ownerZoneKey, rule);
         }

         @Nonnull
         @Override
         public String zoneKey() {
            return zoneKey;
         }

         @Nullable
         @Override
         public PrefabCategory resolveCategory(@Nonnull String key) throws WorldGenCompositionException {
            return context.resolveCategory(key);
         }

         @Nonnull
         @Override
         public CaveConfig.UniqueNameContext uniqueNames() {
            // Returns the same instance for every zone of the build, which is what makes cave
            // names unique world-wide.
            return names;
         }
      };
   }

   // Rule form: [ZoneSeedName.]BiomeSeedName[#Tile|#Custom]; an empty biome name matches all biomes.
   @Nonnull
   private int[] resolveBiomeRule(@Nonnull WorldGenWorldAsset.IdContext ids, @Nonnull String ownerZoneKey, @Nonnull String rule) {
      // zoneMarker and typeMarker are the first positions of the zone and type separators from the
      // form above, or -1 when absent; the zone prefix counts only when zoneMarker is above 0.
      int zoneMarker = rule.indexOf(46);
      int typeMarker = rule.indexOf(35);
      String targetZoneKey = ownerZoneKey;
      if (zoneMarker > 0) {
         targetZoneKey = ids.zoneKeysByName.get(rule.substring(0, zoneMarker));
         if (targetZoneKey == null) {
            throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome rule references an unknown zone: " + rule);
         }
      }

      WorldGenMembershipView.BiomeCollection zoneBiomes = ids.biomesByZone.get(targetZoneKey);
      if (zoneBiomes == null) {
         // A SeedName found in zoneKeysByName always has an entry here, so this branch is reached
         // when the owner zone itself is not an active zone of this world.
         throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome rule references an inactive zone: " + rule);
      } else {
         // Example: "Forest#Tile" has zoneMarker -1 and typeMarker 6, so the name runs from 0 to
         // 6, giving "Forest" with type "Tile". "#Custom" has a name from 0 to 0, which becomes
         // "*", so it matches every custom biome of the owner zone.
         int nameStart = zoneMarker + 1;
         int nameEnd = typeMarker > zoneMarker ? typeMarker : rule.length();
         String biomeName = nameStart == nameEnd ? "*" : rule.substring(nameStart, nameEnd);
         String type = typeMarker < 0 ? null : rule.substring(typeMarker + 1);
         ArrayList<Integer> values = new ArrayList<>();
         if (type == null || type.equals("Tile")) {
            collectBiomeIds(ids, zoneBiomes.tile(), biomeName, values);
         }

         if (type == null || type.equals("Custom")) {
            collectBiomeIds(ids, zoneBiomes.custom(), biomeName, values);
         }

         // An unknown type matches neither branch above and collects nothing, and is then
         // rejected; the IDs come back tile first, then custom, each in collection order.
         if (type != null && !type.equals("Tile") && !type.equals("Custom")) {
            throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome rule has an invalid type: " + rule);
         } else {
            return values.stream().mapToInt(Integer::intValue).toArray();
         }
      }
   }

   /**
    * Appends the world ID of each occurrence whose biome SeedName equals name, or of every
    * occurrence when name is "*".
    */
   private static void collectBiomeIds(
      @Nonnull WorldGenWorldAsset.IdContext ids, @Nonnull Iterable<WorldGenMembershipView.BiomeOccurrence> biomes, @Nonnull String name, @Nonnull ArrayList<Integer> values
   ) {
      for (WorldGenMembershipView.BiomeOccurrence biome : biomes) {
         if (name.equals("*") || name.equals(biome.biome().getSeedName())) {
            Integer id = ids.biomeIds.get(biome.key());
            // Every occurrence of an active zone gets an ID in collectIds, so this trips only for
            // a collection that was not part of that allocation.
            if (id == null) {
               throw WorldGenAssetDiagnostics.invalid("Biome", "Biome occurrence has no world ID: " + biome.zoneKey() + "/" + biome.biomeKey());
            }

            values.add(id);
         }
      }
   }

   /**
    * Groups the claims by color in order of first appearance, keeping claim order within each
    * color. Example: claims (#ff0000, A), (#00ff00, B) and (#ff0000, C) give red → [A, C] and
    * green → [B].
    */
   @Nonnull
   private static ZoneColorMapping buildMapping(@Nonnull List<WorldGenMembershipView.ZoneColorClaim> claims, @Nonnull Map<String, Zone> zonesByKey) {
      ZoneColorMapping mapping = new ZoneColorMapping();
      LinkedHashMap<Integer, List<WorldGenMembershipView.ZoneColorClaim>> claimsByColor = new LinkedHashMap<>();

      for (WorldGenMembershipView.ZoneColorClaim claim : claims) {
         if (zonesByKey.containsKey(claim.zoneKey())) {
            claimsByColor.computeIfAbsent(claim.rgb(), ignored -> new ArrayList<>()).add(claim);
         }
      }

      for (Map.Entry<Integer, List<WorldGenMembershipView.ZoneColorClaim>> entry : claimsByColor.entrySet()) {
         Zone[] values = new Zone[entry.getValue().size()];

         for (int i = 0; i < values.length; i++) {
            String key = entry.getValue().get(i).zoneKey();
            values[i] = zonesByKey.get(key);
         }

         mapping.add(entry.getKey().intValue(), values);
      }

      return mapping;
   }

   /**
    * Requires a claim for every color the mask can emit. A climate parent with no children
    * contributes its own colors and island colors, but once it has children only the children's
    * colors are checked.
    */
   private static void ensureMaskIntegrity(@Nonnull String worldKey, @Nonnull MaskProvider maskProvider, @Nonnull ZoneColorMapping mapping) throws WorldGenCompositionException {
      if (maskProvider instanceof ClimateMaskProvider climateMask) {
         for (ClimateType parent : climateMask.getGraph().getParents()) {
            if (parent.children.length == 0) {
               validateMapping(worldKey, parent.color, mapping);
               validateMapping(worldKey, parent.island, mapping);
            } else {
               for (ClimateType child : parent.children) {
                  validateMapping(worldKey, child.color, mapping);
                  validateMapping(worldKey, child.island, mapping);
               }
            }
         }
      } else {
         // Image masks expose their colors through the exact zoom's distance provider; each of
         // those colors must have a zone.
         for (int rgb : maskProvider.getFuzzyZoom().getExactZoom().getDistanceProvider().getColors()) {
            requireClaim(worldKey, rgb, mapping);
         }
      }
   }

   /**
    * Each climate color set has four variants: land, shore, ocean and shallow ocean. All four must
    * be claimed.
    */
   private static void validateMapping(@Nonnull String worldKey, @Nonnull ClimateColor color, @Nonnull ZoneColorMapping mapping) throws WorldGenCompositionException {
      requireClaim(worldKey, color.land, mapping);
      requireClaim(worldKey, color.shore, mapping);
      requireClaim(worldKey, color.ocean, mapping);
      requireClaim(worldKey, color.shallowOcean, mapping);
   }

   private static void requireClaim(@Nonnull String worldKey, int rgb, @Nonnull ZoneColorMapping mapping) throws WorldGenCompositionException {
      if (mapping.get(rgb) == null) {
         // The color is shown as six hex digits, for example 255 becomes #0000ff; Locale.ROOT
         // keeps the text the same on every system locale.
         String message = String.format(
            Locale.ROOT,
            "WG-COLOR-UNCLAIMED: World '%s' selected mask emits color '#%06x' but no active zone claims it. "
               + "Generator build is refused to preserve legacy behavior.",
            worldKey,
            rgb
         );
         throw new WorldGenCompositionException(message);
      }
   }

   @Nonnull
   private static ZoneAsset requiredZone(@Nonnull WorldGenWorldAsset.BuildContext context, @Nonnull String key) {
      ZoneAsset asset = context.resolveZone(key);
      if (asset == null) {
         throw WorldGenAssetDiagnostics.invalid("Zone", "Zone asset does not exist: " + key);
      } else {
         return asset;
      }
   }

   @Nonnull
   private static <T> T required(@Nullable T value, @Nonnull String field) {
      if (value == null) {
         throw WorldGenAssetDiagnostics.invalid(field, "World asset has no " + field + " value");
      } else {
         return value;
      }
   }

   /**
    * Lookup tables built once by collectIds and read by every zone context during the same build.
    */
   private record IdContext(
      Map<String, String> zoneKeysByName,
      Map<WorldGenMembershipView.BiomeOccurrenceKey, Integer> biomeIds,
      Map<String, WorldGenMembershipView.BiomeCollection> biomesByZone
   ) {
   }

   public static final class ClimateMaskValue extends WorldGenWorldAsset.MaskValue {
      /**
       * Checks late in asset validation that the Asset key names an existing ClimateMask asset.
       */
      private static final AssetKeyValidator<String> VALIDATOR = new AssetKeyValidator<>(ClimateMaskAsset::getAssetStore);
      public static final BuilderCodec<WorldGenWorldAsset.ClimateMaskValue> CODEC = BuilderCodec.builder(
            WorldGenWorldAsset.ClimateMaskValue.class, WorldGenWorldAsset.ClimateMaskValue::new
         )
         .append(
            new KeyedCodec<>("Asset", Codec.STRING, true), (value, asset) -> value.asset = asset, value -> value.asset
         )
         .addValidatorLate(() -> VALIDATOR.late())
         .documentation("The ClimateMask asset key used to generate zone colors.")
         .add()
         .build();
      private String asset = "";

      @Nonnull
      @Override
      MaskProvider build(
         @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenWorldAsset world, @Nonnull WorldGenWorldAsset.BuildContext context
      ) throws WorldGenCompositionException {
         // The key is checked again at build time, because the build context may not resolve it
         // even when the store had it.
         ClimateMaskAsset value = context.resolveClimateMask(this.asset);
         if (value == null) {
            throw WorldGenAssetDiagnostics.invalid("ClimateMask", "ClimateMask asset does not exist: " + this.asset);
         } else {
            // The climate mask reads its noise through the world context's noise resolver.
            return value.build(seed, context::resolveNoise);
         }
      }
   }

   public static final class ImageMaskValue extends WorldGenWorldAsset.MaskValue {
      public static final BuilderCodec<WorldGenWorldAsset.ImageMaskValue> CODEC = BuilderCodec.builder(
            WorldGenWorldAsset.ImageMaskValue.class, WorldGenWorldAsset.ImageMaskValue::new
         )
         .append(new KeyedCodec<>("Resource", Codec.STRING, true), (value, resource) -> value.resource = resource, value -> value.resource)
         .documentation("The Server asset path of the image used as a zone mask.")
         .add()
         .build();
      /**
       * Resource path passed to the context's loadMaskImage; the field is required by the codec,
       * and its default is only seen before decoding.
       */
      private String resource = "";

      @Nonnull
      @Override
      MaskProvider build(
         @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenWorldAsset world, @Nonnull WorldGenWorldAsset.BuildContext context
      ) throws WorldGenCompositionException {
         // Image masks use the world's own Width, Height, offsets and Randomizer, which is why
         // build receives the world asset.
         BufferedImage image = context.loadMaskImage(this.resource);
         SeedString<?> maskSeed = seed.append(".MaskProvider");
         // With no Randomizer set, the empty randomizer is used; otherwise the randomizer is built
         // from the ".MaskProvider" seed.
         ICoordinateRandomizer builtRandomizer = (ICoordinateRandomizer)(world.randomizer == null ? CoordinateRandomizer.EMPTY_RANDOMIZER : world.randomizer.build(maskSeed, context));
         return new MaskProvider(
            new FuzzyZoom(
               builtRandomizer,
               new PixelProvider(image),
               (double)world.width / image.getWidth(),
               (double)world.height / image.getHeight(),
               world.offsetX,
               world.offsetY
            )
         );
      }
   }

   /**
    * One mask variant; build turns the decoded settings into a MaskProvider for the given seed,
    * world and context.
    */
   public abstract static class MaskValue {
      @Nonnull
      abstract MaskProvider build(
         @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenWorldAsset world, @Nonnull WorldGenWorldAsset.BuildContext context
      ) throws WorldGenCompositionException;
   }

   /**
    * Wraps the generic asset codec to catch the retired keys in both decode paths: BSON documents
    * and streamed JSON entries, each with and without a parent.
    */
   private static final class WorldCodec extends AssetBuilderCodec<String, WorldGenWorldAsset> {
      private WorldCodec(AssetBuilderCodec.Builder<String, WorldGenWorldAsset> builder) {
         super(builder);
      }

      @Override
      protected void decode0(@Nonnull BsonDocument document, WorldGenWorldAsset asset, ExtraInfo info) {
         recordRetired(document, asset);
         super.decode0(document, asset, info);
      }

      @Override
      protected void decodeAndInherit0(@Nonnull BsonDocument document, WorldGenWorldAsset asset, WorldGenWorldAsset parent, @Nonnull ExtraInfo info) {
         recordRetired(document, asset);
         super.decodeAndInherit0(document, asset, parent, info);
      }

      /**
       * When a BSON document has both keys, ContentConfig is the one recorded.
       */
      private static void recordRetired(BsonDocument document, WorldGenWorldAsset asset) {
         if (document.containsKey("ContentConfig")) {
            asset.retiredField = "ContentConfig";
         } else if (document.containsKey("PrefabStore")) {
            asset.retiredField = "PrefabStore";
         }
      }

      @Override
      protected void readEntry(@Nonnull RawJsonReader reader, WorldGenWorldAsset asset, @Nonnull ExtraInfo info) throws IOException {
         if (!readRetired(reader, asset)) {
            super.readEntry(reader, asset, info);
         }
      }

      @Override
      protected void readAndInheritEntry(@Nonnull RawJsonReader reader, WorldGenWorldAsset asset, WorldGenWorldAsset parent, @Nonnull ExtraInfo info) throws IOException {
         if (!readRetired(reader, asset)) {
            super.readAndInheritEntry(reader, asset, parent, info);
         }
      }

      /**
       * Peeks at the next entry key. A normal key is rewound with reset so the regular reader sees
       * it again. A retired key has its separator and value skipped, so the normal key handling
       * never sees it. When an object has both retired keys, the last one read is the one kept.
       */
      private static boolean readRetired(RawJsonReader reader, WorldGenWorldAsset asset) throws IOException {
         reader.mark();
         String key = reader.readString();
         if (!key.equals("ContentConfig") && !key.equals("PrefabStore")) {
            reader.reset();
            return false;
         } else {
            reader.unmark();
            asset.retiredField = key;
            reader.consumeWhiteSpace();
            reader.expect(':');
            reader.consumeWhiteSpace();
            reader.skipValue();
            return true;
         }
      }
   }

   /**
    * Lookup services a world build needs. Most resolvers return null for an unknown key, and
    * callers in this class turn that null into a diagnostic.
    */
   public static interface BuildContext extends PrefabPatternAsset.BuildContext {
      @Nullable
      ZoneAsset resolveZone(@Nonnull String key);

      @Nullable
      WorldGenBiomeAsset resolveBiome(@Nonnull String key);

      @Nullable
      CaveConfig resolveCaveConfig(@Nonnull String key);

      @Nullable
      CaveNodeAsset resolveNode(@Nonnull String key);

      @Nullable
      PrefabPatternAsset resolvePrefabPattern(@Nonnull String key);

      @Nullable
      ClimateMaskAsset resolveClimateMask(@Nonnull String key);

      @Nonnull
      WorldGenPrefabSupplier[] resolvePrefabs(@Nonnull String key);

      @Nullable
      @Override
      PrefabCategory resolveCategory(@Nonnull String key) throws WorldGenCompositionException;

      @Nonnull
      BufferedImage loadMaskImage(@Nonnull String resource);
   }

   /**
    * Registers the asset ID and the extra-info data as the key and data accessors for every
    * decoded world.
    */
   private static final class WorldCodecBuilder extends AssetBuilderCodec.Builder<String, WorldGenWorldAsset> {
      private WorldCodecBuilder() {
         super(
            WorldGenWorldAsset.class,
            WorldGenWorldAsset::new,
            Codec.STRING,
            (asset, value) -> asset.id = value,
            asset -> asset.id,
            (asset, value) -> asset.data = value,
            asset -> asset.data
         );
      }

      @Nonnull
      @Override
      public AssetBuilderCodec<String, WorldGenWorldAsset> build() {
         // Returning the subclass here is what gives CODEC its retired-key handling.
         return new WorldGenWorldAsset.WorldCodec(this);
      }
   }

   /**
    * One entry of the Masks array: a relative weight plus the mask it selects.
    */
   public static final class WeightedMaskValue {
      public static final BuilderCodec<WorldGenWorldAsset.WeightedMaskValue> CODEC = BuilderCodec.builder(
            WorldGenWorldAsset.WeightedMaskValue.class, WorldGenWorldAsset.WeightedMaskValue::new
         )
         .append(new KeyedCodec<>("Weight", Codec.DOUBLE), (value, weight) -> value.weight = weight, value -> value.weight)
         .documentation("The relative probability of selecting this mask. The default is 1.")
         .add()
         .append(
            new KeyedCodec<>("Mask", WorldGenWorldAsset.MASK_CODEC, true),
            (value, mask) -> value.mask = mask,
            value -> value.mask
         )
         .documentation("The image or climate mask used by this weighted entry.")
         .add()
         .build();
      /**
       * The default weight applies when Weight is omitted, so unweighted entries share the
       * selection evenly.
       */
      private double weight = 1.0;
      @Nullable
      private WorldGenWorldAsset.MaskValue mask;
   }
}
