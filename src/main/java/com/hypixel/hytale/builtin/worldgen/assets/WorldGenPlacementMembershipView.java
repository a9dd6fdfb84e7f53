/*
 * Builds, once at construction, per-parent ordered lists of cover, prefab pattern, unique prefab
 * and layer memberships, and serves them by parent key. Each Index walks every asset's
 * memberships, drops those whose parent is unknown, differs only by case, or has an invalid pin,
 * and reports each drop through the warnings consumer. It then sorts each parent's list and
 * records parents whose pinned Order or SeedIndex values collide. Lookups read only these
 * immutable structures, and a lookup on a collided parent throws instead of returning a list.
 * Layer lookups join the static and dynamic indexes back to their layer assets by child key.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverAsset;
import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.biome.LayerBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenLayerAsset;
import com.hypixel.hytale.builtin.worldgen.assets.membership.PlacementMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabAsset;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabZoneMembership;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

final class WorldGenPlacementMembershipView implements WorldGenMembershipView {
   /**
    * Shared empty result that lets the layer indexes skip layers of the other kind without
    * allocating.
    */
   private static final LayerBiomeMembership[] NO_LAYER_MEMBERSHIPS = new LayerBiomeMembership[0];
   private final WorldGenPlacementMembershipView.Index<CoverBiomeMembership> covers;
   private final WorldGenPlacementMembershipView.Index<PrefabBiomeMembership> patterns;
   private final WorldGenPlacementMembershipView.Index<UniquePrefabZoneMembership> uniquePrefabs;
   private final Map<String, WorldGenLayerAsset> layers;
   private final WorldGenPlacementMembershipView.Index<LayerBiomeMembership> staticLayers;
   private final WorldGenPlacementMembershipView.Index<LayerBiomeMembership> dynamicLayers;

   WorldGenPlacementMembershipView(
      @Nonnull Map<String, CoverAsset> covers,
      @Nonnull Map<String, PrefabPatternAsset> patterns,
      @Nonnull Map<String, UniquePrefabAsset> uniquePrefabs,
      @Nonnull Map<String, WorldGenLayerAsset> layers,
      @Nonnull Collection<String> biomeKeys,
      @Nonnull Collection<String> zoneKeys,
      @Nonnull Consumer<String> warnings
   ) {
      this.covers = new WorldGenPlacementMembershipView.Index<>("Cover.Biomes", covers, CoverAsset::getBiomes, biomeKeys, warnings);
      this.patterns = new WorldGenPlacementMembershipView.Index<>("PrefabPattern.Biomes", patterns, PrefabPatternAsset::getBiomes, biomeKeys, warnings);
      this.uniquePrefabs = new WorldGenPlacementMembershipView.Index<>("UniquePrefab.Zones", uniquePrefabs, UniquePrefabAsset::getZones, zoneKeys, warnings);
      this.layers = layers;
      // The two layer indexes read the same layer map, and each filter returns no memberships for
      // the other layer kind, so a layer's biome memberships land in exactly one of them.
      this.staticLayers = new WorldGenPlacementMembershipView.Index<>(
         "Layer.Static.Biomes", layers, layer -> layer instanceof WorldGenLayerAsset.StaticLayerAsset ? layer.getBiomes() : NO_LAYER_MEMBERSHIPS, biomeKeys, warnings
      );
      this.dynamicLayers = new WorldGenPlacementMembershipView.Index<>(
         "Layer.Dynamic.Biomes", layers, layer -> layer instanceof WorldGenLayerAsset.DynamicLayerAsset ? layer.getBiomes() : NO_LAYER_MEMBERSHIPS, biomeKeys, warnings
      );
   }

   @Nonnull
   @Override
   public WorldGenMembershipView.BiomeCollection biomes(@Nonnull String zoneKey) {
      return WorldGenMembershipView.BiomeCollection.EMPTY;
   }

   @Nonnull
   @Override
   public Set<String> biomeParentKeys() {
      return Set.of();
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.PlacementOccurrence<CoverBiomeMembership>> covers(@Nonnull String key) throws WorldGenCompositionException {
      return this.covers.get(key);
   }

   @Nonnull
   @Override
   public Set<String> coversParentKeys() {
      return this.covers.parents;
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.PlacementOccurrence<PrefabBiomeMembership>> prefabPatterns(@Nonnull String key) throws WorldGenCompositionException {
      return this.patterns.get(key);
   }

   @Nonnull
   @Override
   public Set<String> prefabPatternsParentKeys() {
      return this.patterns.parents;
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.PlacementOccurrence<UniquePrefabZoneMembership>> uniquePrefabs(@Nonnull String key) throws WorldGenCompositionException {
      return this.uniquePrefabs.get(key);
   }

   @Nonnull
   @Override
   public Set<String> uniquePrefabsParentKeys() {
      return this.uniquePrefabs.parents;
   }

   /**
    * Both index lookups run before the collection is built, so a pin collision in either the
    * static or the dynamic index makes this throw for that key.
    */
   @Nonnull
   @Override
   public WorldGenMembershipView.LayerCollection layers(@Nonnull String key) throws WorldGenCompositionException {
      return new WorldGenMembershipView.LayerCollection(
         this.resolveLayers(this.staticLayers.get(key), WorldGenLayerAsset.StaticLayerAsset.class),
         this.resolveLayers(this.dynamicLayers.get(key), WorldGenLayerAsset.DynamicLayerAsset.class)
      );
   }

   /**
    * The static and dynamic indexes are built from the same biome keys, so their parent sets are
    * equal and either one serves here.
    */
   @Nonnull
   @Override
   public Set<String> layersParentKeys() {
      return this.staticLayers.parents;
   }

   /**
    * Pairs each placement with its layer asset by child key. The cast holds because the static
    * index only holds static layers and the dynamic index only dynamic ones. The result keeps the
    * sorted order of the placements.
    */
   @Nonnull
   private <L extends WorldGenLayerAsset> List<WorldGenMembershipView.LayerOccurrence<L>> resolveLayers(
      @Nonnull List<WorldGenMembershipView.PlacementOccurrence<LayerBiomeMembership>> placements, @Nonnull Class<L> kind
   ) {
      ArrayList<WorldGenMembershipView.LayerOccurrence<L>> result = new ArrayList<>(placements.size());

      for (WorldGenMembershipView.PlacementOccurrence<LayerBiomeMembership> placement : placements) {
         result.add(new WorldGenMembershipView.LayerOccurrence<>(kind.cast(this.layers.get(placement.childKey())), placement));
      }

      return result;
   }

   /**
    * Immutable per-parent membership lists for one membership surface, plus the failure message
    * for each parent whose pins collide.
    */
   private static final class Index<T extends PlacementMembership> {
      private final Set<String> parents;
      private final Map<String, List<WorldGenMembershipView.PlacementOccurrence<T>>> collections;
      private final Map<String, String> failures;

      private <A> Index(
         String surface,
         Map<String, A> assets,
         Function<A, T[]> memberships,
         Collection<String> parentKeys,
         Consumer<String> warnings
      ) {
         // Duplicate parent keys are removed and the rest sorted canonically, which fixes the
         // order of candidates, the output maps and the case-collision lookup.
         List<String> canonicalParents = parentKeys.stream().distinct().sorted(WorldGenMembershipView.CANONICAL_KEY_ORDER).toList();
         this.parents = Set.copyOf(canonicalParents);
         LinkedHashMap<String, List<WorldGenMembershipView.PlacementOccurrence<T>>> candidates = new LinkedHashMap<>();

         for (String key : canonicalParents) {
            candidates.put(key, new ArrayList<>());
         }

         // Assets are visited in canonical key order, so the warnings appear in a stable order
         // whatever the iteration order of the map.
         for (String key : assets.keySet().stream().sorted(WorldGenMembershipView.CANONICAL_KEY_ORDER).toList()) {
            T[] values = (T[])memberships.apply(assets.get(key));

            for (int index = 0; index < values.length; index++) {
               T value = values[index];
               String parent = value.parent();
               // The lookup is exact, so a parent written as "forest" when only "Forest" is
               // declared is skipped with a case-collision warning rather than matched.
               if (!this.parents.contains(parent)) {
                  String canonical = canonicalParents.stream().filter(parent::equalsIgnoreCase).findFirst().orElse(null);
                  if (canonical != null) {
                     warnings.accept(
                        "WG-MEMBER-CASE-COLLISION: "
                           + surface
                           + " key '"
                           + parent
                           + "' differs only by case from canonical key '"
                           + canonical
                           + "'. Membership is skipped."
                     );
                  } else {
                     warnings.accept(
                        "WG-MEMBER-MISSING-PARENT: "
                           + surface
                           + " child '"
                           + key
                           + "' references missing parent '"
                           + parent
                           + "'. Membership is skipped."
                     );
                  }
               } else {
                  // A pinned membership needs a non-null, nonnegative Order and a nonnegative
                  // SeedIndex. Otherwise it is dropped entirely by the continue below.
                  if (value.convertedPin()) {
                     if (value.order() == null || value.order() < 0 || value.seedIndex() < 0) {
                        warnings.accept(
                           "WG-MEMBER-PIN-INVALID: "
                              + surface
                              + " child '"
                              + key
                              + "' parent '"
                              + parent
                              + "' requires nonnegative Order and SeedIndex with ConvertedPin. Membership is skipped."
                        );
                        continue;
                     }
                  } else if (value.order() != null || value.hasSeedIndex()) {
                     warnings.accept(
                        "WG-MEMBER-NATIVE-ORDER: "
                           + surface
                           + " child '"
                           + key
                           + "' parent '"
                           + parent
                           + "' sets converter-only Order or SeedIndex without ConvertedPin. Values are ignored and the membership is ordered as native."
                     );
                  }

                  // The source index is the membership's position within its own asset's array. It
                  // breaks ties between several memberships of one child under the same parent.
                  candidates.get(parent).add(new WorldGenMembershipView.PlacementOccurrence<>(key, value, value.convertedPin(), index));
               }
            }
         }

         LinkedHashMap<String, List<WorldGenMembershipView.PlacementOccurrence<T>>> built = new LinkedHashMap<>();
         LinkedHashMap<String, String> invalid = new LinkedHashMap<>();

         // Every canonical parent gets an entry, even one with no memberships, so its lookup
         // returns an empty list rather than the default.
         for (String parent : canonicalParents) {
            List<WorldGenMembershipView.PlacementOccurrence<T>> values = candidates.get(parent);
            LinkedHashMap<Integer, WorldGenMembershipView.PlacementOccurrence<T>> orders = new LinkedHashMap<>();
            LinkedHashMap<Integer, WorldGenMembershipView.PlacementOccurrence<T>> seeds = new LinkedHashMap<>();

            // Only pinned entries are checked. Order and SeedIndex are each checked against their
            // own map, so one entry can collide on either value or on both.
            for (WorldGenMembershipView.PlacementOccurrence<T> value : values) {
               if (value.pinned()) {
                  checkPin(surface, parent, "Order", value.membership().order(), value, orders, invalid, warnings);
                  checkPin(surface, parent, "SeedIndex", value.membership().seedIndex(), value, seeds, invalid, warnings);
               }
            }

            // Pinned memberships first by Order, then native ones by child key and source position
            values.sort(
               Comparator.<WorldGenMembershipView.PlacementOccurrence<T>, Boolean>comparing(value -> !value.pinned())
                  .thenComparingInt(value -> value.pinned() ? value.membership().order() : 0)
                  .thenComparing(WorldGenMembershipView.PlacementOccurrence::childKey, WorldGenMembershipView.CANONICAL_KEY_ORDER)
                  .thenComparingInt(WorldGenMembershipView.PlacementOccurrence::sourceIndex)
            );
            built.put(parent, List.copyOf(values));
         }

         this.collections = Map.copyOf(built);
         this.failures = Map.copyOf(invalid);
      }

      /**
       * Records the first membership seen for each pin value. A later membership with the same
       * value triggers a warning naming both children and marks the parent invalid.
       */
      private static <T extends PlacementMembership> void checkPin(
         String surface,
         String parent,
         String field,
         int pin,
         WorldGenMembershipView.PlacementOccurrence<T> value,
         Map<Integer, WorldGenMembershipView.PlacementOccurrence<T>> pins,
         Map<String, String> failures,
         Consumer<String> warnings
      ) {
         WorldGenMembershipView.PlacementOccurrence<T> previous = pins.putIfAbsent(pin, value);
         if (previous == null) {
            return;
         }

         String code = field.equals("Order") ? "WG-MEMBER-ORDER-COLLISION" : "WG-MEMBER-SEED-COLLISION";
         String message = code
            + ": "
            + surface
            + " parent '"
            + parent
            + "' has converter "
            + field
            + " "
            + pin
            + " on children '"
            + previous.childKey()
            + "' and '"
            + value.childKey()
            + "'. The parent collection is invalid.";
         warnings.accept(message);
         // putIfAbsent keeps the first collision's message, so with three children on one pin both
         // collisions are warned, but the lookup reports only the first.
         failures.putIfAbsent(parent, message);
      }

      /**
       * A recorded failure wins over the built list. A key that is not a canonical parent yields
       * an empty list.
       */
      private List<WorldGenMembershipView.PlacementOccurrence<T>> get(String key) throws WorldGenCompositionException {
         String failure = this.failures.get(key);
         if (failure != null) {
            throw new WorldGenCompositionException(failure);
         } else {
            return this.collections.getOrDefault(key, List.of());
         }
      }
   }
}
