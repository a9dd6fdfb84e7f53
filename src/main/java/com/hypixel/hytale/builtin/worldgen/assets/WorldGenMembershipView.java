/*
 * Defines a read-only query surface for world-generation membership. For a parent key such as a
 * zone, cave config, world, biome or placement parent, it returns the child occurrences assigned
 * to that parent, and it also reports which parent keys it knows. Static factories build the
 * concrete placement, biome, cave and zone views, and `combine` wraps several views into one. Only
 * `biomes` and `biomeParentKeys` lack defaults, so a view overrides just the queries it serves and
 * inherits empty results for the rest. The nested records carry results, and those holding lists
 * store unmodifiable copies made in their compact constructors.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.biome.LayerBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenLayerAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveTypeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.membership.PlacementMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabZoneMembership;
import com.hypixel.hytale.builtin.worldgen.assets.zone.WorldMembershipValue;
import com.hypixel.hytale.builtin.worldgen.assets.zone.ZoneAsset;
import com.hypixel.hytale.builtin.worldgen.util.LogUtil;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface WorldGenMembershipView {
   String BIOME_SURFACE = "Biome";
   String CAVE_TYPE_SURFACE = "CaveType.CaveConfigs";
   // Orders keys by their UTF-8 bytes compared as unsigned values
   Comparator<String> CANONICAL_KEY_ORDER = WorldGenMembershipView::compareUnsignedUtf8;

   /**
    * Abstract, like `biomeParentKeys`, so every implementation must answer it, even if only with
    * an empty collection.
    */
   @Nonnull
   BiomeCollection biomes(@Nonnull String zoneKey) throws WorldGenCompositionException;

   @Nonnull
   Set<String> biomeParentKeys();

   /**
    * Returns an empty list, so a view that holds no cave types answers as if no cave config had
    * any members.
    */
   @Nonnull
   default List<WorldGenMembershipView.CaveTypeOccurrence> caveTypes(@Nonnull String caveConfigKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default Set<String> caveTypeParentKeys() {
      return Set.of();
   }

   @Nonnull
   default List<WorldGenMembershipView.ZoneWorldMembership> zones(@Nonnull String worldKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default List<WorldGenMembershipView.ZoneColorClaim> colorClaims(@Nonnull String worldKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default List<WorldGenMembershipView.ZoneUniqueRule> uniqueRules(@Nonnull String worldKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default Set<String> zoneParentKeys() {
      return Set.of();
   }

   @Nonnull
   default List<WorldGenMembershipView.PlacementOccurrence<CoverBiomeMembership>> covers(@Nonnull String parentKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default Set<String> coversParentKeys() {
      return Set.of();
   }

   @Nonnull
   default List<WorldGenMembershipView.PlacementOccurrence<PrefabBiomeMembership>> prefabPatterns(@Nonnull String parentKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default Set<String> prefabPatternsParentKeys() {
      return Set.of();
   }

   @Nonnull
   default List<WorldGenMembershipView.PlacementOccurrence<UniquePrefabZoneMembership>> uniquePrefabs(@Nonnull String parentKey) throws WorldGenCompositionException {
      return List.of();
   }

   @Nonnull
   default Set<String> uniquePrefabsParentKeys() {
      return Set.of();
   }

   /**
    * Returns the shared EMPTY instance instead of allocating a new collection for every call.
    */
   @Nonnull
   default WorldGenMembershipView.LayerCollection layers(@Nonnull String biomeKey) throws WorldGenCompositionException {
      return WorldGenMembershipView.LayerCollection.EMPTY;
   }

   @Nonnull
   default Set<String> layersParentKeys() {
      return Set.of();
   }

   @Nonnull
   static WorldGenMembershipView createPlacementView(
      @Nonnull Map<String, CoverAsset> covers,
      @Nonnull Map<String, PrefabPatternAsset> patterns,
      @Nonnull Map<String, UniquePrefabAsset> uniquePrefabs,
      @Nonnull Map<String, WorldGenLayerAsset> layers,
      @Nonnull Collection<String> biomeKeys,
      @Nonnull Collection<String> zoneKeys
   ) {
      // The default warnings consumer passes each message as the argument of a `%s` pattern, so
      // any `%` characters in warning text are printed literally and not read as format
      // directives.
      return createPlacementView(covers, patterns, uniquePrefabs, layers, biomeKeys, zoneKeys, message -> LogUtil.getLogger().at(Level.WARNING).log("%s", message));
   }

   @Nonnull
   static WorldGenMembershipView createPlacementView(
      @Nonnull Map<String, CoverAsset> covers,
      @Nonnull Map<String, PrefabPatternAsset> patterns,
      @Nonnull Map<String, UniquePrefabAsset> uniquePrefabs,
      @Nonnull Map<String, WorldGenLayerAsset> layers,
      @Nonnull Collection<String> biomeKeys,
      @Nonnull Collection<String> zoneKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // The maps, key collections and consumer are handed to the view unchanged and in the same
      // order.
      return new WorldGenPlacementMembershipView(covers, patterns, uniquePrefabs, layers, biomeKeys, zoneKeys, warnings);
   }

   @Nonnull
   static WorldGenMembershipView createBiomeView(
      @Nonnull Map<String, ? extends WorldGenBiomeAsset> effectiveBiomes, @Nonnull Collection<String> canonicalZoneKeys
   ) {
      return createBiomeView(effectiveBiomes, canonicalZoneKeys, message -> LogUtil.getLogger().at(Level.WARNING).log("%s", message));
   }

   @Nonnull
   static WorldGenMembershipView createBiomeView(
      @Nonnull Map<String, ? extends WorldGenBiomeAsset> effectiveBiomes,
      @Nonnull Collection<String> canonicalZoneKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // All biome-view overloads end here, and the logger-based default is used only when no
      // consumer is given.
      return new BiomeMembershipView(effectiveBiomes, canonicalZoneKeys, warnings);
   }

   @Nonnull
   static WorldGenMembershipView createCaveView(
      @Nonnull Map<String, ? extends CaveTypeAsset> effectiveCaveTypes, @Nonnull Collection<String> canonicalCaveConfigKeys
   ) {
      return createCaveView(effectiveCaveTypes, canonicalCaveConfigKeys, message -> LogUtil.getLogger().at(Level.WARNING).log("%s", message));
   }

   @Nonnull
   static WorldGenMembershipView createCaveView(
      @Nonnull Map<String, ? extends CaveTypeAsset> effectiveCaveTypes,
      @Nonnull Collection<String> canonicalCaveConfigKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // Turns each map entry into a CaveTypeSource, keeping the map's iteration order, then
      // delegates to the collection-based overload.
      return createCaveView(
         effectiveCaveTypes.entrySet().stream().<WorldGenMembershipView.CaveTypeSource>map(entry -> new WorldGenMembershipView.CaveTypeSource(entry.getKey(), entry.getValue())).toList(),
         canonicalCaveConfigKeys,
         warnings
      );
   }

   @Nonnull
   static WorldGenMembershipView createCaveView(
      @Nonnull Collection<WorldGenMembershipView.CaveTypeSource> effectiveCaveTypes,
      @Nonnull Collection<String> canonicalCaveConfigKeys
   ) {
      return createCaveView(effectiveCaveTypes, canonicalCaveConfigKeys, message -> LogUtil.getLogger().at(Level.WARNING).log("%s", message));
   }

   @Nonnull
   static WorldGenMembershipView createCaveView(
      @Nonnull Collection<WorldGenMembershipView.CaveTypeSource> effectiveCaveTypes,
      @Nonnull Collection<String> canonicalCaveConfigKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // Every cave-view overload ends here, whether it started from a map or a collection of
      // sources.
      return new CaveMembershipView(effectiveCaveTypes, canonicalCaveConfigKeys, warnings);
   }

   @Nonnull
   static WorldGenMembershipView createZoneView(
      @Nonnull Map<String, ? extends ZoneAsset> effectiveZones, @Nonnull Collection<String> canonicalWorldKeys
   ) {
      return createZoneView(effectiveZones, canonicalWorldKeys, message -> LogUtil.getLogger().at(Level.WARNING).log("%s", message));
   }

   @Nonnull
   static WorldGenMembershipView createZoneView(
      @Nonnull Map<String, ? extends ZoneAsset> effectiveZones,
      @Nonnull Collection<String> canonicalWorldKeys,
      @Nonnull Consumer<String> warnings
   ) {
      return new WorldGenZoneMembershipView(effectiveZones, canonicalWorldKeys, warnings);
   }

   @Nonnull
   static WorldGenMembershipView combine(@Nonnull WorldGenMembershipView... views) {
      // `List.of` copies the varargs array, keeps the given view order and throws
      // NullPointerException if the array or any view is null.
      return new CombinedWorldGenMembershipView(List.of(views));
   }

   @Nonnull
   static List<WorldGenMembershipView.ZoneWorldMembership> resolveZoneMemberships(
      @Nonnull String zoneKey,
      @Nonnull WorldMembershipValue[] memberships,
      @Nonnull Collection<String> canonicalWorldKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // Exposes the zone view's resolution logic so callers can resolve one zone's world
      // memberships without building a whole view.
      return WorldGenZoneMembershipView.resolve(zoneKey, memberships, canonicalWorldKeys, warnings);
   }

   @Nonnull
   static String normalizeZoneColor(@Nonnull String value) {
      // Delegates to the zone view so all colour strings pass through a single normalisation rule.
      return WorldGenZoneMembershipView.normalizeConverterColor(value);
   }

   /**
    * Sorts keys in Unicode code point order, which can differ from `String.compareTo`, since that
    * compares UTF-16 units. Example: "é" encodes as 0xC3 0xA9, and 0xC3 read unsigned is 195,
    * which is above 'z' at 122, so "z" sorts before "é".
    */
   private static int compareUnsignedUtf8(@Nonnull String first, @Nonnull String second) {
      byte[] firstBytes = first.getBytes(StandardCharsets.UTF_8);
      byte[] secondBytes = second.getBytes(StandardCharsets.UTF_8);
      // Only the common prefix is compared byte by byte, so the loop never reads past the shorter
      // array.
      int sharedLength = Math.min(firstBytes.length, secondBytes.length);

      for (int i = 0; i < sharedLength; i++) {
         // `Byte.toUnsignedInt` maps a signed byte such as -61 to 195; a signed comparison would
         // place every non-ASCII byte before ASCII.
         int compared = Integer.compare(Byte.toUnsignedInt(firstBytes[i]), Byte.toUnsignedInt(secondBytes[i]));
         if (compared != 0) {
            return compared;
         }
      }

      // When one key is a byte prefix of the other, the shorter one sorts first, so "ab" comes
      // before "abc", and equal byte arrays give 0.
      return Integer.compare(firstBytes.length, secondBytes.length);
   }

   /**
    * Holds a zone's biomes in two groups, tile and custom, kept apart until `ordered` merges them.
    */
   public static record BiomeCollection(List<WorldGenMembershipView.BiomeOccurrence> tile, List<WorldGenMembershipView.BiomeOccurrence> custom) {
      static final WorldGenMembershipView.BiomeCollection EMPTY = new WorldGenMembershipView.BiomeCollection(List.of(), List.of());

      /**
       * `List.copyOf` stores unmodifiable copies and throws NullPointerException on a null list or
       * a null element, so an occurrence list can never hold null.
       */
      public BiomeCollection {
         tile = List.copyOf(tile);
         custom = List.copyOf(custom);
      }

      @Nonnull
      public List<WorldGenMembershipView.BiomeOccurrence> ordered() {
         // The list is presized to the combined length, then filled with tile entries first and
         // custom entries after. Example: tile [A, B] and custom [C] give [A, B, C].
         ArrayList<WorldGenMembershipView.BiomeOccurrence> result = new ArrayList<>(this.tile.size() + this.custom.size());
         result.addAll(this.tile);
         result.addAll(this.custom);
         return List.copyOf(result);
      }
   }

   /**
    * One biome's membership in one zone, with its pinned flag, optional converted order and
    * membership rank.
    */
   public static record BiomeOccurrence(
      String zoneKey, String biomeKey, WorldGenBiomeAsset biome, boolean pinned, @Nullable Integer convertedOrder, int membershipRank
   ) {
      @Nonnull
      public WorldGenMembershipView.BiomeOccurrenceKey key() {
         // The key uses only the zone and biome keys, so two occurrences that differ only in
         // pinning or rank produce equal keys.
         return new WorldGenMembershipView.BiomeOccurrenceKey(this.zoneKey, this.biomeKey);
      }
   }

   public static record BiomeOccurrenceKey(String zoneKey, String biomeKey) {
   }

   /**
    * Cave counterpart of BiomeOccurrence, keyed by cave config in place of zone.
    */
   public static record CaveTypeOccurrence(
      String caveConfigKey, String caveTypeKey, CaveTypeAsset caveType, boolean pinned, @Nullable Integer convertedOrder, int membershipRank
   ) {
   }

   public static record CaveTypeSource(String caveTypeKey, CaveTypeAsset caveType) {
   }

   /**
    * Keeps static and dynamic layers in separate lists, each copied to an unmodifiable list in the
    * constructor.
    */
   public static record LayerCollection(
      List<WorldGenMembershipView.LayerOccurrence<WorldGenLayerAsset.StaticLayerAsset>> staticLayers,
      List<WorldGenMembershipView.LayerOccurrence<WorldGenLayerAsset.DynamicLayerAsset>> dynamicLayers
   ) {
      static final WorldGenMembershipView.LayerCollection EMPTY = new WorldGenMembershipView.LayerCollection(List.of(), List.of());

      public LayerCollection {
         staticLayers = List.copyOf(staticLayers);
         dynamicLayers = List.copyOf(dynamicLayers);
      }
   }

   /**
    * Pairs a layer asset with the placement record that attached it to a biome.
    */
   public static record LayerOccurrence<L extends WorldGenLayerAsset>(
      L layer, WorldGenMembershipView.PlacementOccurrence<LayerBiomeMembership> placement
   ) {
   }

   public static record PlacementOccurrence<T extends PlacementMembership>(String childKey, T membership, boolean pinned, int sourceIndex) {
      @Nonnull
      public WorldGenMembershipView.PlacementOccurrenceKey key() {
         // The position comes from the membership's own order when the occurrence is pinned, and
         // from its source index otherwise. The pinned flag is also part of the key, so a pinned
         // entry with order 3 and an unpinned entry at index 3 stay distinct.
         return new WorldGenMembershipView.PlacementOccurrenceKey(
            this.membership.parent(), this.childKey, this.pinned, this.pinned ? this.membership.order() : this.sourceIndex
         );
      }

      @Nonnull
      public String seedSuffix() {
         // A pinned occurrence with seedIndex 2 gives "-2". An unpinned child "Oak" at index 4
         // gives ".Member-3:Oak-4", where the length prefix keeps the suffix unambiguous even when
         // a key itself contains '-' or ':'.
         return this.pinned ? "-" + this.membership.seedIndex() : ".Member-" + this.childKey.length() + ":" + this.childKey + "-" + this.sourceIndex;
      }
   }

   public static record PlacementOccurrenceKey(String parentKey, String childKey, boolean pinned, int position) {
   }

   /**
    * Keeps the colour text and its int RGB form side by side, and `convertedRank` is null when no
    * converted rank applies.
    */
   public static record ZoneColorClaim(String zoneKey, String worldKey, String color, int rgb, boolean pinned, @Nullable Integer convertedRank, int sourceIndex) {
   }

   public static record ZoneUniqueRule(
      String zoneKey,
      String worldKey,
      String color,
      int rgb,
      List<String> parentColors,
      List<Integer> parentRgbs,
      int radius,
      int padding,
      boolean pinned,
      @Nullable Integer convertedRank,
      int sourceIndex
   ) {
      /**
       * Both parent lists are stored as unmodifiable copies, and null lists or null elements are
       * rejected.
       */
      public ZoneUniqueRule {
         parentColors = List.copyOf(parentColors);
         parentRgbs = List.copyOf(parentRgbs);
      }
   }

   public static record ZoneWorldMembership(
      String zoneKey,
      String worldKey,
      boolean pinned,
      @Nullable Integer convertedOrder,
      List<WorldGenMembershipView.ZoneColorClaim> colors,
      List<WorldGenMembershipView.ZoneUniqueRule> uniqueRules,
      int sourceIndex
   ) {
      /**
       * The colour claims and unique rules are copied so the membership's lists cannot change
       * after construction.
       */
      public ZoneWorldMembership {
         colors = List.copyOf(colors);
         uniqueRules = List.copyOf(uniqueRules);
      }

      /**
       * True only when the membership has neither colour claims nor unique rules; one entry in
       * either list makes it not dormant.
       */
      public boolean dormant() {
         return this.colors.isEmpty() && this.uniqueRules.isEmpty();
      }
   }
}
