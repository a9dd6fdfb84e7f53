/*
 * Tracks, for each player entity, the sphere of chunk sections around it, asks the world's chunk
 * store to load the missing ones, and sends the player column and section packets as they become
 * available. UpdateSystem rebuilds the sphere each tick from the transform and then runs the
 * request pass, which records what was sent in a set replaced every tick. The query methods read
 * the latest sphere and give "not visible" before the first tick. Grids attached to entities
 * ignore the sphere and count as loaded from the moment they are offered until their entity is
 * gone.
 */
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.iterator.SphereOffsets;
import com.hypixel.hytale.math.iterator.SpherePosition;
import com.hypixel.hytale.math.iterator.SphereSpiralIterator;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.ViewSphere;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Which chunks a player has around it. The view sphere, in section coordinates, follows the
 * player's position; the columns it covers are the ones the player has loaded. A bounded chunk grid
 * carried by an entity counts as loaded once it has been offered to this tracker.
 */
public class ChunkTracker implements Component<EntityStore> {
   /**
    * The view radius, in sections, of a tracker made without one.
    */
   public static final int DEFAULT_VIEW_RADIUS = 6;
   /** How many missing sections one tracker asks its world for in one tick, nearest first. */
   private static final int MAX_SECTION_REQUESTS_PER_TICK = 8;
   /** Request flags: the section ticks (4), and a load no player needs any more is dropped (16). */
   private static final int TICKING_WHILE_NEEDED = 4 | 16;
   /**
    * The radius in sections; clone keeps it and nothing else, so a copy starts with no sphere, no
    * sent set and no offered grids.
    */
   private final int viewRadius;
   @Nonnull
   private final SphereSpiralIterator spiral;
   /**
    * Written each tick by UpdateSystem and volatile, so a reader on another thread sees the newest
    * value. Readers copy it into a local first, so the null check and the use see the same sphere.
    */
   @Nullable
   private volatile ViewSphere viewSphere;
   /**
    * A concurrent set, so offers and lookups need no lock. Entries whose entity is gone are
    * dropped at the end of each update.
    */
   @Nonnull
   private final Set<Ref<EntityStore>> offeredChunkGrids = ConcurrentHashMap.newKeySet();
   /** The columns and sections of the view sphere the player was sent; world thread. */
   @Nonnull
   private Set<Ref<ChunkStore>> sent = new HashSet<>();

   @Nonnull
   public static ComponentType<EntityStore, ChunkTracker> getComponentType() {
      return EntityModule.get().getChunkTrackerComponentType();
   }

   public ChunkTracker() {
      this(DEFAULT_VIEW_RADIUS);
   }

   public ChunkTracker(int viewRadius) {
      this.viewRadius = viewRadius;
      this.spiral = new SphereSpiralIterator(new SphereOffsets(viewRadius));
      this.spiral.configure(viewRadius);
   }

   /**
    * Null until the player's position is known.
    */
   @Nullable
   public ViewSphere getViewSphere() {
      return this.viewSphere;
   }

   /**
    * HOT inside the view sphere, COLD in a column the sphere covers but above or below it, NONE
    * elsewhere.
    */
   @Nonnull
   public ChunkTracker.ChunkVisibility getSectionVisibility(int x, int y, int z) {
      ViewSphere view = this.viewSphere;
      // A negative half height means the column is outside the sphere; with no sphere yet, -1 is
      // used, so every section is NONE. For example, with the sphere at y 4 and half height 2, y 6
      // is HOT and y 7 is COLD.
      int halfHeight = view == null ? -1 : view.columnHalfHeight(x, z);
      if (halfHeight < 0) {
         return ChunkTracker.ChunkVisibility.NONE;
      } else {
         return Math.abs(y - view.y()) <= halfHeight ? ChunkTracker.ChunkVisibility.HOT : ChunkTracker.ChunkVisibility.COLD;
      }
   }

