/*
 * Builds, once and up front, a per-world index of zone memberships, color claims and
 * unique-placement rules from zone assets, then serves read-only lookups by world key. The
 * constructor resolves each zone's authored memberships through resolveMembership, which validates
 * the parent key, pin, colors and unique rules and sends every problem to the warnings consumer
 * instead of throwing. It then runs buildWorld for each parent, which checks for pin collisions
 * and either stores sorted, immutable lists or records the first failure message. Lookups call
 * requireValid first, so a world with a collision throws on every query while other worlds keep
 * working. Biome lookups are always empty here.
 */
package com.hypixel.hytale.builtin.worldgen.assets;

import com.hypixel.hytale.builtin.worldgen.assets.zone.ColorClaimValue;
import com.hypixel.hytale.builtin.worldgen.assets.zone.UniqueZoneValue;
import com.hypixel.hytale.builtin.worldgen.assets.zone.WorldMembershipValue;
import com.hypixel.hytale.builtin.worldgen.assets.zone.ZoneAsset;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves zone-to-world memberships, color claims and unique rules once at construction.
 * Worlds whose pins collide are recorded as invalid and fail on lookup.
 */
final class WorldGenZoneMembershipView implements WorldGenMembershipView {
   private static final String SURFACE = "Zone";
   /**
    * The pattern is matched with matches(), so the whole string must be '#' followed by exactly
    * six hex digits; three-digit or eight-digit forms and surrounding spaces are rejected.
    */
   private static final Pattern COLOR_PATTERN = Pattern.compile("#[0-9A-Fa-f]{6}");
   /**
    * All three orders delegate to comparePins: converted pins come first in ascending pin value,
    * then native entries, with ties broken by zone key and then by the entry's index in its
    * authored array.
    */
   private static final Comparator<WorldGenMembershipView.ZoneWorldMembership> WORLD_ORDER = (left, right) -> comparePins(
      left.convertedOrder(), left.pinned(), left.zoneKey(), left.sourceIndex(), right.convertedOrder(), right.pinned(), right.zoneKey(), right.sourceIndex()
   );
   private static final Comparator<WorldGenMembershipView.ZoneColorClaim> COLOR_ORDER = (left, right) -> comparePins(
      left.convertedRank(), left.pinned(), left.zoneKey(), left.sourceIndex(), right.convertedRank(), right.pinned(), right.zoneKey(), right.sourceIndex()
   );
   private static final Comparator<WorldGenMembershipView.ZoneUniqueRule> UNIQUE_ORDER = (left, right) -> comparePins(
      left.convertedRank(), left.pinned(), left.zoneKey(), left.sourceIndex(), right.convertedRank(), right.pinned(), right.zoneKey(), right.sourceIndex()
   );
   /**
    * Distinct world keys in the shared canonical order; the LinkedHashSet keeps that order for
    * callers of zoneParentKeys.
    */
   private final Set<String> parentKeys;
   /**
    * Keyed by world. A world appears here, and in the two maps below, only when buildWorld found
    * no collision for it.
    */
   private final Map<String, List<WorldGenMembershipView.ZoneWorldMembership>> zones;
   private final Map<String, List<WorldGenMembershipView.ZoneColorClaim>> colorClaims;
   private final Map<String, List<WorldGenMembershipView.ZoneUniqueRule>> uniqueRules;
   /**
    * World key to the first collision message found for that world; requireValid throws this
    * message for any lookup on that world.
    */
   private final Map<String, String> invalidCollections;

