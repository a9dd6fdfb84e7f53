/*
 * Keeps per-block damage for chunk sections through a set of ECS systems that all share the
 * BlockHealthSection component type given to their constructors. EnsureSection attaches an empty
 * section component. Tick advances its fragility and regeneration and marks changed sections for
 * saving. ReplicateChanges sends the section's pending deltas to players who have the section
 * loaded. LoadPacket sends the full health list when a section's data is loaded for a player.
 * PlaceBlockEventSystem makes newly placed blocks fragile, and MigrateBlockHealthChunk moves
 * legacy per-column data into the per-section components.
 */
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.world.BlockDamageCmd;
import com.hypixel.hytale.protocol.packets.world.UpdateBlockDamage;
import com.hypixel.hytale.protocol.packets.world.UpdateBlockDamages;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.modules.migrations.ChunkColumnSplitterSystem;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkGridEntityTickingSystem;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.shorts.Short2FloatMap;
import it.unimi.dsi.fastutil.shorts.Short2FloatMaps;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;

import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Holder for the nested systems; the private constructor keeps it from being instantiated.
 */
final class BlockHealthSystems {
    /**
     * Used only by the migration's warning when a legacy entry's section cannot be found.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private BlockHealthSystems() {
    }

    /**
     * Gives every chunk section a BlockHealthSection so the other systems, which all require the
     * component in their queries, can match it.
     */
    static final class EnsureSection extends HolderSystem<ChunkStore> {
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthSection> sectionType;
        @Nonnull
        private final Query<ChunkStore> query;

        EnsureSection(@Nonnull ComponentType<ChunkStore, BlockHealthSection> sectionType) {
            this.sectionType = sectionType;
            // Excluding sections that already carry the component means a section loaded with
            // stored health is never reset to an empty one.
            this.query = Query.and(ChunkSection.getComponentType(), Query.not(sectionType));
        }

        @Override
        public void onEntityAdd(@Nonnull Holder<ChunkStore> holder, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store) {
            // The component starts empty, so Tick returns early and ReplicateChanges and
            // LoadPacket send nothing until damage is recorded.
            holder.addComponent(this.sectionType, new BlockHealthSection());
        }

        /**
         * Nothing is cleaned up here when the section is removed.
         */
        @Override
        public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store) {
        }

        @Override
        @Nonnull
        public HierarchyScope getHierarchyScope() {
            return HierarchyScope.ALL;
        }

        @Override
        @Nonnull
        public Query<ChunkStore> getQuery() {
            return this.query;
        }

