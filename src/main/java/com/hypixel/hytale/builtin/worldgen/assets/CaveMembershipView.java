/*
 * Builds, once at construction, an immutable view of which cave-type children belong to each
 * cave-config parent, each as one ordered list. The constructor sorts the distinct parent keys and
 * sorts the child sources by caveTypeKey. It first counts each (child key, authored config) pair
 * across all sources to find duplicates. collectChild then checks each source's memberships
 * against those counts and the parent keys and files accepted ones as candidates. buildParent
 * turns each parent's candidates into an occurrence list or a stored failure message, which
 * caveTypes replays. The biome methods of the interface answer with empty results.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveConfigMembership;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveTypeAsset;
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

final class CaveMembershipView implements WorldGenMembershipView {
   private final Set<String> parentKeys;
   /**
    * Maps a parent to its occurrence list; buildParent puts each parent into exactly one of this
    * map or invalidCollections.
    */
   private final Map<String, List<WorldGenMembershipView.CaveTypeOccurrence>> collections;
   /**
    * Maps a parent to the first order-collision message built for it, which caveTypes throws as a
    * WorldGenCompositionException.
    */
   private final Map<String, String> invalidCollections;

   CaveMembershipView(
      @Nonnull Collection<WorldGenMembershipView.CaveTypeSource> effectiveCaveTypes,
      @Nonnull Collection<String> canonicalCaveConfigKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // distinct() collapses repeated config keys before sorting, so each parent is built once.
      List<String> sortedParents = canonicalCaveConfigKeys.stream().distinct().sorted(CANONICAL_KEY_ORDER).toList();
      this.parentKeys = Collections.unmodifiableSet(new LinkedHashSet<>(sortedParents));
      LinkedHashMap<String, List<CaveMembershipView.Candidate>> candidates = new LinkedHashMap<>();

      for (String parent : sortedParents) {
         // Pre-seeding every parent means candidates.get(canonicalParent) in collectChild is never
         // null, because canonicalParent only returns entries of sortedParents.
         candidates.put(parent, new ArrayList<>());
      }

      ArrayList<WorldGenMembershipView.CaveTypeSource> children = new ArrayList<>(effectiveCaveTypes);
      // List.sort is stable, so sources that share a caveTypeKey keep their input order relative
      // to each other.
      children.sort((first, second) -> CANONICAL_KEY_ORDER.compare(first.caveTypeKey(), second.caveTypeKey()));
      // Counts are keyed by child key and the exact authored config string, summed over all
      // sources. Two sources that share caveTypeKey "X" and each list config "C" once give ("X",
      // "C") a count of 2, so both are treated as duplicates.
      LinkedHashMap<CaveMembershipView.MembershipKey, Integer> membershipCounts = new LinkedHashMap<>();

      for (WorldGenMembershipView.CaveTypeSource child : children) {
         for (CaveConfigMembership membership : child.caveType().getCaveConfigs()) {
            membershipCounts.merge(new CaveMembershipView.MembershipKey(child.caveTypeKey(), membership.caveConfig()), 1, Integer::sum);
         }
      }

      LinkedHashSet<CaveMembershipView.MembershipKey> duplicateMemberships = new LinkedHashSet<>();

      for (Entry<CaveMembershipView.MembershipKey, Integer> entry : membershipCounts.entrySet()) {
         if (entry.getValue() > 1) {
            duplicateMemberships.add(entry.getKey());
         }
      }

      // Records which duplicate pairs have already been warned about, so a pair shared by several
      // sources produces one warning instead of one per source.
      LinkedHashSet<CaveMembershipView.MembershipKey> reportedDuplicates = new LinkedHashSet<>();

      for (WorldGenMembershipView.CaveTypeSource child : children) {
         collectChild(child.caveTypeKey(), child.caveType(), sortedParents, duplicateMemberships, reportedDuplicates, candidates, warnings);
      }

      LinkedHashMap<String, List<WorldGenMembershipView.CaveTypeOccurrence>> builtCollections = new LinkedHashMap<>();
      LinkedHashMap<String, String> builtInvalidCollections = new LinkedHashMap<>();

      for (String parent : sortedParents) {
         buildParent(parent, candidates.get(parent), builtCollections, builtInvalidCollections, warnings);
      }

      this.collections = Map.copyOf(builtCollections);
      this.invalidCollections = Map.copyOf(builtInvalidCollections);
   }

   @Nonnull
   @Override
   public WorldGenMembershipView.BiomeCollection biomes(@Nonnull String zoneKey) {
      // Always EMPTY, because this view holds no biome memberships.
      return WorldGenMembershipView.BiomeCollection.EMPTY;
   }

   @Nonnull
   @Override
   public Set<String> biomeParentKeys() {
      return Set.of();
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.CaveTypeOccurrence> caveTypes(@Nonnull String caveConfigKey) throws WorldGenCompositionException {
      // The failure check comes before the lookup, so an invalid parent throws rather than
      // returning an empty list.
      String failure = this.invalidCollections.get(caveConfigKey);
      if (failure != null) {
         throw new WorldGenCompositionException(failure);
      } else {
         // A key that was never a parent returns an empty list without error.
         return this.collections.getOrDefault(caveConfigKey, List.of());
      }
   }

   @Nonnull
   @Override
   public Set<String> caveTypeParentKeys() {
      return this.parentKeys;
   }

   private static void collectChild(
      @Nonnull String childKey,
      @Nonnull CaveTypeAsset caveType,
      @Nonnull List<String> canonicalParents,
      @Nonnull Set<CaveMembershipView.MembershipKey> duplicateMemberships,
      @Nonnull Set<CaveMembershipView.MembershipKey> reportedDuplicates,
      @Nonnull Map<String, List<CaveMembershipView.Candidate>> candidates,
      @Nonnull Consumer<String> warnings
   ) {
      // Groups by the exact authored config string, so keys that differ only by case form separate
      // groups here.
      LinkedHashMap<String, List<CaveConfigMembership>> membershipsByParent = new LinkedHashMap<>();

      for (CaveConfigMembership membership : caveType.getCaveConfigs()) {
         membershipsByParent.computeIfAbsent(membership.caveConfig(), ignored -> new ArrayList<>()).add(membership);
      }

      for (Entry<String, List<CaveConfigMembership>> entry : membershipsByParent.entrySet()) {
         String authoredParent = entry.getKey();
         CaveMembershipView.MembershipKey membershipKey = new CaveMembershipView.MembershipKey(childKey, authoredParent);
         // The check uses the global duplicate set, so a pair declared once in this source is
         // still skipped when another source with the same key declares it too.
         if (duplicateMemberships.contains(membershipKey)) {
            if (reportedDuplicates.add(membershipKey)) {
               warnings.accept(
                  "WG-MEMBER-DUPLICATE: CaveType.CaveConfigs child '"
                     + childKey
                     + "' declares parent '"
                     + authoredParent
                     + "' more than once. All duplicate memberships are skipped."
               );
            }
         } else {
            // Resolution tries an exact match first and then ignores case, so a null result means
            // no parent matches even ignoring case.
            String canonicalParent = canonicalParent(authoredParent, canonicalParents);
            if (canonicalParent == null) {
               warnings.accept(
                  "WG-MEMBER-MISSING-PARENT: CaveType.CaveConfigs child '"
                     + childKey
                     + "' references missing parent '"
                     + authoredParent
                     + "'. Membership is skipped."
               );
            } else if (!authoredParent.equals(canonicalParent)) {
               warnings.accept(
                  "WG-MEMBER-CASE-COLLISION: CaveType.CaveConfigs key '"
                     + authoredParent
                     + "' differs only by case from canonical key '"
                     + canonicalParent
                     + "'. Membership is skipped."
               );
            } else {
               CaveConfigMembership membership = entry.getValue().getFirst();
               Integer order = membership.order();
               // A pinned membership is kept only with a non-null Order of zero or more, so the
               // order sort below never unboxes null.
               if (membership.convertedPin()) {
                  if (order != null && order >= 0) {
                     candidates.get(canonicalParent).add(new CaveMembershipView.Candidate(childKey, caveType, true, order));
                  } else {
                     warnings.accept(
                        "WG-MEMBER-PIN-INVALID: CaveType.CaveConfigs child '"
                           + childKey
                           + "' parent '"
                           + authoredParent
                           + "' has ConvertedPin without a nonnegative Order. Membership is skipped."
                     );
                  }
               } else {
                  // The authored Order is only warned about; the candidate is stored as native
                  // with a null order.
                  if (order != null) {
                     warnings.accept(
                        "WG-MEMBER-NATIVE-ORDER: CaveType.CaveConfigs child '"
                           + childKey
                           + "' parent '"
                           + authoredParent
                           + "' sets converter-only Order without ConvertedPin. Order is ignored and the membership is ordered as native."
                     );
                  }

                  candidates.get(canonicalParent).add(new CaveMembershipView.Candidate(childKey, caveType, false, null));
               }
            }
         }
      }
   }

   @Nullable
   private static String canonicalParent(@Nonnull String authored, @Nonnull List<String> canonicalParents) {
      // The exact pass runs first so that an exact match wins over an earlier entry that only
      // matches ignoring case.
      for (String canonical : canonicalParents) {
         if (canonical.equals(authored)) {
            return canonical;
         }
      }

      for (String canonical : canonicalParents) {
         if (canonical.equalsIgnoreCase(authored)) {
            return canonical;
         }
      }

      return null;
   }

   private static void buildParent(
      @Nonnull String parent,
      @Nonnull List<CaveMembershipView.Candidate> candidates,
      @Nonnull Map<String, List<WorldGenMembershipView.CaveTypeOccurrence>> collections,
      @Nonnull Map<String, String> invalidCollections,
      @Nonnull Consumer<String> warnings
   ) {
      // Ascending TreeMap iteration makes firstFailure the collision with the lowest order value,
      // while every colliding order still gets its own warning.
      TreeMap<Integer, List<CaveMembershipView.Candidate>> pinnedByOrder = new TreeMap<>();

      for (CaveMembershipView.Candidate candidate : candidates) {
         if (candidate.pinned) {
            pinnedByOrder.computeIfAbsent(candidate.order, ignored -> new ArrayList<>()).add(candidate);
         }
      }

      String firstFailure = null;

      for (Entry<Integer, List<CaveMembershipView.Candidate>> entry : pinnedByOrder.entrySet()) {
         if (entry.getValue().size() >= 2) {
            ArrayList<CaveMembershipView.Candidate> collisions = new ArrayList<>(entry.getValue());
            // Only the first two colliding children in CANONICAL_KEY_ORDER are named in the
            // message.
            collisions.sort(Comparator.comparing(CaveMembershipView.Candidate::childKey, CANONICAL_KEY_ORDER));
            String message = "WG-MEMBER-ORDER-COLLISION: CaveType.CaveConfigs parent '"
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
         // Ordering uses the authored order; when it runs there is no collision, so the pinned
         // orders are distinct.
         List<CaveMembershipView.Candidate> pinned = candidates.stream()
            .filter(CaveMembershipView.Candidate::pinned)
            .sorted(Comparator.comparingInt(CaveMembershipView.Candidate::order))
            .toList();
         List<CaveMembershipView.Candidate> nativeCandidates = candidates.stream()
            .filter(candidate -> !candidate.pinned)
            .sorted(Comparator.comparing(CaveMembershipView.Candidate::childKey, CANONICAL_KEY_ORDER))
            .toList();
         // Pinned children come first, then native children in CANONICAL_KEY_ORDER. For example,
         // pinned orders 4 and 9 plus one native give positions 0, 1 and 2.
         ArrayList<CaveMembershipView.Candidate> ordered = new ArrayList<>(pinned.size() + nativeCandidates.size());
         ordered.addAll(pinned);
         ordered.addAll(nativeCandidates);
         ArrayList<WorldGenMembershipView.CaveTypeOccurrence> occurrences = new ArrayList<>(ordered.size());

         for (int i = 0; i < ordered.size(); i++) {
            CaveMembershipView.Candidate candidate = ordered.get(i);
            // The position i is dense, while order keeps the authored value (null for native), so
            // Orders 4 and 9 become positions 0 and 1.
            occurrences.add(new WorldGenMembershipView.CaveTypeOccurrence(parent, candidate.childKey, candidate.caveType, candidate.pinned, candidate.order, i));
         }

         collections.put(parent, List.copyOf(occurrences));
      }
   }

   /**
    * Holds one accepted membership; pinned is true only with a non-null, nonnegative order.
    */
   private record Candidate(String childKey, CaveTypeAsset caveType, boolean pinned, @Nullable Integer order) {
   }

   /**
    * Holds a pair of child key and exact authored config key, used to count duplicates and to warn
    * about each duplicate once.
    */
   private record MembershipKey(String childKey, String parentKey) {
   }
}