   WorldGenZoneMembershipView(
      @Nonnull Map<String, ? extends ZoneAsset> effectiveZones, @Nonnull Collection<String> canonicalWorldKeys, @Nonnull Consumer<String> warnings
   ) {
      // Duplicate world keys are dropped before sorting, so each parent gets exactly one candidate
      // list and one buildWorld pass.
      List<String> sortedParents = canonicalWorldKeys.stream().distinct().sorted(CANONICAL_KEY_ORDER).toList();
      this.parentKeys = Collections.unmodifiableSet(new LinkedHashSet<>(sortedParents));
      LinkedHashMap<String, List<WorldGenMembershipView.ZoneWorldMembership>> candidates = new LinkedHashMap<>();

      // Every parent gets an empty list up front, so a parent with no child zones still ends up
      // with empty, valid collections rather than being absent.
      for (String parent : sortedParents) {
         candidates.put(parent, new ArrayList<>());
      }

      ArrayList<java.util.Map.Entry<String, ? extends ZoneAsset>> children = new ArrayList<>(effectiveZones.entrySet());
      // Children are processed in canonical key order so each parent's candidate list, and
      // therefore the warning order, does not depend on the iteration order of the incoming map.
      children.sort((first, second) -> CANONICAL_KEY_ORDER.compare(first.getKey(), second.getKey()));

      for (java.util.Map.Entry<String, ? extends ZoneAsset> child : children) {
         for (WorldGenMembershipView.ZoneWorldMembership membership : resolve(child.getKey(), child.getValue().getWorlds(), sortedParents, warnings)) {
            // resolve only returns memberships whose worldKey is one of sortedParents, so this get
            // never returns null.
            candidates.get(membership.worldKey()).add(membership);
         }
      }

      LinkedHashMap<String, List<WorldGenMembershipView.ZoneWorldMembership>> builtZones = new LinkedHashMap<>();
      LinkedHashMap<String, List<WorldGenMembershipView.ZoneColorClaim>> builtColorClaims = new LinkedHashMap<>();
      LinkedHashMap<String, List<WorldGenMembershipView.ZoneUniqueRule>> builtUniqueRules = new LinkedHashMap<>();
      LinkedHashMap<String, String> builtInvalidCollections = new LinkedHashMap<>();

      // Parents are built one at a time; the four builder maps are filled as a side effect of
      // buildWorld and frozen below.
      for (String parent : sortedParents) {
         buildWorld(parent, candidates.get(parent), builtZones, builtColorClaims, builtUniqueRules, builtInvalidCollections, warnings);
      }

      // Map.copyOf makes the stored maps immutable; their iteration order is not kept, which is
      // fine because they are only read by key.
      this.zones = Map.copyOf(builtZones);
      this.colorClaims = Map.copyOf(builtColorClaims);
      this.uniqueRules = Map.copyOf(builtUniqueRules);
      this.invalidCollections = Map.copyOf(builtInvalidCollections);
   }

   @Nonnull
   @Override
   public WorldGenMembershipView.BiomeCollection biomes(@Nonnull String zoneKey) {
      // Biome membership is not handled by this view, so every zone reports the empty collection
      // and no biome parents exist.
      return WorldGenMembershipView.BiomeCollection.EMPTY;
   }

