/*
 * Wraps a finished GeneratedBlockChunk with its column coordinates and turns it into a chunk-store
 * holder. toHolder builds the column holder with a WorldChunk flagged as newly generated, a new
 * BlockChunk, and a ChunkColumn that lists one section holder per section. Block data travels only
 * in those section holders.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.common.collection.Flags;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkFlag;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * A column produced by a (non-cubic) generator, before it becomes a chunk-store entity.
 */
public class GeneratedChunk {
   private final int x;
   private final int z;
   @Nonnull
   private final GeneratedBlockChunk blockChunk;

   public GeneratedChunk(int x, int z, @Nonnull GeneratedBlockChunk blockChunk) {
      this.x = x;
      this.z = z;
      this.blockChunk = blockChunk;
   }

   @Nonnull
   public GeneratedBlockChunk getBlockChunk() {
      return this.blockChunk;
   }

   /**
    * The column holder: a newly generated column whose sections ride along as section holders.
    */
   @Nonnull
   @SuppressWarnings("unchecked")
   public Holder<ChunkStore> toHolder() {
      Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
      // The NEWLY_GENERATED flag marks the column as one that came from the generator.
      holder.putComponent(WorldChunk.getComponentType(), new WorldChunk(new Flags<>(ChunkFlag.NEWLY_GENERATED), this.x, this.z));
      holder.putComponent(BlockChunk.getComponentType(), new BlockChunk());
      // Creating the generic array is unchecked, which is why the method suppresses that warning.
      Holder<ChunkStore>[] sections = new Holder[GeneratedBlockChunk.SECTIONS];
      for (int i = 0; i < sections.length; i++) {
         // i << 5 is the bottom height of section i, so getSection returns exactly section i.
         // Sections the generator never wrote stay null in the column's array.
         GeneratedChunkSection section = this.blockChunk.getSection(i << 5);
         sections[i] = section == null ? null : section.toHolder();
      }

      // The array keeps all SECTIONS slots, so a slot's position in the column is its section
      // index.
      holder.putComponent(ChunkColumn.getComponentType(), new ChunkColumn(sections));
      return holder;
   }
}
