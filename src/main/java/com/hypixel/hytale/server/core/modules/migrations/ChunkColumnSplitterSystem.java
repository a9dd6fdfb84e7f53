/*
 * Declares the contract for systems that move data from a chunk column holder into its section
 * holders during migration. A system is chosen when its query matches the column's archetype. It
 * reports the section indices it needs and whether it should run, and then migrates through a
 * lookup from index to section.
 */
package com.hypixel.hytale.server.core.modules.migrations;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;

public abstract class ChunkColumnSplitterSystem extends com.hypixel.hytale.component.system.System<ChunkStore> {
  public boolean test(@Nonnull Archetype<ChunkStore> archetype) {
    return this.getQuery().test(archetype);
  }

  public abstract boolean requiredSections(
    @Nonnull Holder<ChunkStore> holder, @Nonnull IntConsumer requireSection
  );

  public abstract void migrate(
    @Nonnull Holder<ChunkStore> holder, @Nonnull IntFunction<Holder<ChunkStore>> getSection
  );

  @Nonnull
  public abstract Query<ChunkStore> getQuery();
}
