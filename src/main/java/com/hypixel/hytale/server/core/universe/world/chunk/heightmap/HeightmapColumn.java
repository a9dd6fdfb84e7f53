package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;

import java.util.BitSet;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-chunk-column component holding one {@link IHeightmap}, either a tree or a legacy heightmap.
 */
public final class HeightmapColumn implements Component<ChunkStore> {
    public static ComponentType<ChunkStore, HeightmapColumn> getComponentType() {
        return LegacyModule.get().getHeightmapColumnComponentType();
    }

    public static final BuilderCodec<HeightmapColumn> CODEC = BuilderCodec.builder(HeightmapColumn.class, HeightmapColumn::new).append(new KeyedCodec<>("Heightmap", IHeightmap.CODEC), (o, v) -> o.heightmap = v, o -> o.heightmap).addValidator(Validators.nonNull()).add().build();

    /** Heightmap sentinel for "no surface in column". */
    public static final int NO_HEIGHT = Integer.MIN_VALUE;

    private static final int SKY_SURFACE_BELOW = 0;
    private static final int SKY_SURFACE_WITHIN = 1;
    private static final int SKY_SURFACE_ABOVE = 2;
    private int columnX;
    private int columnZ;
    @Nonnull
    private IHeightmap heightmap;

    public HeightmapColumn() {
    }

    /** Holds the supplied heightmap; the column position is applied later via {@link #load}. */
    public HeightmapColumn(@Nonnull IHeightmap heightmap) {
        this.heightmap = heightmap;
    }

    @SuppressWarnings("unused")
    public int getColumnX() {
        return columnX;
    }

    @SuppressWarnings("unused")
    public int getColumnZ() {
        return columnZ;
    }

    @Nonnull
    public IHeightmap getHeightmap() {
        return heightmap;
    }

    @SuppressWarnings("unused")
    public void setHeightmap(@Nonnull IHeightmap heightmap) {
        this.heightmap = heightmap;
    }

    public int getHeight(int x, int z) {
        return heightmap.getHeight(x, z);
    }

