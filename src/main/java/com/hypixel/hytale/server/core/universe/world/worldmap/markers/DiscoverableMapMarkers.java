/*
 * Finds which discoverable block map markers a player can see, and reveals or hides markers in the
 * per-world data of the world the player is in. A view query takes the player's eye position and
 * look direction and turns the field of view into a minimum cosine. It then runs every block
 * marker in the world through a thread-local Collector, which tests each marker against the view
 * cone. Hits go to a collection, a visitor, or both. Because the Collector is reused per thread,
 * traversals cannot nest, and the marker ID set from getThreadLocalMarkerIdSet cannot be taken
 * while a traversal runs.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.function.consumer.TriIntObjectConsumer;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerWorldData;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DiscoverableMapMarkers {
   private DiscoverableMapMarkers() {
   }

   /**
    * Returns false when the player is in no world, as reveal and hide do; otherwise the per-world
    * data gives the answer.
    */
   public static boolean isRevealed(@Nonnull Player player, @Nonnull String markerId) {
      PlayerWorldData perWorldData = getPerWorldData(player);
      return perWorldData != null && perWorldData.isMarkerRevealed(markerId);
   }

   public static boolean reveal(@Nonnull Player player, @Nonnull String markerId) {
      PlayerWorldData perWorldData = getPerWorldData(player);
      return perWorldData != null && perWorldData.revealMarker(markerId);
   }

   public static boolean hide(@Nonnull Player player, @Nonnull String markerId) {
      PlayerWorldData perWorldData = getPerWorldData(player);
      return perWorldData != null && perWorldData.hideMarker(markerId);
   }

   public static void collectMarkersInView(
      @Nonnull Player player,
      @Nonnull ComponentAccessor<EntityStore> componentAccessor,
      float fieldOfViewDegrees,
      double maxDistance,
      boolean includeRevealed,
      @Nonnull Collection<String> out
   ) {
      // Adds the ID of each matching marker to out; if out is a set, an ID found at several
      // positions is stored once.
      traverseMarkersInView(player, componentAccessor, fieldOfViewDegrees, maxDistance, includeRevealed, out, null);
   }

   public static void forEachMarkerInView(
      @Nonnull Player player,
      @Nonnull ComponentAccessor<EntityStore> componentAccessor,
      float fieldOfViewDegrees,
      double maxDistance,
      boolean includeRevealed,
      @Nonnull TriIntObjectConsumer<String> visitor
   ) {
      // Calls the visitor with the block coordinates and ID of each matching marker.
      traverseMarkersInView(player, componentAccessor, fieldOfViewDegrees, maxDistance, includeRevealed, null, visitor);
   }

   private static void traverseMarkersInView(
      @Nonnull Player player,
      @Nonnull ComponentAccessor<EntityStore> componentAccessor,
      float fieldOfViewDegrees,
      double maxDistance,
      boolean includeRevealed,
      @Nullable Collection<String> out,
      @Nullable TriIntObjectConsumer<String> visitor
   ) {
      // The arguments are checked first, so bad values throw even when the player has no world or
      // entity.
      checkViewCone(fieldOfViewDegrees, maxDistance);
      World world = player.getWorld();
      if (world != null) {
         Ref<EntityStore> ref = player.getReference();
         // With no world or no valid entity reference, nothing is reported and no error is raised.
         if (ref != null && ref.isValid()) {
            Transform look = TargetUtil.getLook(ref, componentAccessor);
            Vector3d eye = look.getPosition();
            Vector3d direction = look.getDirection();
            // The cone test uses the cosine of half the field of view: 90 degrees gives about
            // 0.707 and 360 degrees gives -1.
            double minCosine = Math.cos(Math.toRadians(fieldOfViewDegrees * 0.5));
            PlayerWorldData playerData = player.getPlayerConfigData().getPerWorldData(world.getName());
            // try-with-resources releases the thread-local collector even if a sink throws, so the
            // next traversal on this thread can acquire it.
            try (
               DiscoverableMapMarkers.Collector collector = DiscoverableMapMarkers.Collector.acquire(
                  includeRevealed, maxDistance, minCosine, eye, direction, playerData, out, visitor
               )
            ) {
               BlockMapMarkersResource.get(world).forEach(collector);
            }
         }
      }
   }

   @Nonnull
   public static ObjectSet<String> getThreadLocalMarkerIdSet() {
      // Lends this thread's reusable set, emptied; it can serve as out for collectMarkersInView,
      // and its contents last only until the next call on this thread.
      DiscoverableMapMarkers.Collector collector = DiscoverableMapMarkers.Collector.LOCAL.get();
      if (collector.inUse) {
         throw new IllegalStateException(
            "A marker view cone traversal is running on this thread, so its marker ID set cannot be cleared"
         );
      } else {
         collector.collectionResource.clear();
         return collector.collectionResource;
      }
   }

   static void checkViewCone(float fieldOfViewDegrees, double maxDistance) {
      // The negated comparisons make NaN fail as well; the field of view must lie in (0, 360] and
      // the distance must be positive and finite.
      if (Float.isFinite(fieldOfViewDegrees) && !(fieldOfViewDegrees <= 0.0F) && !(fieldOfViewDegrees > 360.0F)) {
         if (!Double.isFinite(maxDistance) || maxDistance <= 0.0) {
            throw new IllegalArgumentException("Max distance must be finite and >0 but was given " + maxDistance);
         }
      } else {
         throw new IllegalArgumentException("Field of view must be >0 and <=360 degrees but was given " + fieldOfViewDegrees);
      }
   }

   static boolean isInViewCone(
      double toTargetX,
      double toTargetY,
      double toTargetZ,
      double dirX,
      double dirY,
      double dirZ,
      double minCosine,
      double maxDistanceSq
   ) {
      double distanceSq = toTargetX * toTargetX + toTargetY * toTargetY + toTargetZ * toTargetZ;
      if (distanceSq > maxDistanceSq) {
         return false;
      } else {
         // The test matches the angle only when the direction has length 1. With minCosine about
         // 0.707, direction (1, 0, 0) and target (1, 0, 1): dot 1, dot squared 1, against about
         // 0.5 times distance squared 2, so the target sits on the 45-degree edge. A target at the
         // eye has distance 0 and passes. At minCosine -1 every target in range passes.
         double dot = toTargetX * dirX + toTargetY * dirY + toTargetZ * dirZ;
         // Compares squared cosines to avoid a square root; cones wider than 180 degrees take the complement
         return minCosine >= 0.0
            ? dot >= 0.0 && dot * dot >= minCosine * minCosine * distanceSq
            : dot >= 0.0 || dot * dot <= minCosine * minCosine * distanceSq;
      }
   }

   @Nullable
   private static PlayerWorldData getPerWorldData(@Nonnull Player player) {
      World world = player.getWorld();
      return world == null ? null : player.getPlayerConfigData().getPerWorldData(world.getName());
   }

   /**
    * Reusable per-thread marker visitor that holds one traversal's settings: acquire fills it and
    * marks it in use, and close empties it. The look vectors are copied into scalar fields.
    */
   static class Collector implements TriIntObjectConsumer<BlockMapMarkersResource.BlockMapMarkerData>, AutoCloseable {
      private static final ThreadLocal<DiscoverableMapMarkers.Collector> LOCAL = ThreadLocal.withInitial(DiscoverableMapMarkers.Collector::new);
      protected boolean inUse;
      protected double minCosine;
      protected double maxDistanceSq;
      protected boolean includeRevealed;
      protected double eyeX;
      protected double eyeY;
      protected double eyeZ;
      protected double dirX;
      protected double dirY;
      protected double dirZ;
      @Nullable
      protected PlayerWorldData playerWorldData;
      @Nullable
      protected Collection<String> collection;
      @Nullable
      protected TriIntObjectConsumer<String> visitor;
      @Nonnull
      protected final ObjectSet<String> collectionResource = new ObjectOpenHashSet<>();

      public void accept(int x, int y, int z, @Nonnull BlockMapMarkersResource.BlockMapMarkerData marker) {
         assert this.playerWorldData != null : "Collector not initialized";

         String markerId = marker.getMarkerId();
         // Markers that are not discoverable or have no ID are skipped, and revealed ones are
         // skipped unless includeRevealed is set.
         if (marker.isDiscoverable() && markerId != null) {
            if (this.includeRevealed || !this.playerWorldData.isMarkerRevealed(markerId)) {
               // Distance and angle are measured to the block centre, hence the 0.5 offsets.
               double dx = x + 0.5 - this.eyeX;
               double dy = y + 0.5 - this.eyeY;
               double dz = z + 0.5 - this.eyeZ;
               if (DiscoverableMapMarkers.isInViewCone(dx, dy, dz, this.dirX, this.dirY, this.dirZ, this.minCosine, this.maxDistanceSq)) {
                  // Both sinks may be set, and each hit then goes to both.
                  if (this.collection != null) {
                     this.collection.add(markerId);
                  }

                  if (this.visitor != null) {
                     this.visitor.accept(x, y, z, markerId);
                  }
               }
            }
         }
      }

      @Override
      public void close() {
         // Dropping the references lets the player data, collection and visitor be garbage
         // collected between traversals.
         this.inUse = false;
         this.playerWorldData = null;
         this.collection = null;
         this.visitor = null;
      }

      public static DiscoverableMapMarkers.Collector acquire(
         boolean includeRevealed,
         double maxDistance,
         double minCosine,
         @Nonnull Vector3dc eye,
         @Nonnull Vector3dc dir,
         @Nonnull PlayerWorldData playerData,
         @Nullable Collection<String> collection,
         @Nullable TriIntObjectConsumer<String> visitor
      ) {
         assert collection != null || visitor != null : "Collector has no sink to report a marker to";

         DiscoverableMapMarkers.Collector collector = LOCAL.get();
         // A nested traversal would overwrite the settings of the one running, so it is refused.
         if (collector.inUse) {
            throw new IllegalStateException(
               "A marker view cone traversal is already running on this thread and cannot be nested"
            );
         } else {
            collector.inUse = true;
            collector.includeRevealed = includeRevealed;
            // Squared once here to match the squared distance in isInViewCone.
            collector.maxDistanceSq = maxDistance * maxDistance;
            collector.minCosine = minCosine;
            collector.eyeX = eye.x();
            collector.eyeY = eye.y();
            collector.eyeZ = eye.z();
            collector.dirX = dir.x();
            collector.dirY = dir.y();
            collector.dirZ = dir.z();
            collector.playerWorldData = playerData;
            collector.collection = collection;
            collector.visitor = visitor;
            return collector;
         }
      }
   }
}
