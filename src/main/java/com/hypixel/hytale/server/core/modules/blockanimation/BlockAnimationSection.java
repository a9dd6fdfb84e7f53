/*
 * Keeps two maps keyed by block index: speeds, which the codec saves as parallel Indices and
 * Speeds arrays, and pendingPhases, which only holds indices that also have a speed. Each setter
 * compares values with Float.compare and returns false without touching the revision when nothing
 * changes, so the revision counts only real changes. toEntries combines both maps with the
 * section's block ids to build what is sent.
 */
package com.hypixel.hytale.server.core.modules.blockanimation;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.protocol.packets.world.BlockAnimationSpeedEntry;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The animation speed overrides of one chunk section, by block index, and the phases waiting to be sent with them. Only
 * the speeds are saved; a phase is a one-time restart point that is cleared once replicated. Every change raises the
 * revision that goes out with the section's packets.
 */
public class BlockAnimationSection implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<BlockAnimationSection> CODEC = BuilderCodec.builder(BlockAnimationSection.class, BlockAnimationSection::new)
      .append(new KeyedCodec<>("Indices", Codec.INT_ARRAY), (o, v) -> o.decodedIndices = v, o -> o.speeds.keySet().toIntArray())
      .add()
      .append(new KeyedCodec<>("Speeds", Codec.FLOAT_ARRAY), (o, v) -> o.decodedSpeeds = v, o -> o.speeds.values().toFloatArray())
      .add()
      .afterDecode(o -> {
         // Decoding fills the scratch fields first and pairs them here. If either array is
         // missing, no speeds load, and uneven lengths keep only the shorter: Indices [5, 9, 12]
         // with Speeds [1.5, 2.0] gives {5: 1.5, 9: 2.0}.
         if (o.decodedIndices != null && o.decodedSpeeds != null) {
            for (int i = 0; i < Math.min(o.decodedIndices.length, o.decodedSpeeds.length); i++) {
               o.speeds.put(o.decodedIndices[i], o.decodedSpeeds[i]);
            }
         }

         // The scratch arrays are emptied so they hold nothing once decoding ends.
         o.decodedIndices = null;
         o.decodedSpeeds = null;
      })
      .build();
   @Nonnull
   private final Int2FloatOpenHashMap speeds = new Int2FloatOpenHashMap();
   @Nonnull
   private final Int2FloatOpenHashMap pendingPhases = new Int2FloatOpenHashMap();
   private int revision;
   private int[] decodedIndices;
   private float[] decodedSpeeds;

   public boolean hasSpeed(int index) {
      return this.speeds.containsKey(index);
   }

   public float getSpeed(int index) {
      // An index with no override returns the map's default value, 0, so check hasSpeed first.
      return this.speeds.get(index);
   }

   /** Returns whether the speed at this index changed. */
   public boolean setSpeed(int index, float speed) {
      // Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0. Setting 2.0 at
      // index 7 twice raises the revision once, and the second call returns false.
      if (this.speeds.containsKey(index) && Float.compare(this.speeds.get(index), speed) == 0) {
         return false;
      } else {
         this.speeds.put(index, speed);
         this.revision++;
         return true;
      }
   }

   /** Queues a phase for the block's next packet; only a block with a speed override takes one. */
   public boolean setPhase(int index, float phase) {
      // A phase for a block without a speed is refused, so pendingPhases never holds an index that
      // speeds lacks; removeSpeed drops both entries to keep this true.
      if (!this.speeds.containsKey(index)
         || this.pendingPhases.containsKey(index) && Float.compare(this.pendingPhases.get(index), phase) == 0) {
         return false;
      } else {
         this.pendingPhases.put(index, phase);
         this.revision++;
         return true;
      }
   }

   /** Removes the speed and any pending phase; false when there was no speed at this index. */
   public boolean removeSpeed(int index) {
      if (!this.speeds.containsKey(index)) {
         return false;
      } else {
         this.speeds.remove(index);
         this.pendingPhases.remove(index);
         this.revision++;
         return true;
      }
   }

   public boolean isEmpty() {
      return this.speeds.isEmpty();
   }

   public void clearPendingPhases() {
      // Unlike the setters, this leaves the revision as it is.
      this.pendingPhases.clear();
   }

   public int getRevision() {
      return this.revision;
   }

   /**
    * One entry per override whose block is not empty. A block without a pending phase gets NaN, which no valid phase
    * is, so the client keeps its current phase.
    */
   @Nonnull
   public BlockAnimationSpeedEntry[] toEntries(@Nonnull BlockSection blockSection) {
      List<BlockAnimationSpeedEntry> entries = new ArrayList<>(this.speeds.size());

      for (Int2FloatMap.Entry entry : this.speeds.int2FloatEntrySet()) {
         int index = entry.getIntKey();
         // Block id 0 is the empty block, so overrides on empty positions stay stored but are not
         // sent.
         if (blockSection.get(index) != 0) {
            float phase = this.pendingPhases.containsKey(index) ? this.pendingPhases.get(index) : Float.NaN;
            entries.add(new BlockAnimationSpeedEntry((short) index, entry.getFloatValue(), phase));
         }
      }

      return entries.toArray(BlockAnimationSpeedEntry[]::new);
   }

   @Nonnull
   @Override
   public BlockAnimationSection clone() {
      BlockAnimationSection clone = new BlockAnimationSection();
      clone.speeds.putAll(this.speeds);
      clone.pendingPhases.putAll(this.pendingPhases);
      // The revision is copied too, so a clone starts at its source's revision; the decode scratch
      // arrays are not copied.
      clone.revision = this.revision;
      return clone;
   }
}