        @Override
        @Nonnull
        public Set<Dependency<ChunkStore>> getDependencies() {
            // Placed in the first root set so the component exists before the later systems in
            // this file query for it.
            return RootDependency.firstSet();
        }
    }

    /**
     * Advances timed health state for each section that has damage or fragility recorded.
     */
    static final class Tick extends EntityTickingSystem<ChunkStore> {
        /**
         * Passed to tickRegeneration on every tick, together with the current time and dt;
         * BlockHealthSection decides how they are applied.
         */
        static final long SECONDS_UNTIL_REGENERATION = 5L;
        static final float HEALING_PER_SECOND = 0.1f;
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthSection> sectionType;
        @Nonnull
        private final ResourceType<EntityStore, TimeResource> timeResourceType;
        @Nonnull
        private final Query<ChunkStore> query;

        Tick(@Nonnull ComponentType<ChunkStore, BlockHealthSection> sectionType) {
            this.sectionType = sectionType;
            // The time resource belongs to the entity store, not the chunk store, so tick has to
            // reach it through the world.
            this.timeResourceType = TimeResource.getResourceType();
            this.query = Query.and(ChunkSection.getComponentType(), sectionType);
        }

        @Override
        @Nonnull
        public HierarchyScope getHierarchyScope() {
            return HierarchyScope.ALL;
        }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                         @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
            BlockHealthSection section = archetypeChunk.getComponent(index, this.sectionType);
            assert section != null;
            // Empty sections skip the time lookup and both tick calls, so idle sections cost
            // almost nothing.
            if (section.isEmpty()) {
                return;
            }
            // A zero or negative step, for example dt = 0, would advance nothing, so both timers
            // are left untouched.
            if (dt <= 0.0f) {
                return;
            }
            // Regeneration is measured against world time from TimeResource, not against
            // wall-clock time.
            Instant now = store.getExternalData().getWorld().getEntityStore().getStore().getResource(this.timeResourceType).getNow();
            boolean needsSaving = false;
            // The non-short-circuit |= makes tickRegeneration run even when tickFragility already
            // reported a change; writing || would skip it on those ticks.
            needsSaving |= section.tickFragility(dt);
            needsSaving |= section.tickRegeneration(now, dt, SECONDS_UNTIL_REGENERATION, HEALING_PER_SECOND);
            // The owning chunk section is flagged for saving only when one of the two calls
            // reports that state changed.
            if (needsSaving) {
                ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());
                assert chunkSection != null;
                chunkSection.markNeedsSaving();
            }
        }

        @Override
        @Nonnull
        public Query<ChunkStore> getQuery() {
            return this.query;
        }
    }

    static final class ReplicateChanges extends ChunkGridEntityTickingSystem implements RunWhenPausedSystem<ChunkStore> {
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthSection> sectionType;
        @Nonnull
        private final Query<ChunkStore> query;

        ReplicateChanges(@Nonnull ComponentType<ChunkStore, BlockHealthSection> sectionType) {
            this.sectionType = sectionType;
            this.query = Query.and(ChunkSection.getComponentType(), sectionType);
        }

        /**
         * maybeUseParallel decides from the archetype chunk size and task count whether sections
         * are processed in parallel.
         */
        @Override
        public boolean isParallel(int archetypeChunkSize, int taskCount) {
            return EntityTickingSystem.maybeUseParallel(archetypeChunkSize, taskCount);
        }

        @Override
        public void tick(float dt, int index, @Nullable Ref<ChunkStore> parentChunkGridRef, @Nonnull ChunkGrid parentChunkGrid,
                         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk, @Nonnull Store<ChunkStore> store,
                         @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
            int chunkGridNetworkId = parentChunkGrid.getNetworkId();
            BlockHealthSection section = archetypeChunk.getComponent(index, this.sectionType);
            assert section != null;
            // A missing or empty delta map means nothing changed since the last send.
            Short2FloatMap pendingDeltas = section.pendingDeltas();
            if (pendingDeltas == null || pendingDeltas.isEmpty()) {
                return;
            }
            Collection<PlayerRef> players = store.getExternalData().getWorld().getPlayerRefs();
            // With no players online the deltas are discarded, so they do not pile up and go out
            // stale once someone joins.
            if (players.isEmpty()) {
                section.clearPendingDeltas();
                return;
            }
            ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());
            assert chunkSection != null;
            int sectionX = chunkSection.getX();
            int sectionY = chunkSection.getY();
            int sectionZ = chunkSection.getZ();
            ToClientPacket packet;
            // A single change is sent with its world position; several are batched per section
            if (pendingDeltas.size() == 1) {
                // The single entry's block index is split into local x, y and z; each is added to
                // the section's minimum block coordinate on that axis to get the world position.
                Short2FloatMap.Entry entry = pendingDeltas.short2FloatEntrySet().iterator().next();
                short blockIndex = entry.getShortKey();
                BlockPosition position = new BlockPosition(
                        ChunkUtil.minBlock(sectionX) + ChunkUtil.xFromIndex(blockIndex),
                        ChunkUtil.minBlock(sectionY) + ChunkUtil.yFromIndex(blockIndex),
                        ChunkUtil.minBlock(sectionZ) + ChunkUtil.zFromIndex(blockIndex));
                // Carries the block's current health together with the accumulated delta for that
                // block.
                packet = new UpdateBlockDamage(chunkGridNetworkId, position, section.getHealth(blockIndex), entry.getFloatValue());
            } else {
                // The array is sized to the map, so every pending entry fills exactly one slot.
                BlockDamageCmd[] cmds = new BlockDamageCmd[pendingDeltas.size()];
                int i = 0;
                // fastutil's fast iterator may reuse one entry object, so the key and value are
                // read right away and copied into the command.
                ObjectIterator<Short2FloatMap.Entry> iterator = Short2FloatMaps.fastIterator(pendingDeltas);
                while (iterator.hasNext()) {
                    Short2FloatMap.Entry entry = iterator.next();
                    short blockIndex = entry.getShortKey();
                    cmds[i++] = new BlockDamageCmd(blockIndex, section.getHealth(blockIndex), entry.getFloatValue());
                }
                // The batch packet is addressed by section coordinates and carries raw block
                // indices, which the receiver resolves within that section.
                packet = new UpdateBlockDamages(chunkGridNetworkId, sectionX, sectionY, sectionZ, cmds);
            }
            // The packet is already built, so clearing here sends each delta once even though the
            // same packet goes to many players.
            section.clearPendingDeltas();
            for (PlayerRef player : players) {
                Ref<EntityStore> ref = player.getReference();
                // Only players with a valid entity reference whose chunk tracker has this section
                // loaded receive it; players who load the section later get the full health list
                // through LoadPacket instead.
                if (ref != null && ref.isValid() && player.getChunkTracker().isLoaded(parentChunkGrid, sectionX, sectionY, sectionZ)) {
                    player.getPacketHandler().writeNoCache(packet);
                }
            }
        }

        @Override
        @Nonnull
        public Query<ChunkStore> getQuery() {
            return this.query;
        }

        @Override
        @Nonnull
        public Set<Dependency<ChunkStore>> getDependencies() {
            // Placed in the last root set so the deltas gathered by systems that ran earlier in
            // the tick go out in the same tick.
            return RootDependency.lastSet();
        }
    }

    /**
     * Adds a full snapshot of a section's block health to the packet data sent when a player loads
     * that section.
     */
    static final class LoadPacket extends ChunkStore.LoadFuturePacketDataQuerySystem {
        /**
         * Ordered after the block section load packet system, so damage is queued after the packet
         * data that system adds.
         */
        private static final Set<Dependency<ChunkStore>> DEPENDENCIES = Set.of(
                new SystemDependency<>(Order.AFTER, BlockSection.LoadBlockSectionPacketSystem.class)
        );
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthSection> sectionType;
        @Nonnull
        private final Query<ChunkStore> query;

        LoadPacket(@Nonnull ComponentType<ChunkStore, BlockHealthSection> sectionType) {
            this.sectionType = sectionType;
            this.query = Query.and(ChunkSection.getComponentType(), sectionType);
        }

        @Override
        @Nonnull
        public Query<ChunkStore> getQuery() {
            return this.query;
        }

        @Override
        @Nonnull
        public Set<Dependency<ChunkStore>> getDependencies() {
            return DEPENDENCIES;
        }

        @Override
        public void fetch(int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
                          Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer,
                          PlayerRef player, @Nonnull List<CompletableFuture<ToClientPacket>> results) {
            BlockHealthSection section = archetypeChunk.getComponent(index, this.sectionType);
            assert section != null;
            Short2ObjectMap<BlockHealth> health = section.healthEntries();
            // A section with no health entries adds no packet.
            if (health == null || health.isEmpty()) {
                return;
            }
            ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());
            assert chunkSection != null;
            BlockDamageCmd[] cmds = new BlockDamageCmd[health.size()];
            int i = 0;
            Iterator<Short2ObjectMap.Entry<BlockHealth>> iterator = health.short2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                Short2ObjectMap.Entry<BlockHealth> entry = iterator.next();
                // The delta is 0 because this is a full snapshot of current health, not a change
                // since the last send.
                cmds[i++] = new BlockDamageCmd(entry.getShortKey(), entry.getValue().getHealth(), 0.0f);
            }
            // The parent grid is read through the command buffer; a section without a parent, or a
            // parent without a ChunkGrid, is sent with network id 0.
            Ref<ChunkStore> parentChunkGridRef = archetypeChunk.getParent();
            ChunkGrid parentChunkGrid = parentChunkGridRef != null
                    ? commandBuffer.getComponent(parentChunkGridRef, ChunkGrid.getComponentType())
                    : null;
            int chunkGridNetworkId = parentChunkGrid != null ? parentChunkGrid.getNetworkId() : 0;
            // The packet is built at once, so it is wrapped in an already-completed future to fit
            // the asynchronous results list.
            results.add(CompletableFuture.completedFuture(
                    new UpdateBlockDamages(chunkGridNetworkId, chunkSection.getX(), chunkSection.getY(), chunkSection.getZ(), cmds)));
        }
    }

    /**
     * Reacts to block placement by starting a fragility timer on the placed block.
     */
    static final class PlaceBlockEventSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthSection> sectionType;

        PlaceBlockEventSystem(@Nonnull ComponentType<ChunkStore, BlockHealthSection> sectionType) {
            super(PlaceBlockEvent.class);
            this.sectionType = sectionType;
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull PlaceBlockEvent event) {
            World world = commandBuffer.getExternalData().getWorld();
            Vector3i block = event.getTargetBlock();
            ChunkGrid chunkGrid = event.getChunkGrid();
            // A placement in a section that is not loaded, or whose reference is no longer valid,
            // is ignored.
            Ref<ChunkStore> sectionRef = chunkGrid.getChunkSectionReferenceAtBlock(block.x, block.y, block.z);
            if (sectionRef == null || !sectionRef.isValid()) {
                return;
            }
            // The component is read from the chunk grid's own store, not from the entity store
            // this event runs in.
            BlockHealthSection section = chunkGrid.getStore().getComponent(sectionRef, this.sectionType);
            if (section == null) {
                return;
            }
            // The timer length comes from the world's gameplay config, so each world can set it
            // separately.
            float fragilityTimer = world.getGameplayConfig().getWorldConfig().getBlockPlacementFragilityTimer();
            section.makeFragile(block.x, block.y, block.z, fragilityTimer);
        }

        @Override
        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }
    }

    /**
     * Moves the legacy per-column BlockHealthChunk into a BlockHealthSection on each chunk section
     * it touches.
     */
    static final class MigrateBlockHealthChunk extends ChunkColumnSplitterSystem {
        @Nonnull
        private final ComponentType<ChunkStore, WorldChunk> worldChunkType;
        @Nonnull
        private final ComponentType<ChunkStore, ChunkSection> chunkSectionType;
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthChunk> legacyType;
        @Nonnull
        private final ComponentType<ChunkStore, BlockHealthSection> sectionType;

        MigrateBlockHealthChunk(@Nonnull ComponentType<ChunkStore, WorldChunk> worldChunkType,
                                @Nonnull ComponentType<ChunkStore, ChunkSection> chunkSectionType,
                                @Nonnull ComponentType<ChunkStore, BlockHealthChunk> legacyType,
                                @Nonnull ComponentType<ChunkStore, BlockHealthSection> sectionType) {
            this.worldChunkType = worldChunkType;
            this.chunkSectionType = chunkSectionType;
            this.legacyType = legacyType;
            this.sectionType = sectionType;
        }

        @Override
        public boolean requiredSections(@Nonnull Holder<ChunkStore> holder, @Nonnull IntConsumer requireSection) {
            // Reports the section Y of every health and fragility entry; a section holding several
            // entries is reported once per entry.
            BlockHealthChunk legacy = holder.getComponent(this.legacyType);
            assert legacy != null;
            for (Vector3i position : legacy.getBlockHealthMap().keySet()) {
                // Only y is converted, because a column's sections differ only in their vertical
                // coordinate.
                requireSection.accept(ChunkUtil.chunkCoordinate(position.y));
            }
            for (Vector3i position : legacy.getBlockFragilityMap().keySet()) {
                requireSection.accept(ChunkUtil.chunkCoordinate(position.y));
            }
            // Always returns true for any column this query matches.
            return true;
        }

        // Moves the legacy per-column health and fragility data into per-section components
        @Override
        public void migrate(@Nonnull Holder<ChunkStore> holder, @Nonnull IntFunction<Holder<ChunkStore>> getSection) {
            BlockHealthChunk legacy = holder.getComponent(this.legacyType);
            assert legacy != null;
            // The legacy component is removed before copying, and the column is marked dirty so
            // the removal gets saved.
            holder.removeComponent(this.legacyType);
            WorldChunk worldChunk = holder.getComponent(this.worldChunkType);
            if (worldChunk != null) {
                worldChunk.markNeedsSaving();
            }
            // Health entries are copied first and fragility entries second; each is stored under
            // the block index built from the position's x, y and z.
            for (var entry : legacy.getBlockHealthMap().entrySet()) {
                Vector3i position = entry.getKey();
                BlockHealthSection section = sectionAt(getSection, position.x, position.y, position.z);
                // Entries whose section is missing are skipped after sectionAt logs them, so the
                // legacy data for them is lost.
                if (section == null) {
                    continue;
                }
                section.putHealth(ChunkUtil.indexBlock(position.x, position.y, position.z), entry.getValue());
            }
            for (var entry : legacy.getBlockFragilityMap().object2FloatEntrySet()) {
                Vector3i position = entry.getKey();
                BlockHealthSection section = sectionAt(getSection, position.x, position.y, position.z);
                if (section == null) {
                    continue;
                }
                section.putFragility(ChunkUtil.indexBlock(position.x, position.y, position.z), entry.getFloatValue());
            }
        }

        @Override
        @Nonnull
        public Query<ChunkStore> getQuery() {
            // Only columns that still carry the legacy component are migrated, which limits the
            // migration to one run per column.
            return this.legacyType;
        }

        /**
         * Returns the health component of the section holding y, creating it if needed and marking
         * that section for saving, or null after a warning when the section does not exist.
         */
        @Nullable
        private BlockHealthSection sectionAt(@Nonnull IntFunction<Holder<ChunkStore>> getSection, int x, int y, int z) {
            int sectionY = ChunkUtil.chunkCoordinate(y);
            Holder<ChunkStore> holder = getSection.apply(sectionY);
            if (holder == null) {
                LOGGER.at(Level.WARNING).log("Dropping block health at (%d, %d, %d): section %d does not exist", x, y, z, sectionY);
                return null;
            }
            ChunkSection chunkSection = holder.getComponent(this.chunkSectionType);
            if (chunkSection != null) {
                chunkSection.markNeedsSaving();
            }
            // ensureAndGetComponent adds the component when EnsureSection has not yet attached one
            // to this section holder.
            return holder.ensureAndGetComponent(this.sectionType);
        }
    }
}
