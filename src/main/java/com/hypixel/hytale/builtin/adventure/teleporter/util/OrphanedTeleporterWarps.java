/*
 * Cleans up teleporter-created warps when the chunk section holding each warp's position is about
 * to load. Each warp's candidate blocks are the block at the warp position plus one legacy
 * position per normal yaw. Candidates inside the loading section are checked through its holder
 * right away; the rest are checked later on the world thread after their sections load. A matching
 * teleporter gets its owned warp restored, the warp moved onto it if needed, and the warp marked
 * version 1 and saved; if no candidate matches, the warp is removed.
 */
package com.hypixel.hytale.builtin.adventure.teleporter.util;

import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.builtin.teleport.Warp;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkSectionPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;

public final class OrphanedTeleporterWarps {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   private OrphanedTeleporterWarps() {
   }

   /**
    * Entry point for the section pre-load event; it does nothing when the holder has no
    * ChunkSection component.
    */
   public static void removeOrphanedTeleporterWarps(
      @Nonnull ChunkSectionPreLoadProcessEvent event, @Nonnull ComponentType<ChunkStore, Teleporter> teleporterComponentType
   ) {
      Holder<ChunkStore> chunkSectionHolder = event.getHolder();
      ChunkSection chunkSection = chunkSectionHolder.getComponent(ChunkSection.getComponentType());
      if (chunkSection == null) {
         return;
      }
      World world = event.getWorld();
      String worldName = world.getName();

      for (Warp warp : TeleportPlugin.get().getWarps().values()) {
         // Only unvalidated warps (version below 1) whose creator is "*Teleporter" and which
         // belong to this world are checked, so a warp stops being examined once it is marked
         // validated.
         if (warp.getVersion() >= 1 || !"*Teleporter".equals(warp.getCreator()) || !warp.getWorld().equals(worldName)) {
            continue;
         }

         Transform transform = warp.getTransform();
         if (transform == null) {
            continue;
         }

         Vector3d position = transform.getPosition();
         // The position is floored to a block before the test, so each warp is handled only when
         // the section containing that block loads, not once for every section.
         if (!ChunkUtil.isInsideChunkSection(
            chunkSection.getX(), chunkSection.getY(), chunkSection.getZ(), MathUtil.floor(position.x()), MathUtil.floor(position.y()), MathUtil.floor(position.z())
         )) {
            continue;
         }

         checkForWarpRemoval(world, chunkSectionHolder, chunkSection, warp, position, teleporterComponentType);
      }
   }

   /**
    * Checks the candidates in the loading section first and returns at the first match; candidates
    * in other sections are only collected and handed to the world thread.
    */
   private static void checkForWarpRemoval(
      @Nonnull World world,
      @Nonnull Holder<ChunkStore> sectionHolder,
      @Nonnull ChunkSection chunkSection,
      @Nonnull Warp warp,
      @Nonnull Vector3dc warpPosition,
      @Nonnull ComponentType<ChunkStore, Teleporter> teleporterComponentType
   ) {
      BlockSection blockSection = sectionHolder.getComponent(BlockSection.getComponentType());
      BlockComponentSection blockComponentSection = sectionHolder.getComponent(BlockComponentSection.getComponentType());
      ArrayList<WarpPosition> nearbyWarpPositions = new ArrayList<>();

      for (WarpPosition position : getWarpPositions(warpPosition)) {
         Vector3i blockPosition = position.blockPosition();
         // A candidate outside the loading section cannot be read from this holder, so it is kept
         // for the deferred check.
         if (!ChunkUtil.isInsideChunkSection(chunkSection.getX(), chunkSection.getY(), chunkSection.getZ(), blockPosition.x, blockPosition.y, blockPosition.z)) {
            nearbyWarpPositions.add(position);
         } else {
            // With no block component section, no in-section block can hold a Teleporter, so that
            // candidate is simply skipped.
            if (blockComponentSection == null) {
               continue;
            }

            int blockIndex = ChunkUtil.indexBlock(blockPosition.x, blockPosition.y, blockPosition.z);
            Holder<ChunkStore> blockHolder = blockComponentSection.getBlockHolder(blockIndex);
            Teleporter teleporter = blockHolder == null ? null : blockHolder.getComponent(teleporterComponentType);
            if (teleporter != null && isMatchingTeleporter(teleporter, blockSection, position, warp)) {
               markValidated(warp, position, teleporter, blockComponentSection, blockIndex);
               return;
            }
         }
      }

      // If every candidate was in this section and none matched, nothing more can be checked, so
      // the warp is removed at once.
      if (nearbyWarpPositions.isEmpty()) {
         removeWarp(warp);
      } else {
         world.execute(() -> removeWarpIfNoTeleporterNearby(world, warp, nearbyWarpPositions, teleporterComponentType));
      }
   }