   /**
    * Whether the player has the chunk column: one its view sphere covers, or any column of a grid
    * offered to it.
    */
   public boolean isLoaded(@Nonnull ChunkGrid chunkGrid, long chunkIndex) {
      Ref<EntityStore> attachedEntity = chunkGrid.getAttachedEntityReference();
      // An entity-attached grid ignores the sphere: either all of its columns count as loaded or
      // none do.
      if (attachedEntity != null) {
         return this.offeredChunkGrids.contains(attachedEntity);
      } else {
         return this.shouldBeVisible(chunkIndex);
      }
   }

   /**
    * Whether the player has the section: one inside its view sphere, or any section of a grid
    * offered to it.
    */
   public boolean isLoaded(@Nonnull ChunkGrid chunkGrid, int x, int y, int z) {
      Ref<EntityStore> attachedEntity = chunkGrid.getAttachedEntityReference();
      return attachedEntity != null ? this.offeredChunkGrids.contains(attachedEntity) : this.shouldBeVisible(x, y, z);
   }

   /**
    * Whether the section is inside the player's view sphere.
    */
   public boolean shouldBeVisible(int x, int y, int z) {
      return this.getSectionVisibility(x, y, z) == ChunkTracker.ChunkVisibility.HOT;
   }

   /**
    * Whether the player's view sphere covers the chunk column.
    */
   public boolean shouldBeVisible(long chunkIndex) {
      ViewSphere view = this.viewSphere;
      return view != null && view.columnHalfHeight(ChunkUtil.xOfChunkIndex(chunkIndex), ChunkUtil.zOfChunkIndex(chunkIndex)) >= 0;
   }

   /**
    * The squared distance, in blocks, from the player's section to the section: the nearer, the sooner it loads.
    */
   public float calculateSectionPriority(int x, int y, int z) {
      ViewSphere view = this.viewSphere;
      if (view == null) {
         return Float.MAX_VALUE;
      } else {
         float dy = (y - view.y()) * 32.0F;
         // Sections are 32 blocks on a side. With the player at section (0, 2, 0) and the target
         // at (1, 3, 2): dx 32, dz 64, dy 32, giving 1024 + 4096 + 1024 = 6144.
         return this.calculateColumnPriority(x, z) + dy * dy;
      }
   }

   /**
    * The squared horizontal distance, in blocks, from the player's column to the column.
    */
   public float calculateColumnPriority(int x, int z) {
      ViewSphere view = this.viewSphere;
      if (view == null) {
         return Float.MAX_VALUE;
      } else {
         float dx = (x - view.x()) * 32.0F;
         float dz = (z - view.z()) * 32.0F;
         // With the player in column (0, 0) and the target column (1, 2): 32 squared plus 64
         // squared, 1024 + 4096 = 5120.
         return dx * dx + dz * dz;
      }
   }

   /**
    * Records that the chunk grid attached to the entity is in view of this player.
    */
   public void offerChunkGrid(@Nonnull Ref<EntityStore> ref) {
      this.offeredChunkGrids.add(ref);
   }

   @Nonnull
   @Override
   public ChunkTracker clone() {
      return new ChunkTracker(this.viewRadius);
   }

   public static enum ChunkVisibility {
      HOT,
      COLD,
      NONE;
   }