   @Nonnull
   @Override
   public Set<String> biomeParentKeys() {
      return Set.of();
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.ZoneWorldMembership> zones(@Nonnull String worldKey) throws WorldGenCompositionException {
      // The validity check runs before the lookup so a collided world throws rather than silently
      // returning an empty list.
      this.requireValid(worldKey);
      // A key that was never a parent is not in invalidCollections either, so it returns an empty
      // list rather than throwing.
      return this.zones.getOrDefault(worldKey, List.of());
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.ZoneColorClaim> colorClaims(@Nonnull String worldKey) throws WorldGenCompositionException {
      this.requireValid(worldKey);
      return this.colorClaims.getOrDefault(worldKey, List.of());
   }

   @Nonnull
   @Override
   public List<WorldGenMembershipView.ZoneUniqueRule> uniqueRules(@Nonnull String worldKey) throws WorldGenCompositionException {
      this.requireValid(worldKey);
      return this.uniqueRules.getOrDefault(worldKey, List.of());
   }

   @Nonnull
   @Override
   public Set<String> zoneParentKeys() {
      return this.parentKeys;
   }

   /**
    * Throws WorldGenCompositionException carrying the stored collision message when the world was
    * marked invalid by buildWorld; otherwise does nothing.
    */
   private void requireValid(@Nonnull String worldKey) throws WorldGenCompositionException {
      String failure = this.invalidCollections.get(worldKey);
      if (failure != null) {
         throw new WorldGenCompositionException(failure);
      }
   }

   /**
    * Static so a single zone's memberships can be resolved without building a whole view. Null
    * array entries are skipped without a warning, and each result's sourceIndex is the entry's
    * position in the original array, nulls included.
    */
   @Nonnull
   static List<WorldGenMembershipView.ZoneWorldMembership> resolve(
      @Nonnull String zoneKey,
      @Nonnull WorldMembershipValue[] memberships,
      @Nonnull Collection<String> canonicalWorldKeys,
      @Nonnull Consumer<String> warnings
   ) {
      // Sorted again here because resolve can be called directly with an unsorted collection;
      // canonicalParent depends on this order when several keys match case-insensitively.
      List<String> canonicalParents = canonicalWorldKeys.stream().distinct().sorted(CANONICAL_KEY_ORDER).toList();
      // Duplicates are counted by exact string, so 'Forest' twice is a duplicate while 'Forest'
      // and 'forest' are not; the latter pair reaches resolveMembership, where a case mismatch is
      // skipped with a warning.
      Set<String> duplicateWorlds = duplicateWorlds(memberships);
      HashSet<String> reportedDuplicateWorlds = new HashSet<>();
      ArrayList<WorldGenMembershipView.ZoneWorldMembership> resolved = new ArrayList<>(memberships.length);

      for (int i = 0; i < memberships.length; i++) {
         WorldMembershipValue membership = memberships[i];
         if (membership != null) {
            String world = membership.getWorld();
            // A null world is never counted as a duplicate; it falls through to resolveMembership,
            // which reports it as a missing parent with an empty key.
            if (world == null || !duplicateWorlds.contains(world)) {
               WorldGenMembershipView.ZoneWorldMembership value = resolveMembership(zoneKey, membership, i, canonicalParents, warnings);
               if (value != null) {
                  resolved.add(value);
               }
            } else if (reportedDuplicateWorlds.add(world)) {
               warnings.accept(
                  "WG-MEMBER-DUPLICATE: Zone child '" + zoneKey + "' declares parent '" + world + "' more than once. All duplicate memberships are skipped."
               );
            }
         }
      }

      return List.copyOf(resolved);
   }

   /**
    * Returns the lowercase form of a valid color, for example '#FFAA00' becomes '#ffaa00', and
    * throws IllegalArgumentException for anything parseColor rejects.
    */
   @Nonnull
   static String normalizeConverterColor(@Nonnull String value) {
      ParsedColor color = parseColor(value);
      if (color == null) {
         throw new IllegalArgumentException("Invalid six-digit color: " + value);
      } else {
         return color.text;
      }
   }

   /**
    * Returns null whenever the membership must be skipped: unknown parent, case-only mismatch,
    * invalid pin, or duplicate colors. Invalid individual color or unique rows only drop that row,
    * not the membership.
    */
   @Nullable
   private static WorldGenMembershipView.ZoneWorldMembership resolveMembership(
      @Nonnull String zoneKey,
      @Nonnull WorldMembershipValue value,
      int sourceIndex,
      @Nonnull List<String> canonicalParents,
      @Nonnull Consumer<String> warnings
   ) {
      String authoredWorld = value.getWorld();
      // A missing world is looked up as the empty string so it produces a missing-parent warning
      // instead of a NullPointerException.
      String lookupKey = authoredWorld == null ? "" : authoredWorld;
      String canonicalWorld = canonicalParent(lookupKey, canonicalParents);
      if (canonicalWorld == null) {
         warnings.accept(
            "WG-MEMBER-MISSING-PARENT: Zone child '" + zoneKey + "' references missing parent '" + lookupKey + "'. Membership is skipped."
         );
         return null;
      } else if (!canonicalWorld.equals(lookupKey)) {
         warnings.accept(
            "WG-MEMBER-CASE-COLLISION: Zone key '"
               + lookupKey
               + "' differs only by case from canonical key '"
               + canonicalWorld
               + "'. Membership is skipped."
         );
         return null;
      } else {
         WorldGenZoneMembershipView.Pin order = classifyPin(
            value.getOrder(),
            value.isConvertedPin(),
            "WG-MEMBER-NATIVE-ORDER: Zone child '"
               + zoneKey
               + "' parent '"
               + canonicalWorld
               + "' sets converter-only Order without ConvertedPin. Order is ignored and the membership is ordered as native.",
            "WG-MEMBER-PIN-INVALID: Zone child '"
               + zoneKey
               + "' parent '"
               + canonicalWorld
               + "' has ConvertedPin without a nonnegative Order. Membership is skipped.",
            warnings
         );
         // Null means ConvertedPin was set without a nonnegative Order, and classifyPin has
         // already emitted the warning.
         if (order == null) {
            return null;
         } else {
            List<WorldGenMembershipView.ZoneColorClaim> colors = resolveColors(zoneKey, canonicalWorld, value.getColors(), warnings);
            // resolveColors returns null only when the same color is claimed twice in this
            // membership, which rejects the whole membership.
            if (colors == null) {
               return null;
            } else {
               List<WorldGenMembershipView.ZoneUniqueRule> rules = resolveUniqueRules(zoneKey, canonicalWorld, value.getUniqueZones(), warnings);
               return new WorldGenMembershipView.ZoneWorldMembership(
                  zoneKey, canonicalWorld, order.convertedPin, order.value, colors, rules, sourceIndex
               );
            }
         }
      }
   }

   /**
    * Works in two passes: first parse every color and count claims per RGB value, then, only if no
    * RGB repeats, classify ranks and build claims. Each claim's sourceIndex is its position in the
    * authored Colors array.
    */
   @Nullable
   private static List<WorldGenMembershipView.ZoneColorClaim> resolveColors(
      @Nonnull String zoneKey, @Nonnull String world, @Nonnull ColorClaimValue[] values, @Nonnull Consumer<String> warnings
   ) {
      WorldGenZoneMembershipView.ParsedColor[] parsed = new WorldGenZoneMembershipView.ParsedColor[values.length];
      // Counts are keyed by numeric RGB, so '#FFAA00' and '#ffaa00' count as the same color; the
      // linked map keeps first-appearance order for the duplicate warnings.
      LinkedHashMap<Integer, Integer> counts = new LinkedHashMap<>();

      for (int i = 0; i < values.length; i++) {
         ColorClaimValue value = values[i];
         if (value != null) {
            String raw = value.getColor();
            WorldGenZoneMembershipView.ParsedColor color = parseColor(raw);
            if (color == null) {
               // An unparseable color only drops this row; its parsed slot stays null so the
               // second pass skips it.
               invalidColor(zoneKey, world, "Colors[" + i + "].Color", raw, warnings);
            } else {
               parsed[i] = color;
               counts.merge(color.rgb, 1, Integer::sum);
            }
         }
      }

      boolean duplicate = false;

      for (java.util.Map.Entry<Integer, Integer> entry : counts.entrySet()) {
         // One warning is emitted per repeated color, and all of them are reported before the
         // membership is rejected.
         if (entry.getValue() >= 2) {
            duplicate = true;
            warnings.accept(
               "WG-COLOR-DUPLICATE: World '"
                  + world
                  + "' zone '"
                  + zoneKey
                  + "' claims color '"
                  + colorText(entry.getKey())
                  + "' more than once. The membership is skipped."
            );
         }
      }

      if (duplicate) {
         return null;
      } else {
         ArrayList<WorldGenMembershipView.ZoneColorClaim> claims = new ArrayList<>();

         for (int i = 0; i < values.length; i++) {
            ColorClaimValue value = values[i];
            WorldGenZoneMembershipView.ParsedColor color = parsed[i];
            // Null rows and rows that failed to parse are skipped here, since their parsed slot is
            // null.
            if (value != null && color != null) {
               WorldGenZoneMembershipView.Pin rank = classifyPin(
                  value.getRank(),
                  value.isConvertedPin(),
                  "WG-COLOR-NATIVE-RANK: Zone '"
                     + zoneKey
                     + "' world '"
                     + world
                     + "' color '"
                     + color.text
                     + "' sets converter-only Rank without ConvertedPin. Rank is ignored and the claim is ordered as native.",
                  "WG-COLOR-PIN-INVALID: Zone '"
                     + zoneKey
                     + "' world '"
                     + world
                     + "' color '"
                     + color.text
                     + "' has ConvertedPin without a nonnegative Rank. Claim is skipped.",
                  warnings
               );
               // A claim with an invalid converted pin is dropped on its own; the remaining claims
               // of the membership are kept.
               if (rank != null) {
                  claims.add(
                     new WorldGenMembershipView.ZoneColorClaim(zoneKey, world, color.text, color.rgb, rank.convertedPin, rank.value, i)
                  );
               }
            }
         }

         return List.copyOf(claims);
      }
   }

   /**
    * Never returns null: invalid or exactly duplicated rules are dropped individually and the
    * membership itself is kept. Uses the same two-pass shape as resolveColors, keyed by
    * UniqueIdentity instead of RGB.
    */
   @Nonnull
   private static List<WorldGenMembershipView.ZoneUniqueRule> resolveUniqueRules(
      @Nonnull String zoneKey, @Nonnull String world, @Nonnull UniqueZoneValue[] values, @Nonnull Consumer<String> warnings
   ) {
      WorldGenZoneMembershipView.ParsedUniqueRule[] parsed = new WorldGenZoneMembershipView.ParsedUniqueRule[values.length];
      // The record's generated equals and hashCode make rules with the same color, the same parent
      // colors in the same order, and equal radius and padding collide here; [A, B] and [B, A]
      // parents are different identities.
      LinkedHashMap<WorldGenZoneMembershipView.UniqueIdentity, List<Integer>> occurrences = new LinkedHashMap<>();

      for (int i = 0; i < values.length; i++) {
         UniqueZoneValue value = values[i];
         if (value != null) {
            WorldGenZoneMembershipView.ParsedColor color = parseColor(value.getColor());
            if (color == null) {
               invalidColor(zoneKey, world, "UniqueZones[" + i + "].Color", value.getColor(), warnings);
            } else {
               ArrayList<WorldGenZoneMembershipView.ParsedColor> parents = new ArrayList<>(value.getParentColors().length);
               boolean valid = true;

               // Parsing stops at the first bad parent color, so only one warning is emitted per
               // rule and the whole rule is dropped.
               for (int j = 0; j < value.getParentColors().length; j++) {
                  String rawParent = value.getParentColors()[j];
                  WorldGenZoneMembershipView.ParsedColor parent = parseColor(rawParent);
                  if (parent == null) {
                     invalidColor(zoneKey, world, "UniqueZones[" + i + "].ParentColors[" + j + "]", rawParent, warnings);
                     valid = false;
                     break;
                  }

                  parents.add(parent);
               }

               if (valid) {
                  WorldGenZoneMembershipView.UniqueIdentity identity = new WorldGenZoneMembershipView.UniqueIdentity(
                     color.rgb, parents.stream().map(parent -> parent.rgb).toList(), value.getRadius(), value.getPadding()
                  );
                  parsed[i] = new WorldGenZoneMembershipView.ParsedUniqueRule(color, List.copyOf(parents), identity);
                  occurrences.computeIfAbsent(identity, ignored -> new ArrayList<>()).add(i);
               }
            }
         }
      }

      HashSet<Integer> duplicates = new HashSet<>();

      for (List<Integer> indexes : occurrences.values()) {
         // Unlike colors, exact duplicate rules do not reject the membership; every copy is
         // dropped and one warning is given per repeated identity.
         if (indexes.size() >= 2) {
            duplicates.addAll(indexes);
            warnings.accept(
               "WG-UNIQUE-DUPLICATE: Zone '"
                  + zoneKey
                  + "' world '"
                  + world
                  + "' repeats the same unique-placement rule. All exact duplicates are skipped."
            );
         }
      }

      ArrayList<WorldGenMembershipView.ZoneUniqueRule> rules = new ArrayList<>();

      for (int i = 0; i < values.length; i++) {
         UniqueZoneValue value = values[i];
         WorldGenZoneMembershipView.ParsedUniqueRule parsedRule = parsed[i];
         // A rule survives only if it parsed, was not part of a duplicate group, and, below, has a
         // valid pin.
         if (value != null && parsedRule != null && !duplicates.contains(i)) {
            WorldGenZoneMembershipView.Pin rank = classifyPin(
               value.getRank(),
               value.isConvertedPin(),
               "WG-UNIQUE-NATIVE-RANK: Zone '"
                  + zoneKey
                  + "' world '"
                  + world
                  + "' unique rule "
                  + i
                  + " sets converter-only Rank without ConvertedPin. Rank is ignored and the rule is ordered as native.",
               "WG-UNIQUE-PIN-INVALID: Zone '"
                  + zoneKey
                  + "' world '"
                  + world
                  + "' unique rule "
                  + i
                  + " has ConvertedPin without a nonnegative Rank. Rule is skipped.",
               warnings
            );
            if (rank != null) {
               rules.add(
                  new WorldGenMembershipView.ZoneUniqueRule(
                     zoneKey,
                     world,
                     parsedRule.color.text,
                     parsedRule.color.rgb,
                     parsedRule.parents.stream().map(parent -> parent.text).toList(),
                     parsedRule.parents.stream().map(parent -> parent.rgb).toList(),
                     value.getRadius(),
                     value.getPadding(),
                     rank.convertedPin,
                     rank.value,
                     i
                  )
               );
            }
         }
      }

      return List.copyOf(rules);
   }

   /**
    * Collects three kinds of collision message in a fixed order: membership Order pins, then color
    * Rank pins in ascending RGB order, then unique-rule Rank pins. Every collision is warned, but
    * only the first message is kept. On any failure the world is recorded as invalid and nothing
    * else is stored for it.
    */
   private static void buildWorld(
      @Nonnull String world,
      @Nonnull List<WorldGenMembershipView.ZoneWorldMembership> candidates,
      @Nonnull Map<String, List<WorldGenMembershipView.ZoneWorldMembership>> builtZones,
      @Nonnull Map<String, List<WorldGenMembershipView.ZoneColorClaim>> builtColorClaims,
      @Nonnull Map<String, List<WorldGenMembershipView.ZoneUniqueRule>> builtUniqueRules,
      @Nonnull Map<String, String> invalidCollections,
      @Nonnull Consumer<String> warnings
   ) {
      String firstFailure = memberCollision(world, candidates, warnings);
      // The TreeMap groups claims by RGB in ascending numeric order, which fixes both the order of
      // collision checks and the order of the final claim list.
      TreeMap<Integer, List<WorldGenMembershipView.ZoneColorClaim>> claimsByColor = new TreeMap<>();
      ArrayList<WorldGenMembershipView.ZoneUniqueRule> allRules = new ArrayList<>();

      for (WorldGenMembershipView.ZoneWorldMembership candidate : candidates) {
         for (WorldGenMembershipView.ZoneColorClaim claim : candidate.colors()) {
            claimsByColor.computeIfAbsent(claim.rgb(), ignored -> new ArrayList<>()).add(claim);
         }

         allRules.addAll(candidate.uniqueRules());
      }

      ArrayList<WorldGenMembershipView.ZoneColorClaim> orderedClaims = new ArrayList<>();

      for (java.util.Map.Entry<Integer, List<WorldGenMembershipView.ZoneColorClaim>> entry : claimsByColor.entrySet()) {
         String failure = colorCollision(world, entry.getKey(), entry.getValue(), warnings);
         if (firstFailure == null && failure != null) {
            firstFailure = failure;
         }

         // Sorting happens even after a failure is found; the sorted list is simply discarded in
         // that case.
         entry.getValue().sort(COLOR_ORDER);
         // The final claim list is ordered first by RGB and then, within one color, by
         // COLOR_ORDER; for example claims on 0x0000ff all precede claims on 0x00ff00.
         orderedClaims.addAll(entry.getValue());
      }

      // Unique ranks are checked across all rules of the world, not per color, so two zones
      // pinning rank 0 on different colors still collide.
      String uniqueFailure = uniqueCollision(world, allRules, warnings);
      if (firstFailure == null && uniqueFailure != null) {
         firstFailure = uniqueFailure;
      }

      if (firstFailure != null) {
         invalidCollections.put(world, firstFailure);
      } else {
         // Memberships are copied before sorting because candidates is the constructor's working
         // list.
         ArrayList<WorldGenMembershipView.ZoneWorldMembership> orderedZones = new ArrayList<>(candidates);
         orderedZones.sort(WORLD_ORDER);
         allRules.sort(UNIQUE_ORDER);
         builtZones.put(world, List.copyOf(orderedZones));
         builtColorClaims.put(world, List.copyOf(orderedClaims));
         builtUniqueRules.put(world, List.copyOf(allRules));
      }
   }

   /**
    * Only pinned memberships take part; native ones never collide. Returns the message for the
    * lowest colliding Order, or null when every pinned Order in this world is distinct.
    */
   @Nullable
   private static String memberCollision(
      @Nonnull String world,
      @Nonnull List<WorldGenMembershipView.ZoneWorldMembership> memberships,
      @Nonnull Consumer<String> warnings
   ) {
      TreeMap<Integer, List<WorldGenMembershipView.ZoneWorldMembership>> pins = new TreeMap<>();

      for (WorldGenMembershipView.ZoneWorldMembership membership : memberships) {
         if (membership.pinned()) {
            pins.computeIfAbsent(membership.convertedOrder(), ignored -> new ArrayList<>()).add(membership);
         }
      }

      String firstFailure = null;

      for (java.util.Map.Entry<Integer, List<WorldGenMembershipView.ZoneWorldMembership>> entry : pins.entrySet()) {
         // The group is sorted by zone key so the message names the same two children on every
         // run; with three or more children only the first two are named.
         if (entry.getValue().size() >= 2) {
            entry.getValue().sort(Comparator.comparing(WorldGenMembershipView.ZoneWorldMembership::zoneKey, CANONICAL_KEY_ORDER));
            String message = "WG-MEMBER-ORDER-COLLISION: Zone parent '"
               + world
               + "' has converter Order "
               + entry.getKey()
               + " on children '"
               + entry.getValue().get(0).zoneKey()
               + "' and '"
               + entry.getValue().get(1).zoneKey()
               + "'. The parent collection is invalid.";
            warnings.accept(message);
            if (firstFailure == null) {
               firstFailure = message;
            }
         }
      }

      return firstFailure;
   }

   /**
    * Pins are compared only among claims on the single RGB value passed in, so equal ranks on
    * different colors are allowed.
    */
   @Nullable
   private static String colorCollision(
      @Nonnull String world, int rgb, @Nonnull List<WorldGenMembershipView.ZoneColorClaim> claims, @Nonnull Consumer<String> warnings
   ) {
      // The TreeMap keeps ranks ascending, so the returned message is the one for the lowest
      // colliding rank.
      TreeMap<Integer, List<WorldGenMembershipView.ZoneColorClaim>> pins = new TreeMap<>();

      for (WorldGenMembershipView.ZoneColorClaim claim : claims) {
         if (claim.pinned()) {
            pins.computeIfAbsent(claim.convertedRank(), ignored -> new ArrayList<>()).add(claim);
         }
      }

      String firstFailure = null;

      for (java.util.Map.Entry<Integer, List<WorldGenMembershipView.ZoneColorClaim>> entry : pins.entrySet()) {
         if (entry.getValue().size() >= 2) {
            entry.getValue().sort(Comparator.comparing(WorldGenMembershipView.ZoneColorClaim::zoneKey, CANONICAL_KEY_ORDER));
            String message = "WG-COLOR-RANK-COLLISION: World '"
               + world
               + "' color '"
               + colorText(rgb)
               + "' has converter Rank "
               + entry.getKey()
               + " on zones '"
               + entry.getValue().get(0).zoneKey()
               + "' and '"
               + entry.getValue().get(1).zoneKey()
               + "'. The color mapping is invalid.";
            warnings.accept(message);
            if (firstFailure == null) {
               firstFailure = message;
            }
         }
      }

      return firstFailure;
   }

   @Nullable
   private static String uniqueCollision(
      @Nonnull String world, @Nonnull List<WorldGenMembershipView.ZoneUniqueRule> rules, @Nonnull Consumer<String> warnings
   ) {
      TreeMap<Integer, List<WorldGenMembershipView.ZoneUniqueRule>> pins = new TreeMap<>();

      for (WorldGenMembershipView.ZoneUniqueRule rule : rules) {
         if (rule.pinned()) {
            pins.computeIfAbsent(rule.convertedRank(), ignored -> new ArrayList<>()).add(rule);
         }
      }

      String firstFailure = null;

      for (java.util.Map.Entry<Integer, List<WorldGenMembershipView.ZoneUniqueRule>> entry : pins.entrySet()) {
         if (entry.getValue().size() >= 2) {
            // UNIQUE_ORDER is used here because all entries share a pinned rank, so it reduces to
            // zone key and then source index; two rules from the same zone can be named together.
            entry.getValue().sort(UNIQUE_ORDER);
            String message = "WG-UNIQUE-RANK-COLLISION: World '"
               + world
               + "' has converter unique-rule Rank "
               + entry.getKey()
               + " on '"
               + entry.getValue().get(0).zoneKey()
               + "' and '"
               + entry.getValue().get(1).zoneKey()
               + "'. The unique-rule sequence is invalid.";
            warnings.accept(message);
            if (firstFailure == null) {
               firstFailure = message;
            }
         }
      }

      return firstFailure;
   }

   /**
    * Returns NATIVE when ConvertedPin is off, a pinned value when it is on with a value of zero or
    * more, and null otherwise. For example Order 3 without ConvertedPin gives NATIVE plus a
    * warning, while ConvertedPin with Order -1 or no Order gives null and a warning.
    */
   @Nullable
   private static WorldGenZoneMembershipView.Pin classifyPin(
      @Nullable Integer value, boolean convertedPin, @Nonnull String nativeWarning, @Nonnull String invalidWarning, @Nonnull Consumer<String> warnings
   ) {
      // Without ConvertedPin the authored value is dropped entirely, so native entries never carry
      // a pin value into sorting or collision checks.
      if (!convertedPin) {
         if (value != null) {
            warnings.accept(nativeWarning);
         }

         return WorldGenZoneMembershipView.Pin.NATIVE;
      } else if (value != null && value >= 0) {
         return new WorldGenZoneMembershipView.Pin(value, true);
      } else {
         warnings.accept(invalidWarning);
         return null;
      }
   }

   /**
    * Only reports; the caller decides what gets dropped. The field path such as 'Colors[2].Color'
    * tells the author which row was rejected.
    */
   private static void invalidColor(
      @Nonnull String zoneKey, @Nonnull String world, @Nonnull String field, @Nullable String value, @Nonnull Consumer<String> warnings
   ) {
      warnings.accept(
         "WG-COLOR-INVALID: Zone '"
            + zoneKey
            + "' world '"
            + world
            + "' field '"
            + field
            + "' has invalid six-digit color '"
            + value
            + "'. Containing row is skipped."
      );
   }

   @Nonnull
   private static Set<String> duplicateWorlds(@Nonnull WorldMembershipValue[] memberships) {
      HashMap<String, Integer> counts = new HashMap<>();

      for (WorldMembershipValue membership : memberships) {
         if (membership != null && membership.getWorld() != null) {
            counts.merge(membership.getWorld(), 1, Integer::sum);
         }
      }

      HashSet<String> duplicates = new HashSet<>();

      for (java.util.Map.Entry<String, Integer> entry : counts.entrySet()) {
         if (entry.getValue() > 1) {
            duplicates.add(entry.getKey());
         }
      }

      return duplicates;
   }

   /**
    * Exact matches are tried over the whole list before any case-insensitive match, so an exact
    * key wins even if a case-variant sorts earlier. With case-insensitive matches only, the first
    * in the list's order is returned.
    */
   @Nullable
   private static String canonicalParent(@Nonnull String authored, @Nonnull List<String> canonicalParents) {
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

   @Nullable
   private static WorldGenZoneMembershipView.ParsedColor parseColor(@Nullable String value) {
      if (value != null && COLOR_PATTERN.matcher(value).matches()) {
         // The pattern guarantees six hex digits, so parseInt never fails and the value is between
         // 0 and 0xFFFFFF; for example '#00FF0a' gives 65290.
         int rgb = Integer.parseInt(value.substring(1), 16);
         return new WorldGenZoneMembershipView.ParsedColor(rgb, colorText(rgb));
      } else {
         return null;
      }
   }

   @Nonnull
   private static String colorText(int rgb) {
      // Formats as lowercase hex padded to six digits, so 255 becomes '#0000ff'; Locale.ROOT keeps
      // the output the same on every default locale.
      return String.format(Locale.ROOT, "#%06x", rgb);
   }

   private static int comparePins(
      @Nullable Integer leftPin,
      boolean leftConverted,
      @Nonnull String leftKey,
      int leftIndex,
      @Nullable Integer rightPin,
      boolean rightConverted,
      @Nonnull String rightKey,
      int rightIndex
   ) {
      if (leftConverted != rightConverted) {
         // A converted pin always sorts before a native entry, whatever their keys.
         return leftConverted ? -1 : 1;
      } else {
         if (leftConverted) {
            // Both sides are converted here, and classifyPin only marks an entry converted when
            // its value is non-null, so unboxing is safe.
            int pinComparison = Integer.compare(leftPin, rightPin);
            if (pinComparison != 0) {
               return pinComparison;
            }
         }

         // Native entries, and converted entries with equal pins, fall back to zone key and then
         // source index; for example native zones 'b' and 'a' sort as 'a', 'b'.
         int keyComparison = CANONICAL_KEY_ORDER.compare(leftKey, rightKey);
         return keyComparison != 0 ? keyComparison : Integer.compare(leftIndex, rightIndex);
      }
   }

   /**
    * text is the lowercase normalized form produced by colorText, not the authored string.
    */
   private record ParsedColor(int rgb, String text) {
   }

   /**
    * Keeps the parsed color and parents between the two passes of resolveUniqueRules so they are
    * not parsed twice.
    */
   private record ParsedUniqueRule(
      WorldGenZoneMembershipView.ParsedColor color,
      List<WorldGenZoneMembershipView.ParsedColor> parents,
      WorldGenZoneMembershipView.UniqueIdentity identity
   ) {
   }

   /**
    * Used only as a map key for exact-duplicate detection; rank and ConvertedPin are not part of
    * it, so rules that differ only in rank still count as duplicates.
    */
   private record UniqueIdentity(int rgb, List<Integer> parentRgbs, int radius, int padding) {
   }

   /**
    * A null value with convertedPin false means native ordering; a pinned instance always carries
    * a nonnegative value.
    */
   private record Pin(@Nullable Integer value, boolean convertedPin) {
      /**
       * Shared instance returned for every native entry.
       */
      private static final WorldGenZoneMembershipView.Pin NATIVE = new WorldGenZoneMembershipView.Pin(null, false);
   }
}