   @Nonnull
   private static List<WarpPosition> getWarpPositions(@Nonnull Vector3dc warpPosition) {
      // The first entry is the floored warp block with a null yaw, which marks it as the direct
      // position rather than a legacy one.
      java.util.ArrayList<WarpPosition> warpPositions = new java.util.ArrayList<>(1 + Rotation.NORMAL.length);
      warpPositions.add(new WarpPosition(new Vector3i(MathUtil.floor(warpPosition.x()), MathUtil.floor(warpPosition.y()), MathUtil.floor(warpPosition.z())), null));

      for (Rotation yaw : Rotation.NORMAL) {
         // A null result means that yaw has no legacy position, and no candidate is added for it.
         Vector3i blockPosition = Teleporter.getLegacyBlockPosition(warpPosition, yaw);
         if (blockPosition != null) {
            warpPositions.add(new WarpPosition(blockPosition, yaw));
         }
      }

      return warpPositions;
   }

   /**
    * Resolves the sections of the deferred candidates, then tests the candidates in list order on
    * the world thread; the first match validates the warp, and the warp is removed only after
    * every candidate fails.
    */
   private static void removeWarpIfNoTeleporterNearby(
      @Nonnull World world,
      @Nonnull Warp warp,
      @Nonnull List<WarpPosition> warpPositions,
      @Nonnull ComponentType<ChunkStore, Teleporter> teleporterComponentType
   ) {
      ChunkStore chunkStore = world.getChunkStore();
      List<CompletableFuture<Ref<ChunkStore>>> chunkSections = new ArrayList<>(warpPositions.size());

      for (WarpPosition candidate : warpPositions) {
         Vector3i position = candidate.blockPosition();
         // The futures list is filled in the same order as warpPositions, so index i in the later
         // loop refers to the same candidate in both lists.
         chunkSections.add(chunkStore.getChunkSectionReferenceAtBlockAsync(position.x, position.y, position.z, 2));
      }

      // Passing world as the executor runs the check on the world thread. If any lookup fails,
      // allOf completes exceptionally, this block is skipped and the warp stays.
      CompletableFuture.allOf(chunkSections.toArray(CompletableFuture[]::new)).thenRunAsync(() -> {
         Store<ChunkStore> store = chunkStore.getStore();

         for (int i = 0; i < warpPositions.size(); i++) {
            // join does not block here, because allOf has already completed every future.
            Ref<ChunkStore> sectionRef = chunkSections.get(i).join();
            // A null reference skips that candidate and moves on to the next one.
            if (sectionRef != null) {
               if (!sectionRef.isValid()) {
                  // An invalid section reference stops the whole check without removing the warp.
                  return;
               }

               BlockComponentSection blockComponentSection = store.getComponent(sectionRef, BlockComponentSection.getComponentType());
               if (blockComponentSection != null) {
                  WarpPosition warpPosition = warpPositions.get(i);
                  Vector3i blockPosition = warpPosition.blockPosition();
                  int blockIndex = ChunkUtil.indexBlock(blockPosition.x, blockPosition.y, blockPosition.z);
                  Teleporter teleporter = getTeleporter(store, blockComponentSection, blockIndex, teleporterComponentType);
                  if (teleporter != null && isMatchingTeleporter(teleporter, store.getComponent(sectionRef, BlockSection.getComponentType()), warpPosition, warp)) {
                     markValidated(warp, warpPosition, teleporter, blockComponentSection, blockIndex);
                     return;
                  }
               }
            }
         }

         // Reached only when no candidate held a matching teleporter.
         removeWarp(warp);
      }, world).exceptionally(throwable -> {
         LOGGER.atWarning().withCause(throwable).log("Failed to check whether warp '%s' still has a teleporter", warp.getId());
         return null;
      });
   }

