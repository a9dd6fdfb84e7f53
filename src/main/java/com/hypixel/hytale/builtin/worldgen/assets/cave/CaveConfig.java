/*
 * Turns a named cave configuration into a CaveGenerator from the cave types that the membership
 * view lists under its id. build derives one seed for the whole configuration and builds each
 * listed type with the shared build context and unique-name counter. It skips unpinned types whose
 * graph reaches an anonymous node and logs a warning for each. findAnonymousNode runs the same
 * anonymous-node check without building anything.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.cave.CaveGenerator;
import com.hypixel.hytale.builtin.worldgen.cave.CaveType;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CaveConfig {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private final String id;
   public CaveConfig(
      @Nonnull final String id
   ) {
      this.id = id;
   }

   @Nonnull
   public String getId() {
      return this.id;
   }

   /**
    * Types are built in the order memberships.caveTypes returns them, and that order is kept in
    * the generator's array; an empty list gives CaveGenerator an empty array.
    */
   @Nonnull
   public CaveGenerator build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull CaveConfig.BuildContext context, @Nonnull CaveConfig.UniqueNameContext names, @Nonnull WorldGenMembershipView memberships) throws WorldGenCompositionException {
      try {
         SeedString<?> caveSeed = seed.append(".CaveGenerator");
         ArrayList<CaveType> caveTypes = new ArrayList<>();

         for (WorldGenMembershipView.CaveTypeOccurrence occurrence : memberships.caveTypes(this.getId())) {
            // Unpinned memberships that reach an anonymous node are skipped
            String anonymousNode = occurrence.pinned() ? null : occurrence.caveType().findAnonymousNode(context);
            // Only an unpinned occurrence can have a name here, so a pinned one is built even if
            // its graph reaches an anonymous node.
            if (anonymousNode != null) {
               LOGGER.at(Level.WARNING)
                  .log(
                     "WG-CAVE-NATIVE-ANONYMOUS: CaveType '%s' membership in CaveConfig '%s' reaches anonymous CaveNode '%s'. "
                        + "Membership is skipped. Copy the graph with explicit SeedName values or use a new named graph.",
                     occurrence.caveTypeKey(),
                     this.getId(),
                     anonymousNode
                  );
            } else {
               caveTypes.add(occurrence.caveType().build(caveSeed, context, names));
            }
         }

         return new CaveGenerator(caveTypes.toArray(CaveType[]::new));
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Invalid values raised while building any listed type are rethrown tagged with this
         // configuration's id.
         throw exception.forAsset("CaveConfig", this.id);
      }
   }

   /**
    * Returns the first anonymous node in membership order, checking pinned types too, unlike
    * build; null means no listed type reaches one.
    */
   @Nullable
   public String findAnonymousNode(@Nonnull WorldGenMembershipView memberships, @Nonnull Function<String, CaveNodeAsset> resolver) throws WorldGenCompositionException {
      for (WorldGenMembershipView.CaveTypeOccurrence occurrence : memberships.caveTypes(this.getId())) {
         String anonymousNode = occurrence.caveType().findAnonymousNode(resolver);
         if (anonymousNode != null) {
            return anonymousNode;
         }
      }

      return null;
   }

   public interface BuildContext extends CaveNodeAsset.BuildContext {
   }

   /**
    * Counters are kept per base: the first request for "cave" returns "cave0" and the next
    * "cave1", and count then reports 2.
    */
   public static final class UniqueNameContext {
      private final Map<String, Integer> counters = new LinkedHashMap<>();

      public UniqueNameContext() {
      }

      @Nonnull
      public String getUniqueName(@Nonnull String base) {
         int i = this.counters.getOrDefault(base, 0);
         this.counters.put(base, i + 1);
         return base + i;
      }

      public int count(@Nonnull String base) {
         return this.counters.getOrDefault(base, 0);
      }
   }
}
