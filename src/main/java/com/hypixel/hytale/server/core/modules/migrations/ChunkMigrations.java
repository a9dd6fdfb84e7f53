/*
 * Applies registered migration systems to a chunk column holder, to its section holders, and to
 * the block and entity holders inside those sections. The full path in migrate runs column
 * migrations first. Next come column splitters, which read sections by index from the column's
 * section array. Last come section-level migrations on each non-null section. Each stage finds its
 * systems through the BitSet of system indexes that the registry data holds for a system type, and
 * it runs only systems whose query matches the holder's archetype. Results are OR-ed so the caller
 * learns whether anything changed, and Snapshot binds one world's data and stores so the arguments
 * need not be passed each time.
 */
package com.hypixel.hytale.server.core.modules.migrations;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.BitSet;
import java.util.Collections;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ChunkMigrations {
  private ChunkMigrations() {
  }

  /**
   * Returns true if any column, splitter or section migration matched. The fixed order means
   * splitters see the column after its own migrations, and section migrations see the sections
   * after splitting.
   */
  public static boolean migrate(
    @Nonnull Holder<ChunkStore> holder, @Nonnull ComponentRegistry.Data<ChunkStore> chunkData, @Nonnull Store<ChunkStore> chunkStore,
    @Nullable ComponentRegistry.Data<EntityStore> entityData, @Nullable Store<EntityStore> entityStore
  ) {
    boolean shouldSave = migrateColumn(holder, chunkData, chunkStore);
    ChunkColumn chunkColumn = holder.getComponent(ChunkColumn.getComponentType());
    // The section array is read once here. Without a ChunkColumn component, splitters get null for
    // every index and section migrations are skipped.
    Holder<ChunkStore>[] stash = chunkColumn != null ? chunkColumn.getSectionHolders() : null;
    // Out-of-range indices yield null instead of throwing: for an array of length 10, a sectionY
    // of -1 or 10 both return null, so splitters must handle missing sections.
    shouldSave |= splitColumn(holder, chunkData, sectionY -> {
      if (stash != null && sectionY >= 0 && sectionY < stash.length) {
        return stash[sectionY];
      } else {
        return null;
      }
    });
    // The list is built after splitting and leaves out null slots, so section migrations run on
    // whatever the array holds at this point.
    if (stash != null) {
      ObjectArrayList<Holder<ChunkStore>> sections = new ObjectArrayList<>(stash.length);

      for (Holder<ChunkStore> section : stash) {
        if (section != null) {
          sections.add(section);
        }
      }

      shouldSave |= migrateSections(sections, chunkData, chunkStore, entityData, entityStore);
    }

    return shouldSave;
  }

  /**
   * Runs the column migration systems on this single holder and passes UNLOAD as the reason to
   * each remove hook.
   */
  public static boolean migrateColumn(
    @Nonnull Holder<ChunkStore> holder, @Nonnull ComponentRegistry.Data<ChunkStore> chunkData, @Nonnull Store<ChunkStore> chunkStore
  ) {
    return runMigrations(
      MigrationModule.get().getChunkColumnMigrationSystem(), ChunkStore.REGISTRY, chunkData, chunkStore, RemoveReason.UNLOAD, Collections.singletonList(holder)
    );
  }

  /**
   * Collects the section indices that each matching splitter reports through requireSection. The
   * splitters' boolean results are ignored here, so indices are reported even from splitters that
   * splitColumn would then skip.
   */
  public static void requiredSections(
    @Nonnull Holder<ChunkStore> holder, @Nonnull ComponentRegistry.Data<ChunkStore> chunkData, @Nonnull IntConsumer requireSection
  ) {
    SystemType<ChunkStore, ChunkColumnSplitterSystem> systemType = MigrationModule.get().getChunkColumnSplitterSystem();
    BitSet systemIndexes = chunkData.getSystemIndexesForType(systemType);

    int systemIndex;
    // Walks the set bits in ascending order. lastIndex starts at -1 so the first search begins at
    // 0, and the loop ends when nextSetBit returns -1.
    for (int lastIndex = -1; (systemIndex = systemIndexes.nextSetBit(lastIndex + 1)) >= 0; lastIndex = systemIndex) {
      ChunkColumnSplitterSystem system = chunkData.getSystem(systemIndex, systemType);
      if (system.test(holder.getArchetype())) {
        system.requiredSections(holder, requireSection);
      }
    }
  }

  /**
   * Returns true when at least one matching splitter agreed to run and migrated.
   */
  public static boolean splitColumn(
    @Nonnull Holder<ChunkStore> holder, @Nonnull ComponentRegistry.Data<ChunkStore> chunkData, @Nonnull IntFunction<Holder<ChunkStore>> getSection
  ) {
    SystemType<ChunkStore, ChunkColumnSplitterSystem> systemType = MigrationModule.get().getChunkColumnSplitterSystem();
    BitSet systemIndexes = chunkData.getSystemIndexesForType(systemType);
    boolean migrated = false;

    int systemIndex;
    for (int lastIndex = -1; (systemIndex = systemIndexes.nextSetBit(lastIndex + 1)) >= 0; lastIndex = systemIndex) {
      ChunkColumnSplitterSystem system = chunkData.getSystem(systemIndex, systemType);
      // requiredSections is called with a no-op consumer only for its return value, and the
      // splitter migrates only when that value is true.
      if (system.test(holder.getArchetype()) && system.requiredSections(holder, i -> {
      })) {
        system.migrate(holder, getSection);
        migrated = true;
      }
    }

    return migrated;
  }

  /**
   * sections is iterated up to three times, so it must yield the same holders on each pass.
   */
  public static boolean migrateSections(
    @Nonnull Iterable<Holder<ChunkStore>> sections, @Nonnull ComponentRegistry.Data<ChunkStore> chunkData, @Nonnull Store<ChunkStore> chunkStore,
    @Nullable ComponentRegistry.Data<EntityStore> entityData, @Nullable Store<EntityStore> entityStore
  ) {
    boolean shouldSave = false;
    // Entity migrations need both the entity registry data and the entity store. If either is null
    // they are skipped, while block and section migrations still run.
    if (entityStore != null && entityData != null) {
      SystemType<EntityStore, EntityModule.MigrationSystem> entitySystemType = EntityModule.get().getMigrationSystemType();

      for (Holder<ChunkStore> section : sections) {
        EntitySection entitySection = section.getComponent(EntitySection.getComponentType());
        if (entitySection != null && !entitySection.getEntityHolders().isEmpty()) {
          // Entity holders get UNLOAD as their remove reason, while block holders and sections
          // below get REMOVE.
          shouldSave |= runMigrations(
            entitySystemType, EntityStore.REGISTRY, entityData, entityStore, RemoveReason.UNLOAD, entitySection.getEntityHolders()
          );
        }
      }
    }

    SystemType<ChunkStore, BlockModule.MigrationSystem> blockSystemType = BlockModule.get().getMigrationSystemType();

    // Block migrations run for every section before any section-level migration.
    for (Holder<ChunkStore> section : sections) {
      BlockComponentSection blockComponentSection = section.getComponent(BlockComponentSection.getComponentType());
      if (blockComponentSection != null && !blockComponentSection.getBlockHolders().isEmpty()) {
        // Only the values of the block holder map are migrated; its keys are not passed to the
        // systems.
        shouldSave |= runMigrations(
          blockSystemType, ChunkStore.REGISTRY, chunkData, chunkStore, RemoveReason.REMOVE, blockComponentSection.getBlockHolders().values()
        );
      }
    }

    // Section migration systems run last on every section, after the entities and blocks inside
    // them have been migrated.
    shouldSave |= runMigrations(
      MigrationModule.get().getChunkSectionMigrationSystem(), ChunkStore.REGISTRY, chunkData, chunkStore, RemoveReason.REMOVE, sections
    );
    return shouldSave;
  }

  // Runs every matching system's add hook on all holders first, then every remove hook.
  private static <S, T extends HolderSystem<S>> boolean runMigrations(
    @Nonnull SystemType<S, T> systemType, @Nonnull ComponentRegistry<S> registry, @Nonnull ComponentRegistry.Data<S> data,
    @Nonnull Store<S> store, @Nonnull RemoveReason removeReason, @Nonnull Iterable<Holder<S>> holders
  ) {
    BitSet systemIndexes = data.getSystemIndexesForType(systemType);
    boolean migrated = false;

    int systemIndex;
    for (int lastIndex = -1; (systemIndex = systemIndexes.nextSetBit(lastIndex + 1)) >= 0; lastIndex = systemIndex) {
      T system = data.getSystem(systemIndex, systemType);

      for (Holder<S> holder : holders) {
        if (system.test(registry, holder.getArchetype())) {
          system.onEntityAdd(holder, AddReason.LOAD, store);
          // Only the add pass sets the result, so a system counts as migrating as soon as its
          // query matches any holder.
          migrated = true;
        }
      }
    }

    // The remove pass repeats the index walk and tests each holder again, so the test uses the
    // archetype the holder has after the add hooks ran.
    int lastIndex = -1;

    while ((systemIndex = systemIndexes.nextSetBit(lastIndex + 1)) >= 0) {
      T system = data.getSystem(systemIndex, systemType);

      for (Holder<S> holder : holders) {
        if (system.test(registry, holder.getArchetype())) {
          system.onEntityRemoved(holder, removeReason, store);
        }
      }

      lastIndex = systemIndex;
    }

    return migrated;
  }

  /**
   * Captures the chunk and entity registry data and stores once, and its instance methods forward
   * them to the matching static methods.
   */
  public record Snapshot(
    @Nonnull ComponentRegistry.Data<ChunkStore> chunkData, @Nonnull Store<ChunkStore> chunkStore, @Nullable ComponentRegistry.Data<EntityStore> entityData,
    @Nullable Store<EntityStore> entityStore
  ) {
    @Nonnull
    public static ChunkMigrations.Snapshot of(@Nonnull World world) {
      Store<EntityStore> entityStore = world.getEntityStore().getStore();
      // When the world has no entity store, entityData is also null, which makes section migration
      // skip entity holders.
      return new ChunkMigrations.Snapshot(
        ChunkStore.REGISTRY._internal_getData(),
        world.getChunkStore().getStore(),
        entityStore != null ? EntityStore.REGISTRY._internal_getData() : null,
        entityStore
      );
    }

    public boolean migrate(@Nonnull Holder<ChunkStore> holder) {
      return ChunkMigrations.migrate(holder, this.chunkData, this.chunkStore, this.entityData, this.entityStore);
    }

    public boolean migrateSection(@Nonnull Holder<ChunkStore> section) {
      return ChunkMigrations.migrateSections(Collections.singletonList(section), this.chunkData, this.chunkStore, this.entityData, this.entityStore);
    }

    public boolean migrateSections(@Nonnull Iterable<Holder<ChunkStore>> sections) {
      return ChunkMigrations.migrateSections(sections, this.chunkData, this.chunkStore, this.entityData, this.entityStore);
    }

    public boolean migrateColumn(@Nonnull Holder<ChunkStore> holder) {
      return ChunkMigrations.migrateColumn(holder, this.chunkData, this.chunkStore);
    }

    public void requiredSections(@Nonnull Holder<ChunkStore> holder, @Nonnull IntConsumer requireSection) {
      ChunkMigrations.requiredSections(holder, this.chunkData, requireSection);
    }

    public boolean splitColumn(@Nonnull Holder<ChunkStore> holder, @Nonnull IntFunction<Holder<ChunkStore>> getSection) {
      return ChunkMigrations.splitColumn(holder, this.chunkData, getSection);
    }
  }
}
