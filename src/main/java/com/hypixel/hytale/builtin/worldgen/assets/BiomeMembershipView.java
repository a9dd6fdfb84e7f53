/*
 * Builds, once at construction, an immutable view of which biome children belong to each zone
 * parent, sorted into tile and custom lists. The constructor sorts the distinct parent keys and
 * child keys with CANONICAL_KEY_ORDER. It passes each child to collectChild, which checks the
 * child's zone memberships and files the accepted ones as candidates under their parent.
 * buildParent then turns each parent's candidates into either a BiomeCollection or a stored
 * failure message. biomes replays that result and throws for a failed parent. Every problem is
 * reported through the warnings consumer as it is found.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.builtin.worldgen.assets.biome.BiomeZoneMembership;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class BiomeMembershipView implements WorldGenMembershipView {
   /**
    * Holds the distinct parent keys in CANONICAL_KEY_ORDER, wrapped unmodifiable; biomeParentKeys
    * returns this same set.
    */
   private final Set<String> parentKeys;
   private final Map<String, WorldGenMembershipView.BiomeCollection> collections;
   /**
    * Maps a parent to the first order-collision message built for it; buildParent puts each parent
    * into exactly one of this map or collections.
    */
   private final Map<String, String> invalidCollections;

   BiomeMembershipView(
      @Nonnull Map<String, ? extends WorldGenBiomeAsset> effectiveBiomes,
      @Nonnull Collection<String> canonicalZoneKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // distinct() collapses repeated zone keys before sorting, so each parent is built once.
      List<String> sortedParents = canonicalZoneKeys.stream().distinct().sorted(CANONICAL_KEY_ORDER).toList();
      this.parentKeys = Collections.unmodifiableSet(new LinkedHashSet<>(sortedParents));
      // Seeding every parent with an empty list lets collectChild add to
      // candidates.get(canonicalParent) without a null check, because canonicalParent only returns
      // entries of sortedParents.
      LinkedHashMap<String, List<BiomeMembershipView.Candidate>> candidates = new LinkedHashMap<>();

      for (String parent : sortedParents) {
         candidates.put(parent, new ArrayList<>());
      }

      ArrayList<Entry<String, ? extends WorldGenBiomeAsset>> children = new ArrayList<>(effectiveBiomes.entrySet());
      // Sorting children by key makes the warning order and the candidate insertion order
      // independent of the input map's iteration order.
      children.sort((first, second) -> CANONICAL_KEY_ORDER.compare(first.getKey(), second.getKey()));

      for (Entry<String, ? extends WorldGenBiomeAsset> child : children) {
         collectChild(child.getKey(), child.getValue(), sortedParents, candidates, warnings);
      }

      LinkedHashMap<String, WorldGenMembershipView.BiomeCollection> builtCollections = new LinkedHashMap<>();
      LinkedHashMap<String, String> builtInvalidCollections = new LinkedHashMap<>();

      for (String parent : sortedParents) {
         buildParent(parent, candidates.get(parent), builtCollections, builtInvalidCollections, warnings);
      }

      // Map.copyOf freezes the results but drops LinkedHashMap order; the maps are only used for
      // key lookup.
      this.collections = Map.copyOf(builtCollections);
      this.invalidCollections = Map.copyOf(builtInvalidCollections);
   }

   @Nonnull
   @Override
   public WorldGenMembershipView.BiomeCollection biomes(@Nonnull String zoneKey) throws WorldGenCompositionException {
      // The failure check comes first, so an invalid parent throws instead of falling through to
      // EMPTY.
      String failure = this.invalidCollections.get(zoneKey);
      if (failure != null) {
         throw new WorldGenCompositionException(failure);
      } else {
         // A key that was never a parent yields the EMPTY collection rather than an exception.
         return this.collections.getOrDefault(zoneKey, WorldGenMembershipView.BiomeCollection.EMPTY);
      }
   }

   @Nonnull
   @Override
   public Set<String> biomeParentKeys() {
      return this.parentKeys;
   }

   private static void collectChild(
      @Nonnull String childKey,
      @Nonnull WorldGenBiomeAsset biome,
      @Nonnull List<String> canonicalParents,
      @Nonnull Map<String, List<BiomeMembershipView.Candidate>> candidates,
      @Nonnull Consumer<String> warnings
   ) {
      // Groups by the exact authored zone string, so "Zone" and "zone" on one biome form two
      // separate groups.
      LinkedHashMap<String, List<BiomeZoneMembership>> membershipsByParent = new LinkedHashMap<>();

      for (BiomeZoneMembership membership : biome.getZones()) {
         membershipsByParent.computeIfAbsent(membership.getZone(), ignored -> new ArrayList<>()).add(membership);
      }

      for (Entry<String, List<BiomeZoneMembership>> entry : membershipsByParent.entrySet()) {
         String authoredParent = entry.getKey();
         // A parent declared twice by the same child drops every copy, not just the extras.
         if (entry.getValue().size() > 1) {
            warnings.accept(
               "WG-MEMBER-DUPLICATE: Biome child '" + childKey + "' declares parent '" + authoredParent + "' more than once. All duplicate memberships are skipped."
            );
         } else {
            String canonicalParent = canonicalParent(authoredParent, canonicalParents);
            if (canonicalParent == null) {
               warnings.accept(
                  "WG-MEMBER-MISSING-PARENT: Biome child '" + childKey + "' references missing parent '" + authoredParent + "'. Membership is skipped."
               );
            } else if (!authoredParent.equals(canonicalParent)) {
               warnings.accept(
                  "WG-MEMBER-CASE-COLLISION: Biome key '"
                     + authoredParent
                     + "' differs only by case from canonical key '"
                     + canonicalParent
                     + "'. Membership is skipped."
               );
            } else {
               BiomeZoneMembership membership = entry.getValue().getFirst();
               Integer order = membership.getOrder();
               // A pinned membership is kept only with a non-null Order of zero or more, so pinned
               // candidates can be sorted by order without unboxing null.
               if (membership.isConvertedPin()) {
                  if (order != null && order >= 0) {
                     candidates.get(canonicalParent).add(new BiomeMembershipView.Candidate(childKey, biome, true, order));
                  } else {
                     warnings.accept(
                        "WG-MEMBER-PIN-INVALID: Biome child '"
                           + childKey
                           + "' parent '"
                           + authoredParent
                           + "' has ConvertedPin without a nonnegative Order. Membership is skipped."
                     );
                  }
               } else {
                  if (order != null) {
                     warnings.accept(
                        "WG-MEMBER-NATIVE-ORDER: Biome child '"
                           + childKey
                           + "' parent '"
                           + authoredParent
                           + "' sets converter-only Order without ConvertedPin. Order is ignored and the membership is ordered as native."
                     );
                  }

                  // Native candidates carry a null order whether or not Order was authored.
                  candidates.get(canonicalParent).add(new BiomeMembershipView.Candidate(childKey, biome, false, null));
               }
            }
         }
      }
   }

   @Nullable
   private static String canonicalParent(@Nonnull String authored, @Nonnull List<String> canonicalParents) {
      // The exact pass runs first so that an exact match wins over an earlier entry that only
      // matches ignoring case, which would otherwise be reported as a case collision.
      for (String canonical : canonicalParents) {
         if (canonical.equals(authored)) {
            return canonical;
         }
      }

      // The case-insensitive pass lets the caller tell a case collision apart from a missing
      // parent.
      for (String canonical : canonicalParents) {
         if (canonical.equalsIgnoreCase(authored)) {
            return canonical;
         }
      }

      return null;
   }

   private static void buildParent(
      @Nonnull String parent,
      @Nonnull List<BiomeMembershipView.Candidate> candidates,
      @Nonnull Map<String, WorldGenMembershipView.BiomeCollection> collections,
      @Nonnull Map<String, String> invalidCollections,
      @Nonnull Consumer<String> warnings
   ) {
      // TreeMap iterates orders in ascending order, so firstFailure ends up as the collision with
      // the lowest order value.
      TreeMap<Integer, List<BiomeMembershipView.Candidate>> pinnedByOrder = new TreeMap<>();

      for (BiomeMembershipView.Candidate candidate : candidates) {
         if (candidate.pinned) {
            pinnedByOrder.computeIfAbsent(candidate.order, ignored -> new ArrayList<>()).add(candidate);
         }
      }

      String firstFailure = null;

      for (Entry<Integer, List<BiomeMembershipView.Candidate>> entry : pinnedByOrder.entrySet()) {
         // Collisions are counted across all asset types, so a tile child and a custom child
         // sharing an order invalidate the parent even though ordered() lists them separately.
         if (entry.getValue().size() >= 2) {
            ArrayList<BiomeMembershipView.Candidate> collisions = new ArrayList<>(entry.getValue());
            collisions.sort(Comparator.comparing(BiomeMembershipView.Candidate::childKey, CANONICAL_KEY_ORDER));
            // Only the first two colliding children in CANONICAL_KEY_ORDER are named; a third
            // child at the same order still makes the parent invalid.
            String message = "WG-MEMBER-ORDER-COLLISION: Biome parent '"
               + parent
               + "' has converter Order "
               + entry.getKey()
               + " on children '"
               + collisions.get(0).childKey
               + "' and '"
               + collisions.get(1).childKey
               + "'. The parent collection is invalid.";
            warnings.accept(message);
            if (firstFailure == null) {
               firstFailure = message;
            }
         }
      }

      if (firstFailure != null) {
         invalidCollections.put(parent, firstFailure);
      } else {
         // A candidate whose asset is neither a TileBiomeAsset nor a CustomBiomeAsset appears in
         // neither list.
         List<WorldGenMembershipView.BiomeOccurrence> tile = ordered(candidates, WorldGenBiomeAsset.TileBiomeAsset.class, parent);
         List<WorldGenMembershipView.BiomeOccurrence> custom = ordered(candidates, WorldGenBiomeAsset.CustomBiomeAsset.class, parent);
         collections.put(parent, new WorldGenMembershipView.BiomeCollection(tile, custom));
      }
   }

   @Nonnull
   private static List<WorldGenMembershipView.BiomeOccurrence> ordered(
      @Nonnull List<BiomeMembershipView.Candidate> candidates, @Nonnull Class<? extends WorldGenBiomeAsset> type, @Nonnull String parent
   ) {
      List<BiomeMembershipView.Candidate> pinned = candidates.stream()
         .filter(candidate -> candidate.pinned && type.isInstance(candidate.biome))
         .sorted(Comparator.comparingInt(candidate -> candidate.order))
         .toList();
      List<BiomeMembershipView.Candidate> nativeCandidates = candidates.stream()
         .filter(candidate -> !candidate.pinned && type.isInstance(candidate.biome))
         .sorted(Comparator.comparing(BiomeMembershipView.Candidate::childKey, CANONICAL_KEY_ORDER))
         .toList();
      // Pinned children come first by ascending order, then native children in
      // CANONICAL_KEY_ORDER. For example, pinned orders 7 and 3 plus two natives give positions 0
      // (order 3), 1 (order 7), 2 and 3.
      ArrayList<BiomeMembershipView.Candidate> ordered = new ArrayList<>(pinned.size() + nativeCandidates.size());
      ordered.addAll(pinned);
      ordered.addAll(nativeCandidates);
      ArrayList<WorldGenMembershipView.BiomeOccurrence> occurrences = new ArrayList<>(ordered.size());

      for (int i = 0; i < ordered.size(); i++) {
         BiomeMembershipView.Candidate candidate = ordered.get(i);
         // The index i is the dense position within this type's list, while order keeps the
         // authored value, so gaps in Order values are closed up here.
         occurrences.add(new WorldGenMembershipView.BiomeOccurrence(parent, candidate.childKey, candidate.biome, candidate.pinned, candidate.order, i));
      }

      return List.copyOf(occurrences);
   }

   /**
    * Holds one accepted membership; pinned is true only with a non-null, nonnegative order, and
    * native entries keep order null.
    */
   private record Candidate(String childKey, WorldGenBiomeAsset biome, boolean pinned, @Nullable Integer order) {
   }
}
