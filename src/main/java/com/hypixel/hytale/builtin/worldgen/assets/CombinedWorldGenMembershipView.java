/*
 * Routes each membership lookup to the first wrapped view, in list order, whose parent-key set for
 * that kind of data contains the requested key, and returns an empty result when none does.
 * Results from different views are never merged: if two views claim the same zone key, only the
 * earlier one's biomes are returned. Biome, cave-type and zone parent keys are merged once at
 * construction. Covers, prefab-pattern, unique-prefab and layer parent keys are rebuilt from the
 * wrapped views on every call. Both kinds are ordered by the inherited CANONICAL_KEY_ORDER
 * comparator.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.builtin.worldgen.assets.biome.CoverBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniquePrefabZoneMembership;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

final class CombinedWorldGenMembershipView implements WorldGenMembershipView {
   /**
    * Copied at construction, so later changes to the caller's list do not change routing; its
    * order decides which view wins a shared key.
    */
   private final List<WorldGenMembershipView> views;
   private final Set<String> biomeParentKeys;
   private final Set<String> caveTypeParentKeys;
   private final Set<String> zoneParentKeys;

   CombinedWorldGenMembershipView(@Nonnull List<WorldGenMembershipView> views) {
      this.views = List.copyOf(views);
      // These three sets are fixed here and are not recomputed if a wrapped view's own key sets
      // change later.
      this.biomeParentKeys = parentKeys(views, CombinedWorldGenMembershipView.Surface.BIOME);
      this.caveTypeParentKeys = parentKeys(views, CombinedWorldGenMembershipView.Surface.CAVE_TYPE);
      this.zoneParentKeys = parentKeys(views, CombinedWorldGenMembershipView.Surface.ZONE);
   }

   @Nonnull
   @Override
   public BiomeCollection biomes(@Nonnull String zoneKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         // Asking the parent-key set before delegating avoids calling views that do not know the
         // zone, which could otherwise throw or return a non-empty default.
         if (view.biomeParentKeys().contains(zoneKey)) {
            return view.biomes(zoneKey);
         }
      }

      return BiomeCollection.EMPTY;
   }

   @Nonnull
   @Override
   public Set<String> biomeParentKeys() {
      return this.biomeParentKeys;
   }

   @Nonnull
   @Override
   public List<CaveTypeOccurrence> caveTypes(@Nonnull String caveConfigKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.caveTypeParentKeys().contains(caveConfigKey)) {
            return view.caveTypes(caveConfigKey);
         }
      }

      // An unknown cave config key yields an empty list rather than an exception.
      return List.of();
   }

   @Nonnull
   @Override
   public Set<String> caveTypeParentKeys() {
      return this.caveTypeParentKeys;
   }

   @Nonnull
   @Override
   public List<ZoneWorldMembership> zones(@Nonnull String worldKey) throws WorldGenCompositionException {
      // Zones, color claims and unique rules all route through the same zone parent-key set, so
      // one view answers all three for a given world key.
      for (WorldGenMembershipView view : this.views) {
         if (view.zoneParentKeys().contains(worldKey)) {
            return view.zones(worldKey);
         }
      }

      return List.of();
   }

   @Nonnull
   @Override
   public List<ZoneColorClaim> colorClaims(@Nonnull String worldKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.zoneParentKeys().contains(worldKey)) {
            return view.colorClaims(worldKey);
         }
      }

      return List.of();
   }

   @Nonnull
   @Override
   public List<ZoneUniqueRule> uniqueRules(@Nonnull String worldKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.zoneParentKeys().contains(worldKey)) {
            return view.uniqueRules(worldKey);
         }
      }

      return List.of();
   }

   @Nonnull
   @Override
   public Set<String> zoneParentKeys() {
      return this.zoneParentKeys;
   }

   @Nonnull
   @Override
   public List<PlacementOccurrence<CoverBiomeMembership>> covers(@Nonnull String parentKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.coversParentKeys().contains(parentKey)) {
            return view.covers(parentKey);
         }
      }

      return List.of();
   }

   @Nonnull
   @Override
   public Set<String> coversParentKeys() {
      // A fresh sorted set is built on each call, so results reflect the wrapped views' current
      // keys. Keys the comparator treats as equal collapse into one entry.
      TreeSet<String> keys = new TreeSet<>(CANONICAL_KEY_ORDER);

      for (WorldGenMembershipView view : this.views) {
         keys.addAll(view.coversParentKeys());
      }

      return Collections.unmodifiableSet(keys);
   }

   @Nonnull
   @Override
   public List<PlacementOccurrence<PrefabBiomeMembership>> prefabPatterns(@Nonnull String parentKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.prefabPatternsParentKeys().contains(parentKey)) {
            return view.prefabPatterns(parentKey);
         }
      }

      return List.of();
   }

   @Nonnull
   @Override
   public Set<String> prefabPatternsParentKeys() {
      TreeSet<String> keys = new TreeSet<>(CANONICAL_KEY_ORDER);

      for (WorldGenMembershipView view : this.views) {
         keys.addAll(view.prefabPatternsParentKeys());
      }

      return Collections.unmodifiableSet(keys);
   }

   @Nonnull
   @Override
   public List<PlacementOccurrence<UniquePrefabZoneMembership>> uniquePrefabs(@Nonnull String parentKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.uniquePrefabsParentKeys().contains(parentKey)) {
            return view.uniquePrefabs(parentKey);
         }
      }

      return List.of();
   }

   @Nonnull
   @Override
   public Set<String> uniquePrefabsParentKeys() {
      TreeSet<String> keys = new TreeSet<>(CANONICAL_KEY_ORDER);

      for (WorldGenMembershipView view : this.views) {
         keys.addAll(view.uniquePrefabsParentKeys());
      }

      return Collections.unmodifiableSet(keys);
   }

   @Nonnull
   @Override
   public LayerCollection layers(@Nonnull String biomeKey) throws WorldGenCompositionException {
      for (WorldGenMembershipView view : this.views) {
         if (view.layersParentKeys().contains(biomeKey)) {
            return view.layers(biomeKey);
         }
      }

      return LayerCollection.EMPTY;
   }

   @Nonnull
   @Override
   public Set<String> layersParentKeys() {
      // The set reaches callers read-only, so they cannot alter the merged keys.
      TreeSet<String> keys = new TreeSet<>(CANONICAL_KEY_ORDER);

      for (WorldGenMembershipView view : this.views) {
         keys.addAll(view.layersParentKeys());
      }

      return Collections.unmodifiableSet(keys);
   }

   @Nonnull
   private static Set<String> parentKeys(@Nonnull List<WorldGenMembershipView> views, @Nonnull CombinedWorldGenMembershipView.Surface surface) {
      // Keys are gathered into a list first, so a key reported by several views appears here more
      // than once until the set below drops the repeats.
      List<String> values = new ArrayList<>();

      for (WorldGenMembershipView view : views) {
         values.addAll(
            switch (surface) {
               case BIOME -> view.biomeParentKeys();
               case CAVE_TYPE -> view.caveTypeParentKeys();
               case ZONE -> view.zoneParentKeys();
            }
         );
      }

      // Sorting before building the LinkedHashSet makes its iteration order follow the canonical
      // order; for example views reporting [b, a] and [a] give a, b.
      values.sort(CANONICAL_KEY_ORDER);
      return Collections.unmodifiableSet(new LinkedHashSet<>(values));
   }

   /**
    * Selects which of the three parent-key getters parentKeys reads, so one helper serves all
    * three precomputed sets.
    */
   private static enum Surface {
      BIOME,
      CAVE_TYPE,
      ZONE;
   }
}
