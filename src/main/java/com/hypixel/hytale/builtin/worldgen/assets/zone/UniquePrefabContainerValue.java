/*
 * Builds a zone's UniquePrefabContainer from the list of unique prefab placement occurrences. One
 * container seed is derived from the parent seed. Each occurrence's membership then builds its
 * generator from that seed plus the occurrence's own suffix. Generators keep the list order, and
 * an empty list yields a container with no generators. The class has only a private constructor
 * and is used through the static build.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.prefab.unique.UniquePrefabGenerator;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.List;

import javax.annotation.Nonnull;

public final class UniquePrefabContainerValue {
   private UniquePrefabContainerValue() {
   }

   @Nonnull
   static UniquePrefabContainer build(
      @Nonnull SeedString<? extends SeedResource> parentSeed,
      @Nonnull ZoneAsset.BuildContext context,
      @Nonnull List<WorldGenMembershipView.PlacementOccurrence<UniquePrefabZoneMembership>> occurrences
   ) throws WorldGenCompositionException {
      // Every generator seed extends this one container seed, so changing the appended text
      // reseeds all generators in the zone.
      SeedString<?> containerSeed = parentSeed.append(".UniquePrefabContainer");
      UniquePrefabGenerator[] generators = new UniquePrefabGenerator[occurrences.size()];

      for (int i = 0; i < generators.length; i++) {
         WorldGenMembershipView.PlacementOccurrence<UniquePrefabZoneMembership> occurrence = occurrences.get(i);
         // Because occurrence.seedSuffix() is appended per occurrence, two memberships with
         // identical settings can still get different seeds.
         generators[i] = occurrence.membership().build(containerSeed.append(occurrence.seedSuffix()), context);
      }

      // The container receives only the container seed's hashCode as an int, not the SeedString
      // itself.
      return new UniquePrefabContainer(containerSeed.hashCode(), generators);
   }
}
