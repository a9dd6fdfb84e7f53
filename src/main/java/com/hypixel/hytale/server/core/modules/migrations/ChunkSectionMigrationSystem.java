package com.hypixel.hytale.server.core.modules.migrations;

import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * A migration applied to a chunk section holder once its column is split, converting data saved in an older form.
 */
public abstract class ChunkSectionMigrationSystem extends HolderSystem<ChunkStore> {
}