    /** FNV-1a hash over each column's sky-surface classification (below, within or above section {@code sy}). */
    public long computeSkyStamp(int sy) {
        int sectionMinY = ChunkUtil.minBlock(sy);
        // Section top is exclusive: a height of sectionMinY + 31 is within the section,
        // sectionMinY + 32 is above it.
        int sectionMaxY = sectionMinY + 32;
        // 64-bit FNV-1a offset basis and prime. The z-outer, x-inner order is part of the stamp,
        // so changing the loop order changes every stamp.
        long hash = (long) 0xCBF2_9CE4_8422_2325L;
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int h = heightmap.getHeight(x, z);
                int bucket;
                // NO_HEIGHT is tested explicitly so an empty column always counts as below,
                // whatever section is asked about.
                if (h == NO_HEIGHT || h < sectionMinY) {
                    bucket = SKY_SURFACE_BELOW;
                } else if (h >= sectionMaxY) {
                    bucket = SKY_SURFACE_ABOVE;
                } else {
                    bucket = SKY_SURFACE_WITHIN;
                }
                hash = (hash ^ bucket) * 0x100_0000_01B3L;
            }
        }
        return hash;
    }

    public long onBlockChanged(@Nonnull ChunkGrid chunkGrid, @Nullable WorldChunk column, int sy, @Nonnull BlockSection section, int x, int y, int z, @Nonnull BlockType type) {
        // Pattern switches must be exhaustive, so adding another IHeightmap implementation
        // requires a case in every switch here.
        switch (heightmap) {
            case TreeHeightmap treeHeightMap -> {
                int bits = classify(type);
                long tops = treeHeightMap.onBlockChanged(sy, x, y, z, (bits & CLASS_COLLIDES) != 0, (bits & CLASS_OPAQUE) != 0, column);
                // The resolve is dispatched after the tree has taken the change, so the loader
                // sees the updated tops.
                dispatchPendingResolves(chunkGrid);
                return tops;
            }
            case LegacyHeightmap legacyHeightMap -> {
                long tops = legacyHeightMap.onBlockChanged(chunkGrid, LegacyHeightmap.SectionFetcher.FROM_CHUNK_GRID_OR_PARKED, columnX, sy, columnZ, section, GetOpacity.FROM_SECTION, x, y, z, type.getOpacity());
                // A legacy column is only marked for saving when the packed old and new tops
                // differ and a chunk is present.
                if (column != null && oldTop(tops) != newTop(tops)) {
                    column.markNeedsSaving();
                }
                return tops;
            }
        }
    }

    public void onSectionGenerated(int sy, @Nonnull BlockSection section) {
        switch (heightmap) {
            case TreeHeightmap treeHeightMap -> treeHeightMap.onSectionGenerated(sy, section, BLOCK_CLASS);
            case LegacyHeightmap legacyHeightMap -> {
                // All-air sections are skipped because they cannot add a surface to a legacy
                // heightmap.
                if (section.isSolidAir()) {
                    return;
                }
                legacyHeightMap.onSectionGenerated(sy, section, GetOpacity.FROM_SECTION);
            }
        }
    }

    /**
     * Full column rebuild. A tree heightmap re-ingests every loaded section of the column in ascending
     * section order, then recomputes its tops; a legacy heightmap rebuilds itself.
     */
    public void rebuild(@Nonnull ChunkGrid chunkGrid) {
        switch (heightmap) {
            case TreeHeightmap treeHeightMap -> {
                Store<ChunkStore> store = chunkGrid.getStore();
                // The MAX_VALUE and MIN_VALUE bounds ask for the lowest and highest loaded
                // sections of the whole column.
                int lo = chunkGrid.lowestLoadedSectionBelow(columnX, columnZ, Integer.MAX_VALUE);
                int hi = chunkGrid.highestLoadedSectionAbove(columnX, columnZ, Integer.MIN_VALUE);
                for (int sy = lo; sy <= hi; sy++) {
                    Ref<ChunkStore> sectionRef = chunkGrid.getChunkSectionReference(columnX, sy, columnZ);
                    // Gaps in the loaded range are skipped, not treated as air.
                    if (sectionRef == null || !sectionRef.isValid()) {
                        continue;
                    }
                    BlockSection blockSection = store.getComponent(sectionRef, BlockSection.getComponentType());
                    if (blockSection != null) {
                        treeHeightMap.onSectionGenerated(sy, blockSection, BLOCK_CLASS);
                    }
                }
                // Tops are recomputed once, after every section has been ingested, not per
                // section.
                treeHeightMap.recomputeTops();
                dispatchPendingResolves(chunkGrid);
            }
            case LegacyHeightmap legacyHeightMap -> legacyHeightMap.rebuild(chunkGrid, LegacyHeightmap.SectionFetcher.FROM_CHUNK_GRID_OR_PARKED, columnX, columnZ, GetOpacity.FROM_SECTION);
        }
    }

    /**
     * Hands a tree heightmap to the cubic loader for column resolving, if the loader is cubic and
     * {@code tryBeginResolve} succeeds.
     */
    public void dispatchPendingResolves(@Nonnull ChunkGrid chunkGrid) {
        // tryBeginResolve is tested last, so a resolve is begun only when a cubic loader exists to
        // receive it.
        if (heightmap instanceof TreeHeightmap treeHeightMap && chunkGrid.getLoader() instanceof IChunkLoader.Cubic cubic && treeHeightMap.tryBeginResolve()) {
            cubic.resolveTreeHeightmapColumns(chunkGrid, columnX, columnZ, treeHeightMap);
        }
    }

    /**
     * Drains the tree heightmap's pending install-top moves. Legacy heightmaps: null.
     */
    @Nullable
    public TreeHeightmap.SectionSpan drainInstallTopMoves() {
        return heightmap instanceof TreeHeightmap treeHeightMap ? treeHeightMap.drainInstallTopMoves() : null;
    }

    /**
     * Section became resident. Tree heightmaps ingest it as generated or loaded depending on
     * {@code newlyGenerated}; legacy heightmaps only ingest newly generated sections.
     */
    public void onSectionResident(int sy, @Nonnull BlockSection section, boolean newlyGenerated) {
        switch (heightmap) {
            case TreeHeightmap treeHeightMap -> {
                if (newlyGenerated) {
                    treeHeightMap.onSectionGenerated(sy, section, BLOCK_CLASS);
                } else {
                    treeHeightMap.onSectionLoaded(sy, section, BLOCK_CLASS);
                }
            }
            case LegacyHeightmap _ -> {
                if (newlyGenerated) {
                    onSectionGenerated(sy, section);
                }
            }
        }
    }

    public int getCollisionHeight(int x, int z) {
        return switch (heightmap) {
            case TreeHeightmap treeHeightMap -> treeHeightMap.getCollisionHeight(x, z);
            case LegacyHeightmap legacyHeightMap -> legacyHeightMap.getHeight(x, z);
        };
    }

    /** Offers the column's gaps within [min, max] to the reservoir; see {@link TreeHeightmap#sampleGaps}. */
    public void sampleGaps(@Nonnull ChunkStore store, int x, int z, int min, int max, int minSpanHeight, @Nonnull GapReservoir reservoir) {
        switch (heightmap) {
            case TreeHeightmap treeHeightMap -> treeHeightMap.sampleGaps(x, z, min, max, minSpanHeight, reservoir);
            case LegacyHeightmap legacyHeightMap -> legacySampleGaps(store, legacyHeightMap, x, z, min, max, minSpanHeight, reservoir);
        }
    }

    /**
     * Nearest colliding block above {@code y} within {@code maxDistance}. The legacy scan returns
     * {@link #NO_HEIGHT} when none is found or the walk leaves the Y window.
     */
    public int getCeiling(@Nonnull ChunkStore store, int x, int y, int z, int maxDistance) {
        return switch (heightmap) {
            case TreeHeightmap treeHeightMap -> treeHeightMap.getCeiling(x, y, z, maxDistance);
            // Long arithmetic keeps y + 1 and y + maxDistance from overflowing. The scan is
            // strictly above y; for example, y=100 with maxDistance=10 scans 101..110, clamped to
            // 0..319.
            case LegacyHeightmap _ -> legacyScan(store, x, Math.max(y + 1L, 0), z, Math.min((long) y + maxDistance, 319), 1);
        };
    }

    /** Nearest colliding block at or below {@code y} within {@code maxDistance}. The legacy scan returns
     * {@link #NO_HEIGHT} when none is found or the walk leaves the Y window. */
    public int getFloor(@Nonnull ChunkStore store, int x, int y, int z, int maxDistance) {
        return switch (heightmap) {
            case TreeHeightmap treeHeightMap -> treeHeightMap.getFloor(x, y, z, maxDistance);
            // The scan includes y itself; for example, y=100 with maxDistance=10 scans 100 down to
            // 91, clamped to 0..319.
            case LegacyHeightmap _ -> legacyScan(store, x, Math.min(y, 319), z, Math.max((long) y - maxDistance + 1L, 0), -1);
        };
    }

    /** Column walk with per-section refetch; out-of-window → NO_HEIGHT. */
    private int legacyScan(@Nonnull ChunkGrid chunkGrid, int x, long fromY, int z, long toY, int step) {
        BlockSection section = null;
        // NO_HEIGHT never equals a real section index, so the first step always fetches a section.
        int sectionY = NO_HEIGHT;
        for (long y = fromY; step > 0 ? y <= toY : y >= toY; y += step) {
            // Any step outside 0..319 ends the walk with NO_HEIGHT rather than wrapping on the int
            // cast.
            if (y < 0 || y >= 320L) {
                return NO_HEIGHT;
            }
            int sy = ChunkUtil.chunkCoordinate((int) y);
            if (sy != sectionY) {
                sectionY = sy;
                section = LegacyHeightmap.SectionFetcher.FROM_CHUNK_GRID.fetch(chunkGrid, columnX, sy, columnZ);
            }
            // A section that cannot be fetched counts as non-colliding.
            if (section != null && collides(section, x, (int) y, z)) {
                return (int) y;
            }
        }
        return NO_HEIGHT;
    }

    /** Legacy gap sampling: offers the gap above the heightmap top, then scans the clamped span up to the
     * top for air runs between colliding blocks. */
    private void legacySampleGaps(@Nonnull ChunkGrid chunkGrid, @Nonnull LegacyHeightmap legacy, int x, int z, int min, int max, int minSpanHeight, @Nonnull GapReservoir reservoir) {
        // The reservoir is armed before any early return, so it is armed even when nothing is
        // offered.
        reservoir.arm(min, max, minSpanHeight);
        int top = legacy.getHeight(x, z);
        if (top == NO_HEIGHT) {
            return;
        }
        int lo = Math.max(min, 0);
        int hi = Math.min(max, 319);
        if (hi < lo) {
            return;
        }
        if (top + 1 <= hi) {
            // The run above the top is offered with floor top + 1, even when its start is raised
            // to lo. For example, top=64 with a window of 0..100 offers (65, 101, 65).
            reservoir.offer(Math.max(top + 1, lo), hi + 1, top + 1);
        }
        // With the top below the window, nothing collides inside it, so no scan is needed.
        if (top < lo) {
            return;
        }
        // The run above the top is offered without scanning; only the span lo..min(hi, top) is scanned.
        int scanTo = Math.min(hi, top);
        BlockSection section = null;
        int sectionY = NO_HEIGHT;
        int runStart = NO_HEIGHT;
        boolean groundKnown = false;
        for (int y = lo; y <= scanTo; y++) {
            int sy = ChunkUtil.chunkCoordinate(y);
            if (sy != sectionY) {
                sectionY = sy;
                section = LegacyHeightmap.SectionFetcher.FROM_CHUNK_GRID.fetch(chunkGrid, columnX, sy, columnZ);
            }
            boolean solid = section != null && collides(section, x, y, z);
            if (solid) {
                if (runStart != NO_HEIGHT) {
                    // The run ends (exclusive) at the colliding block y.
                    offerLegacyRun(chunkGrid, x, z, runStart, y, groundKnown, reservoir);
                }
                runStart = NO_HEIGHT;
                groundKnown = true;
            } else if (runStart == NO_HEIGHT) {
                runStart = y;
            }
        }
        if (runStart != NO_HEIGHT) {
            // A run still open at the end is closed at scanTo + 1.
            offerLegacyRun(chunkGrid, x, z, runStart, scanTo + 1, groundKnown, reservoir);
        }
    }

    /** Gap offer; when no solid block was seen below the run, its floor is first found by scanning down. */
    private void offerLegacyRun(@Nonnull ChunkGrid chunkGrid, int x, int z, int runStart, int ceiling, boolean groundKnown, @Nonnull GapReservoir reservoir) {
        if (!groundKnown) {
            // A run that starts at lo with nothing solid beneath it in the window has its floor
            // found below lo. For example, air from 40 to 59 above a solid block at 39 becomes
            // offer(40, 60, 40).
            int ground = legacyScan(chunkGrid, x, runStart - 1, z, 0, -1);
            // Runs with no colliding block anywhere below are dropped, not offered.
            if (ground == NO_HEIGHT) {
                return;
            }
            runStart = ground + 1;
        }
        reservoir.offer(runStart, ceiling, runStart);
    }

    private static boolean collides(@Nonnull BlockSection section, int x, int y, int z) {
        // A missing asset counts as colliding (see classify).
        return (classify(BlockType.getAssetMap().getAsset(section.get(x, y, z))) & CLASS_COLLIDES) != 0;
    }

    /**
     * Seeds a tree heightmap's predictions from the given surface tops; legacy heightmaps ignore it.
     */
    public void seedPredictions(@Nonnull int[] surfaceTops) {
        if (heightmap instanceof TreeHeightmap treeHeightmap) {
            treeHeightmap.seedPredictions(surfaceTops);
        }
    }

    @SuppressWarnings("unused")
    public void unloadSection(int sy) {
        if (heightmap instanceof TreeHeightmap treeHeightMap) {
            treeHeightMap.unloadSection(sy);
        }
    }

    public BitSet getAndClearChangedColumns() {
        return heightmap.getAndClearChangedColumns();
    }

    public void load(int x, int z) {
        // The position is not part of CODEC. The legacy paths and dispatchPendingResolves read it,
        // so it must be set before they run.
        columnX = x;
        columnZ = z;
    }

    @Nonnull
    public int[] serializeToInts() {
        return heightmap.serializeToInts();
    }

    @Override
    @Nonnull
    public HeightmapColumn clone() {
        // The constructor does not take the position, so clone copies it separately.
        HeightmapColumn copy = new HeightmapColumn(switch (heightmap) {
            case TreeHeightmap treeHeightMap -> treeHeightMap.clone();
            case LegacyHeightmap legacyHeightMap -> legacyHeightMap.clone();
        });
        copy.columnX = columnX;
        copy.columnZ = columnZ;
        return copy;
    }

    /** Block classification bits: bit0 collides (material != Empty), bit1 opaque (opacity != Transparent).
     * A missing block-type asset sets both bits. */
    public static final int CLASS_COLLIDES = 1;
    public static final int CLASS_OPAQUE = 1 << 1;

    public static final IntUnaryOperator BLOCK_CLASS = blockId -> classify(BlockType.getAssetMap().getAsset(blockId));

    /** BlockType→bit classification (see {@link #CLASS_COLLIDES}/{@link #CLASS_OPAQUE}); a missing asset
     * counts as colliding and opaque. */
    private static int classify(@Nullable BlockType type) {
        if (type == null) {
            return CLASS_COLLIDES | CLASS_OPAQUE;
        }
        // Only material decides collision and only opacity decides opaqueness, so a block can be
        // opaque without colliding and the reverse.
        return (type.getMaterial() != BlockMaterial.Empty ? CLASS_COLLIDES : 0) | (type.getOpacity() != Opacity.Transparent ? CLASS_OPAQUE : 0);
    }

    /**
     * Packs an old and a new top into one long, old in the high 32 bits and new in the low 32 bits.
     */
    public static long packTops(int oldTop, int newTop) {
        // The mask stops a negative newTop from sign-extending over the high half. For example,
        // packTops(5, -1) is 0x00000005_FFFFFFFF; without the mask, the old top would read as -1.
        return ((long) oldTop << 32) | (newTop & 0xFFFFFFFFL);
    }

    /** Unpacks the old top from a value made by {@link #packTops}. */
    public static int oldTop(long tops) {
        // The int cast keeps only the high 32 bits here, so the old top's sign comes back intact.
        return (int) (tops >>> 32);
    }

    /** Unpacks the new top from a value made by {@link #packTops}. */
    public static int newTop(long tops) {
        return (int) tops;
    }

    /**
     * Per-block opacity supplier keyed on the caller's block-storage type. {@link #FROM_SECTION} reads a
     * {@link BlockSection}; air and missing assets are transparent.
     */
    public interface GetOpacity<From> {
        GetOpacity<BlockSection> FROM_SECTION = (blockSection, x, y, z) -> {
            int blockId = blockSection.get(x, y, z);
            // Block id 0 short-circuits to Transparent without an asset lookup.
            if (blockId == 0) {
                return Opacity.Transparent;
            }
            BlockType bt = BlockType.getAssetMap().getAsset(blockId);
            // Unlike classify, a missing asset is treated as transparent here.
            return bt != null ? bt.getOpacity() : Opacity.Transparent;
        };

        Opacity get(From blockSection, int x, int y, int z);
    }

}
