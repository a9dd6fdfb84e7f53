/*
 * Reads block, rotation, filler, support, fluid, environment and block-component data at world
 * block coordinates out of the chunk-section entities of a ChunkStore. Each read maps the block
 * position to its section reference, then fetches the needed component from the store and asks it
 * for the value at that position. Missing sections or components read as 0, or null for holders.
 * Section references are cached per section coordinate. SectionCursor adds a second cache that
 * keeps a section's components between consecutive reads in the same section, which suits scans
 * that copy many blocks into a BlockSelection.
 */
package com.hypixel.hytale.server.core.universe.world.accessor;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.data.Int3ObjectOpenHashMap;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SectionReader implements BlockReader {
    @Nonnull
    private final ChunkStore chunkStore;
    /**
     * Read once from the ChunkStore at construction, so supportsCubicSections reports that value
     * without asking the store again.
     */
    private final boolean cubic;
    /**
     * Keyed by section coordinates (chunkCoordinate of each axis), so every block inside one
     * section shares one cached reference.
     */
    @Nonnull
    private final Int3ObjectOpenHashMap<Ref<ChunkStore>> sections = new Int3ObjectOpenHashMap<>();

    public SectionReader(@Nonnull ChunkStore chunkStore) {
        this.chunkStore = chunkStore;
        this.cubic = chunkStore.supportsCubicSections();
    }

    public boolean supportsCubicSections() {
        return this.cubic;
    }

    /**
     * True only when the section is found and also carries a BlockSection component; a section
     * reference alone is not enough.
     */
    public boolean hasStorageInMemory(int x, int y, int z) {
        return this.blockSectionAt(x, y, z) != null;
    }

    @Nullable
    public Ref<ChunkStore> sectionAt(int x, int y, int z) {
        int sectionX = ChunkUtil.chunkCoordinate(x);
        int sectionY = ChunkUtil.chunkCoordinate(y);
        int sectionZ = ChunkUtil.chunkCoordinate(z);
        // Reuse the cached reference while it is still valid.
        Ref<ChunkStore> cached = this.sections.get(sectionX, sectionY, sectionZ);
        if (cached != null && cached.isValid()) {
            return cached;
        }

        // Reached on a cache miss or when the cached reference is no longer valid; put overwrites
        // that stale entry. A null or invalid result is not cached, so a later call asks the store
        // again, for instance once the section has loaded.
        Ref<ChunkStore> sectionRef = this.chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        if (sectionRef != null && sectionRef.isValid()) {
            this.sections.put(sectionX, sectionY, sectionZ, sectionRef);
            return sectionRef;
        }
        return null;
    }

    @Override
    public int getBlock(int x, int y, int z) {
        BlockSection section = this.blockSectionAt(x, y, z);
        // Unloaded or absent sections read as block 0, so callers cannot tell "not in memory" from
        // a stored 0 here; hasStorageInMemory makes that distinction.
        return section != null ? section.get(x, y, z) : 0;
    }

    @Override
    public int getFluidId(int x, int y, int z) {
        // Plain delegate, so both names give the same fluid lookup.
        return this.getWorldFluidId(x, y, z);
    }

    public int getWorldFluidId(int x, int y, int z) {
        FluidSection section = this.sectionComponentAt(x, y, z, FluidSection.getComponentType());
        return section != null ? section.getFluidId(x, y, z) : 0;
    }

    public int getEnvironment(int x, int y, int z) {
        EnvironmentSection section = this.sectionComponentAt(x, y, z, EnvironmentSection.getComponentType());
        return section != null ? section.get(x, y, z) : 0;
    }

    @Nullable
    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        BlockComponentSection section = this.sectionComponentAt(x, y, z, BlockComponentSection.getComponentType());
        // The index from ChunkUtil.indexBlock selects the block within the section, and the
        // component section returns a copy of that block's holder.
        return section == null ? null : section.copyBlockHolder(ChunkUtil.indexBlock(x, y, z));
    }

    public int getRotationIndex(int x, int y, int z) {
        BlockSection section = this.blockSectionAt(x, y, z);
        return section != null ? section.getRotationIndex(x, y, z) : 0;
    }

    public int getFiller(int x, int y, int z) {
        BlockSection section = this.blockSectionAt(x, y, z);
        return section != null ? section.getFiller(x, y, z) : 0;
    }

    public int getSupportValue(int x, int y, int z) {
        BlockPhysics physics = this.sectionComponentAt(x, y, z, BlockPhysics.getComponentType());
        return physics != null ? physics.get(x, y, z) : 0;
    }

    public byte getFluidLevel(int x, int y, int z) {
        FluidSection section = this.sectionComponentAt(x, y, z, FluidSection.getComponentType());
        return section != null ? section.getFluidLevel(x, y, z) : 0;
    }

    @Nonnull
    public SectionCursor sectionCursor() {
        return new SectionCursor();
    }

    @Nullable
    private BlockSection blockSectionAt(int x, int y, int z) {
        return this.sectionComponentAt(x, y, z, BlockSection.getComponentType());
    }

    @Nullable
    private <T extends Component<ChunkStore>> T sectionComponentAt(int x, int y, int z, @Nonnull ComponentType<ChunkStore, T> type) {
        Ref<ChunkStore> sectionRef = this.sectionAt(x, y, z);
        return sectionRef != null ? this.component(sectionRef, type) : null;
    }

    @Nullable
    private <T extends Component<ChunkStore>> T component(@Nonnull Ref<ChunkStore> ref, @Nonnull ComponentType<ChunkStore, T> type) {
        return this.chunkStore.getStore().getComponent(ref, type);
    }

    /**
     * Call moveTo before any accessor; every accessor reads at the position from the last moveTo
     * and, before the first one, gives 0 or null.
     */
    public final class SectionCursor {
        private int x;
        private int y;
        private int z;
        /**
         * Needed because the section fields start at 0: without it, a fresh cursor moved to a
         * block in section (0, 0, 0) would match the defaults, skip resolution and report no data.
         */
        private boolean resolved;
        private int sectionX;
        private int sectionY;
        private int sectionZ;
        @Nullable
        private BlockSection blocks;
        @Nullable
        private FluidSection fluids;
        @Nullable
        private BlockPhysics physics;
        @Nullable
        private BlockComponentSection components;

        private SectionCursor() {
        }

        /**
         * Returns whether the section at the new position has a BlockSection, both on the fast
         * path and after fresh resolution.
         */
        public boolean moveTo(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            int nextX = ChunkUtil.chunkCoordinate(x);
            int nextY = ChunkUtil.chunkCoordinate(y);
            int nextZ = ChunkUtil.chunkCoordinate(z);
            // Still inside the last resolved section: keep its components.
            if (this.resolved
                && nextX == this.sectionX
                && nextY == this.sectionY
                && nextZ == this.sectionZ) {
                return this.blocks != null;
            }

            // Section coordinates are recorded before the lookup, so a missing section is also
            // remembered and further moves inside it return false without asking the store again.
            this.resolved = true;
            this.sectionX = nextX;
            this.sectionY = nextY;
            this.sectionZ = nextZ;
            // All four component types are fetched in one go here, so later accessor calls within
            // this section need no store lookups.
            Ref<ChunkStore> sectionRef = SectionReader.this.sectionAt(x, y, z);
            this.blocks = sectionRef != null
                ? SectionReader.this.component(sectionRef, BlockSection.getComponentType())
                : null;
            this.fluids = sectionRef != null
                ? SectionReader.this.component(sectionRef, FluidSection.getComponentType())
                : null;
            this.physics = sectionRef != null
                ? SectionReader.this.component(sectionRef, BlockPhysics.getComponentType())
                : null;
            this.components = sectionRef != null
                ? SectionReader.this.component(sectionRef, BlockComponentSection.getComponentType())
                : null;
            return this.blocks != null;
        }

        public int block() {
            // Like the reader's own getters, a missing component reads as 0.
            return this.blocks != null ? this.blocks.get(this.x, this.y, this.z) : 0;
        }

        public int rotation() {
            return this.blocks != null ? this.blocks.getRotationIndex(this.x, this.y, this.z) : 0;
        }

        public int filler() {
            return this.blocks != null ? this.blocks.getFiller(this.x, this.y, this.z) : 0;
        }

        public int support() {
            return this.physics != null ? this.physics.get(this.x, this.y, this.z) : 0;
        }

        public int fluidId() {
            return this.fluids != null ? this.fluids.getFluidId(this.x, this.y, this.z) : 0;
        }

        public byte fluidLevel() {
            return this.fluids != null ? this.fluids.getFluidLevel(this.x, this.y, this.z) : 0;
        }

        /**
         * Returns a copy for the current position, so each call gives a separate holder.
         */
        @Nullable
        public Holder<ChunkStore> holder() {
            if (this.components == null) {
                return null;
            }
            return this.components.copyBlockHolder(ChunkUtil.indexBlock(this.x, this.y, this.z));
        }

        /**
         * Adds the current position to the selection in world coordinates: first the block with
         * rotation, filler, support and component holder, then the fluid id and level.
         */
        public void copyInto(@Nonnull BlockSelection selection) {
            selection.addBlockAtWorldPos(
                this.x,
                this.y,
                this.z,
                this.block(),
                this.rotation(),
                this.filler(),
                this.support(),
                this.holder()
            );
            selection.addFluidAtWorldPos(this.x, this.y, this.z, this.fluidId(), this.fluidLevel());
        }
    }
}