   /**
    * Links the teleporter and warp, moves the warp if it was found at a legacy position, then
    * marks it version 1 so later loads skip it.
    */
   private static void markValidated(
      @Nonnull Warp warp,
      @Nonnull WarpPosition warpPosition,
      @Nonnull Teleporter teleporter,
      @Nonnull BlockComponentSection blockComponentSection,
      int blockIndex
   ) {
      if (!teleporter.hasOwnedWarp()) {
         LOGGER.atInfo().log("Restoring owned warp '%s' on its teleporter", warp.getId());
         teleporter.setOwnedWarp(warp.getId());
         // The block is flagged so the restored owned-warp id is saved with the section.
         blockComponentSection.markBlockNeedsSaving(blockIndex);
      }

      if (warpPosition.legacyYaw() != null) {
         moveOntoTeleporter(warp, warpPosition.blockPosition());
      }

      warp.setVersion(1);
      // Saves all warps so the new version, and any moved transform, persist.
      TeleportPlugin.get().saveWarps();
   }

   /**
    * Copies the transform so the rotation is kept and only the position is changed to the warp
    * spot computed from the teleporter block.
    */
   private static void moveOntoTeleporter(@Nonnull Warp warp, @Nonnull Vector3i blockPosition) {
      Transform transform = warp.getTransform();
      if (transform == null) {
         return;
      }

      Transform movedTransform = new Transform(transform);
      movedTransform.setPosition(Teleporter.getWarpPosition(blockPosition.x, blockPosition.y, blockPosition.z));
      warp.setTransform(movedTransform);
      LOGGER.atInfo().log("Moved warp '%s' onto its teleporter", warp.getId());
   }

   private static void removeWarp(@Nonnull Warp warp) {
      // The log line is written only when removeWarp returns true.
      if (TeleportPlugin.get().removeWarp(warp)) {
         LOGGER.atInfo().log("Removed warp '%s' because its teleporter is gone", warp.getId());
      }
   }

   /**
    * A teleporter that owns a warp matches only if that id equals this warp's id, ignoring case.
    * Without an owned warp, the direct-position candidate always matches. A legacy candidate
    * matches only if the block's yaw equals the candidate yaw, and never when the block section is
    * null.
    */
   private static boolean isMatchingTeleporter(
      @Nonnull Teleporter teleporter, @Nullable BlockSection blockSection, @Nonnull WarpPosition warpPosition, @Nonnull Warp warp
   ) {
      String ownedWarp = teleporter.getOwnedWarp();
      if (ownedWarp != null && !ownedWarp.isEmpty()) {
         return ownedWarp.equalsIgnoreCase(warp.getId());
      }

      Rotation legacyYaw = warpPosition.legacyYaw();
      if (legacyYaw == null) {
         return true;
      }

      Vector3i position = warpPosition.blockPosition();
      return blockSection != null && RotationTuple.get(blockSection.getRotationIndex(position.x, position.y, position.z)).yaw() == legacyYaw;
   }

   /**
    * Prefers the live entity reference for the block when it is valid and falls back to the stored
    * holder; it returns null when neither exists.
    */
   @Nullable
   private static Teleporter getTeleporter(
      @Nonnull Store<ChunkStore> store,
      @Nonnull BlockComponentSection blockComponentSection,
      int blockIndex,
      @Nonnull ComponentType<ChunkStore, Teleporter> teleporterComponentType
   ) {
      Ref<ChunkStore> blockRef = blockComponentSection.getBlockReference(blockIndex);
      if (blockRef != null && blockRef.isValid()) {
         return store.getComponent(blockRef, teleporterComponentType);
      }

      Holder<ChunkStore> holder = blockComponentSection.getBlockHolder(blockIndex);
      return holder == null ? null : holder.getComponent(teleporterComponentType);
   }

   // Candidate teleporter block; legacyYaw is null for the block directly at the warp position
   private record WarpPosition(@Nonnull Vector3i blockPosition, @Nullable Rotation legacyYaw) {
   }
}