   /**
    * Asks the world's chunk store for the sections in the view sphere that are not loaded yet, nearest first and a
    * bounded number per tick; the store loads them from storage or generates them. A player gets each loaded column
    * and section of the sphere once while it stays there: the column packet first, then the section's packets.
    */
   private void requestMissingSections(@Nonnull ChunkStore chunks, @Nonnull ViewSphere view, @Nullable PlayerRef player) {
      // The spiral walks outward from this section, which makes requests and sends nearest first
      // and lets the per-tick cap fall on the farthest sections.
      this.spiral.init(view.x(), view.y(), view.z());
      // Collects the columns and sections found sent in this pass and then becomes the sent set.
      // Anything no longer in the sphere is forgotten and is sent again if it comes back into
      // view.
      Set<Ref<ChunkStore>> inView = new HashSet<>();
      int requested = 0;
      while (this.spiral.advance()) {
         SpherePosition section = this.spiral.position();
         // Positions the store reports it cannot hold are skipped; they are neither requested nor
         // sent.
         if (chunks.canContainSection(section.x, section.y, section.z)) {
            Ref<ChunkStore> columnRef = chunks.getChunkReference(ChunkUtil.indexChunk(section.x, section.z));
            Ref<ChunkStore> sectionRef = chunks.getChunkSectionReference(section.x, section.y, section.z);
            // A column counts as sent once its packet was written; until then it and its sections are tried again.
            if (columnRef != null && player != null && !inView.contains(columnRef) && (this.sent.contains(columnRef) || sendColumn(chunks, columnRef, player))) {
               inView.add(columnRef);
            }

            // At most MAX_SECTION_REQUESTS_PER_TICK missing sections are requested per pass, and
            // the rest wait for a later tick. The column was handled above, so a column can
            // already be sent while its sections are still loading.
            if (sectionRef == null && requested < MAX_SECTION_REQUESTS_PER_TICK) {
               chunks.getChunkSectionReferenceAsync(section.x, section.y, section.z, TICKING_WHILE_NEEDED);
               requested++;
            } else if (sectionRef != null && inView.contains(columnRef) && inView.add(sectionRef) && player != null && !this.sent.contains(sectionRef)) {
               chunks.sendSectionPackets(sectionRef, player);
            }
         }
      }

      // With no player, nothing reaches the set, so the sent set ends up empty.
      this.sent = inView;
   }

   /** Writes the column's packet to the player, if its heightmap and blocks are there; returns whether it did. */
   private static boolean sendColumn(@Nonnull ChunkStore chunks, @Nonnull Ref<ChunkStore> columnRef, @Nonnull PlayerRef player) {
      HeightmapColumn heightmap = chunks.getStore().getComponent(columnRef, HeightmapColumn.getComponentType());
      BlockChunk blockChunk = chunks.getStore().getComponent(columnRef, BlockChunk.getComponentType());
      if (heightmap != null && blockChunk != null) {
         player.getPacketHandler().write(blockChunk.getColumnPacket(chunks.getNetworkId(), heightmap));
         return true;
      }

      return false;
   }

   /**
    * Centres each tracker's view sphere on its entity's section, requests the sections in it that are missing, sends
    * its player the loaded ones that entered it, and forgets offered grids whose entity is gone.
    */
   public static class UpdateSystem extends EntityTickingSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return Query.and(ChunkTracker.getComponentType(), TransformComponent.getComponentType());
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         ChunkTracker tracker = archetypeChunk.getComponent(index, ChunkTracker.getComponentType());
         Vector3d position = archetypeChunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
         // Converts the block position to section coordinates and passes the squared view radius;
         // for radius 6 that is 36.
         ViewSphere view = new ViewSphere(
            ChunkUtil.chunkCoordinate(position.x),
            ChunkUtil.chunkCoordinate(position.y),
            ChunkUtil.chunkCoordinate(position.z),
            tracker.viewRadius * tracker.viewRadius
         );
         // The sphere is set before the request pass, so queries during and after the pass see
         // this tick's position.
         tracker.viewSphere = view;
         // The PlayerRef may be absent; then sections are still requested but nothing is sent.
         tracker.requestMissingSections(store.getExternalData().getWorld().getChunkStore(), view, archetypeChunk.getComponent(index, PlayerRef.getComponentType()));
         // Runs after the pass, so an offered grid whose entity was removed stops counting as
         // loaded from the next query on.
         tracker.offeredChunkGrids.removeIf(ref -> !ref.isValid());
      }
   }
}
