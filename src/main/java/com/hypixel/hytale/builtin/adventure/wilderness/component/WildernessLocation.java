/*
 * Finds candidate event positions around a randomly chosen wilderness entity. find scans every
 * entity chunk matching WILDERNESS_QUERY, and collectWilderness keeps the non-empty Wilderness
 * with the highest random score in two instance fields that find clears afterwards. From that
 * pick, three random positions per chunk are drawn. Each is kept only if it lies inside a
 * horizontal ring and a vertical band around the wilderness origin, and it is either snapped to
 * the heightmap surface or given a random height. The nested Config is decoded by CODEC and must
 * run afterDecode before create, and each created location holds a reference to that config.
 */
package com.hypixel.hytale.builtin.adventure.wilderness.component;

import com.hypixel.hytale.builtin.adventure.wilderness.resource.WildernessTracker;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WildernessLocation implements EventLocation {

    public static final String ID = "WildernessLocation";
    protected static final int CANDIDATES_PER_CHUNK = 3;
    protected static final int SELECTED_MIN_SCORE = Integer.MIN_VALUE;
    protected static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Matches entities that carry a Wilderness component and do not carry Spectating.
     */
    protected static final Query<EntityStore> WILDERNESS_QUERY = Query.and(Wilderness.getComponentType(), Query.not(Spectating.getComponentType()));

    @Nonnull
    protected WildernessLocation.Config config = Config.DEFAULT;
    /**
     * Working state filled by collectWilderness during a single find call. find resets both fields
     * in its finally block, so every call starts with no selection and the lowest possible score.
     */
    @Nullable
    protected transient Wilderness selected = null;
    protected transient int selectedBestScore = Integer.MIN_VALUE;

    @Nonnull
    @Override
    public CompletableFuture<Vector3iList> find(@Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        WildernessTracker tracker = WildernessTracker.getTracker(world);
        if (tracker.isDisabled()) {
            // A disabled tracker yields an empty list without scanning any entity chunks.
            return CompletableFuture.completedFuture(new Vector3iList());
        } else {
            try {
                // Runs collectWilderness once per matching archetype chunk. The current pick and
                // its score carry over from chunk to chunk through the two fields, so the winner
                // is chosen across all chunks.
                store.forEachChunk(WILDERNESS_QUERY, this::collectWilderness);

                // Reached when no entity matched the query or every matched wilderness was missing
                // or empty.
                if (this.selected == null) {
                    return CompletableFuture.completedFuture(new Vector3iList());
                } else {
                    return this.config.fitToHeightmap
                            ? findSurfaceLocations(world, this.selected, this.config)
                            : findRandomLocations(this.selected, this.config);
                }
            } finally {
                // Reset happens even when scanning or location search throws, so a failed call
                // leaves no stale selection behind.
                this.selected = null;
                this.selectedBestScore = Integer.MIN_VALUE;
            }
        }
    }

    // Picks a random non-empty wilderness by keeping the one with the highest random score.
    protected void collectWilderness(@Nonnull ArchetypeChunk<EntityStore> table, @Nonnull CommandBuffer<EntityStore> buffer) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (int i = 0; i < table.size(); i++) {
            // Every row draws a score, even rows that are later rejected. Keeping the maximum of
            // independent uniform draws gives each non-empty wilderness an equal chance without
            // counting them first. A score only replaces the best when the row's wilderness exists
            // and is non-empty, so an empty one never raises the bar.
            int score = random.nextInt();
            if (score > this.selectedBestScore) {
                Wilderness wilderness = table.getComponent(i, Wilderness.getComponentType());
                if (wilderness != null && !wilderness.empty()) {
                    this.selected = wilderness;
                    this.selectedBestScore = score;
                }
            }
        }
    }

    /**
     * Walks the chunk columns covered by the wilderness and places candidates on the heightmap
     * surface. Unlike findRandomLocations, it also requires selected.test to accept the final
     * position.
     */
    private static CompletableFuture<Vector3iList> findSurfaceLocations(
        @Nonnull World world, @Nonnull Wilderness selected, @Nonnull WildernessLocation.Config config
    ) {
        Vector3iList locations = new Vector3iList();
        ChunkStore chunkStore = world.getChunkStore();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // beginColumn and nextColumn return -1 when no column is left, which ends the walk.
        for (int i = selected.beginColumn(); i != -1; i = selected.nextColumn(i)) {
            int chunkX = selected.xFromIndex(i);
            int chunkZ = selected.zFromIndex(i);
            long columnIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
            HeightmapColumn heightmap = chunkStore.getChunkComponent(columnIndex, HeightmapColumn.getComponentType());
            // A column whose chunk has no heightmap component contributes no candidates.
            if (heightmap != null) {
                // Three tries per column, matching CANDIDATES_PER_CHUNK. A try that fails any
                // check is dropped rather than retried, so the list may hold fewer entries than
                // three per column, or none.
                for (int j = 0; j < 3; j++) {
                    int worldX = ChunkUtil.worldCoordFromLocalCoord(chunkX, random.nextInt(32));
                    int worldZ = ChunkUtil.worldCoordFromLocalCoord(chunkZ, random.nextInt(32));
                    // The horizontal ring is checked before the heightmap lookup, so rejected X/Z
                    // pairs never read a height.
                    if (!horizontalOutOfBounds(worldX, worldZ, selected, config)) {
                        int worldY = heightmap.getHeight(worldX, worldZ);
                        // A height of Integer.MIN_VALUE is treated as no surface at that spot. The
                        // vertical band and selected.test are applied only to a real height.
                        if (worldY != Integer.MIN_VALUE && !verticalOutOfBounds(worldY, selected, config) && selected.test(worldX, worldY, worldZ)) {
                            locations.add(worldX, worldY, worldZ);
                        }
                    }
                }
            }
        }

        // All work is done synchronously, so the returned future is already complete.
        return CompletableFuture.completedFuture(locations);
    }

    /**
     * Walks every cell of the wilderness, including its Y layer, and draws a random position
     * inside each cell. Only the two distance checks filter these candidates, with no heightmap or
     * selected.test involved.
     */
    private static CompletableFuture<Vector3iList> findRandomLocations(@Nonnull Wilderness selected, @Nonnull WildernessLocation.Config config) {
        Vector3iList locations = new Vector3iList();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (int i = selected.begin(); i != -1; i = selected.next(i)) {
            int chunkX = selected.xFromIndex(i);
            int chunkY = selected.yFromIndex(i);
            int chunkZ = selected.zFromIndex(i);

            for (int j = 0; j < 3; j++) {
                int worldX = ChunkUtil.worldCoordFromLocalCoord(chunkX, random.nextInt(32));
                int worldZ = ChunkUtil.worldCoordFromLocalCoord(chunkZ, random.nextInt(32));
                if (!horizontalOutOfBounds(worldX, worldZ, selected, config)) {
                    // Y is drawn inside the cell's own chunk layer and only after the horizontal
                    // check passes.
                    int worldY = ChunkUtil.worldCoordFromLocalCoord(chunkY, random.nextInt(32));
                    if (!verticalOutOfBounds(worldY, selected, config)) {
                        locations.add(worldX, worldY, worldZ);
                    }
                }
            }
        }

        return CompletableFuture.completedFuture(locations);
    }

    /**
     * Compares squared distances to avoid a square root. Example with the defaults (min 32, max
     * 64, so 1024 and 4096): origin X/Z (100, 100) and candidate (140, 130) give 40² + 30² = 2500,
     * which is inside the ring and kept. A candidate at (110, 105) gives 125, which is below 1024
     * and rejected.
     */
    private static boolean horizontalOutOfBounds(int worldX, int worldZ, @Nonnull Wilderness wilderness, @Nonnull WildernessLocation.Config config) {
        int deltaX = worldX - wilderness.getX();
        int deltaZ = worldZ - wilderness.getZ();
        int horizontalDistanceSq = deltaX * deltaX + deltaZ * deltaZ;
        return horizontalDistanceSq < config.minDistanceSq || horizontalDistanceSq > config.maxDistanceSq;
    }

    /**
     * Uses the absolute difference, so above and below count alike. Example: origin Y 64 and
     * candidate Y 70 give 6, which is inside the default band 0..32.
     */
    private static boolean verticalOutOfBounds(int worldY, @Nonnull Wilderness wilderness, @Nonnull WildernessLocation.Config config) {
        int verticalDistance = Math.abs(worldY - wilderness.getY());
        return verticalDistance < config.minVerticalDistance || verticalDistance > config.maxVerticalDistance;
    }

    public static class Config implements EventLocation.Config {

        /**
         * floor(sqrt(Integer.MAX_VALUE / 2)) is 32767. Capping a distance at this keeps its
         * square, and a sum of two such squares, within int range.
         */
        protected static final int MAX_DISTANCE_COMPONENT_2D = (int) Math.floor(Math.sqrt((double) Integer.MAX_VALUE / 2.0));
        /**
         * The validators reject distances outside 0..MAX_DISTANCE_COMPONENT_2D. afterDecode then
         * runs once all keys are read, to normalize the values and compute the squared bounds.
         */
        public static final BuilderCodec<WildernessLocation.Config> CODEC = BuilderCodec.builder(
                WildernessLocation.Config.class, WildernessLocation.Config::new
            )
            .documentation("An event location finds random wilderness positions nearby a player.")
            .append(new KeyedCodec<>("FitToHeightmap", Codec.BOOLEAN), (self, value) -> self.fitToHeightmap = value, self -> self.fitToHeightmap)
            .documentation("Fit candidate positions to the world heightmap.")
            .add()
            .append(
                new KeyedCodec<>("MinHorizontalDistance", Codec.INTEGER),
                (self, value) -> self.minHorizontalDistance = value,
                self -> self.minHorizontalDistance
            )
            .documentation("Minimum horizontal distance from the player in blocks.")
            .addValidator(Validators.range(0, WildernessLocation.Config.MAX_DISTANCE_COMPONENT_2D))
            .add()
            .append(
                new KeyedCodec<>("MaxHorizontalDistance", Codec.INTEGER),
                (self, value) -> self.maxHorizontalDistance = value,
                self -> self.maxHorizontalDistance
            )
            .documentation("Maximum horizontal distance from the player in blocks.")
            .addValidator(Validators.range(0, WildernessLocation.Config.MAX_DISTANCE_COMPONENT_2D))
            .add()
            .append(
                new KeyedCodec<>("MinVerticalDistance", Codec.INTEGER),
                (self, value) -> self.minVerticalDistance = value,
                self -> self.minVerticalDistance
            )
            .documentation("Minimum vertical distance from the player in blocks.")
            .addValidator(Validators.range(0, WildernessLocation.Config.MAX_DISTANCE_COMPONENT_2D))
            .add()
            .append(
                new KeyedCodec<>("MaxVerticalDistance", Codec.INTEGER),
                (self, value) -> self.maxVerticalDistance = value,
                self -> self.maxVerticalDistance
            )
            .documentation("Maximum vertical distance from the player in blocks.")
            .addValidator(Validators.range(0, WildernessLocation.Config.MAX_DISTANCE_COMPONENT_2D))
            .add()
            .afterDecode(WildernessLocation.Config::afterDecode)
            .build();
        public static final int DEFAULT_MIN_DISTANCE = 32;
        public static final int DEFAULT_MAX_DISTANCE = 64;
        public static final int DEFAULT_MIN_VERTICAL_DISTANCE = 0;
        public static final int DEFAULT_MAX_VERTICAL_DISTANCE = 32;
        /**
         * Built through the plain constructor with the field defaults below, not through CODEC.
         */
        public static final WildernessLocation.Config DEFAULT = new WildernessLocation.Config();
        protected boolean fitToHeightmap = false;
        protected int minHorizontalDistance = 32;
        protected int maxHorizontalDistance = 64;
        protected int minVerticalDistance = 0;
        protected int maxVerticalDistance = 32;
        /**
         * -1 marks that afterDecode has not yet derived the squares of the horizontal bounds.
         * These fields are not keys of CODEC.
         */
        protected transient int minDistanceSq = -1;
        protected transient int maxDistanceSq = -1;

        @Nonnull
        @Override
        public EventLocation create() {
            // Any value of -1 means afterDecode never ran, so the squared bounds used by
            // horizontalOutOfBounds would be missing.
            if (this.minDistanceSq >= 0 && this.maxDistanceSq >= 0) {
                WildernessLocation location = new WildernessLocation();
                // The new location keeps a reference to this config object and does not copy it.
                location.config = this;
                return location;
            } else {
                throw new IllegalStateException("WildernessLocation.Config not fully decoded (#afterDecode not called)");
            }
        }

        protected void afterDecode() {
            // Clamping repeats the validator range, so the later squaring stays within int range
            // whatever values reach this point.
            this.minHorizontalDistance = Math.clamp(this.minHorizontalDistance, 0, MAX_DISTANCE_COMPONENT_2D);
            this.maxHorizontalDistance = Math.clamp(this.maxHorizontalDistance, 0, MAX_DISTANCE_COMPONENT_2D);
            // An inverted range is repaired by raising max rather than failing. Example: min 80
            // and max 50 become 80 and 80, so both squares are 6400 and only a distance of exactly
            // 80 passes.
            if (this.maxHorizontalDistance < this.minHorizontalDistance) {
                this.maxHorizontalDistance = this.minHorizontalDistance;
                WildernessLocation.LOGGER.at(Level.WARNING).log("Max horizontal distance is invalid. Clamping to min");
            }

            this.minDistanceSq = this.minHorizontalDistance * this.minHorizontalDistance;
            this.maxDistanceSq = this.maxHorizontalDistance * this.maxHorizontalDistance;
            // Negative vertical distances are taken as their magnitude, so -10 becomes 10, before
            // the same max-below-min repair is applied.
            this.minVerticalDistance = Math.abs(this.minVerticalDistance);
            this.maxVerticalDistance = Math.abs(this.maxVerticalDistance);
            if (this.maxVerticalDistance < this.minVerticalDistance) {
                this.maxVerticalDistance = this.minVerticalDistance;
                WildernessLocation.LOGGER.at(Level.WARNING).log("Max vertical distance is invalid. Clamping to min");
            }
        }
    }
}
