/*
 * Keeps three maps per chunk section, all keyed by block index: health, fragility seconds, and
 * health changes not yet replicated. damage writes health and adds its change to the deltas.
 * tickFragility counts fragility down, and tickRegeneration heals blocks and adds its changes as
 * well. A replicating caller reads pendingDeltas and then calls clearPendingDeltas. The codec
 * saves only health and fragility, never the pending deltas.
 */
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.shorts.Short2FloatMap;
import it.unimi.dsi.fastutil.shorts.Short2FloatOpenHashMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The damaged and the fragile blocks of one chunk section, by block index. A damaged block heals once it has gone
 * undamaged long enough and is dropped when whole again; a fragile block (one placed a short while ago) breaks at the
 * first damage until its fragility runs out. Health changes wait in the pending deltas until they are replicated.
 */
public class BlockHealthSection implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<BlockHealthSection> CODEC = BuilderCodec.builder(BlockHealthSection.class, BlockHealthSection::new)
      .append(new KeyedCodec<>("Health", new MapCodec<>(BlockHealth.CODEC, LinkedHashMap::new)), (o, v) -> {
         for (Map.Entry<String, BlockHealth> entry : v.entrySet()) {
            // Saved keys are decimal short strings; Short.parseShort throws on a key that is not
            // numeric or lies outside the short range.
            o.health.put(Short.parseShort(entry.getKey()), entry.getValue());
         }
      }, o -> {
         Map<String, BlockHealth> map = new LinkedHashMap<>();
         o.health.forEach((index, health) -> map.put(Short.toString(index), health));
         return map;
      })
      .add()
      .append(new KeyedCodec<>("Fragility", new MapCodec<>(Codec.FLOAT, LinkedHashMap::new)), (o, v) -> {
         for (Map.Entry<String, Float> entry : v.entrySet()) {
            o.fragility.put(Short.parseShort(entry.getKey()), entry.getValue().floatValue());
         }
      }, o -> {
         Map<String, Float> map = new LinkedHashMap<>();
         o.fragility.forEach((index, seconds) -> map.put(Short.toString(index), seconds));
         return map;
      })
      .add()
      .build();
   /**
    * A block with no entry is whole. Entries are removed only by tickRegeneration once health
    * reaches FULL; damage never removes one, so a broken block keeps an entry at 0.
    */
   @Nonnull
   private final Short2ObjectOpenHashMap<BlockHealth> health = new Short2ObjectOpenHashMap<>();
   /** Seconds of fragility left. */
   @Nonnull
   private final Short2FloatOpenHashMap fragility = new Short2FloatOpenHashMap();
   /**
    * Holds the sum of health changes per block since the last clearPendingDeltas. Several changes
    * to one block add up, e.g. -0.3 then +0.1 gives -0.2.
    */
   @Nonnull
   private final Short2FloatOpenHashMap pendingDeltas = new Short2FloatOpenHashMap();

   public boolean isEmpty() {
      // Pending deltas are not considered, so a section can report empty while changes still wait
      // to be replicated.
      return this.health.isEmpty() && this.fragility.isEmpty();
   }

   public float getHealth(short index) {
      BlockHealth blockHealth = this.health.get(index);
      return blockHealth != null ? blockHealth.getHealth() : BlockHealth.FULL;
   }

   public boolean isFragile(int index) {
      return this.fragility.containsKey((short) index);
   }

   @Nonnull
   public Short2ObjectMap<BlockHealth> healthEntries() {
      // Returns the live map, so callers iterating it read and can change the stored health
      // directly.
      return this.health;
   }

   @Nonnull
   public Short2FloatMap pendingDeltas() {
      return this.pendingDeltas;
   }

   public void clearPendingDeltas() {
      this.pendingDeltas.clear();
   }

   public void putHealth(int index, @Nonnull BlockHealth blockHealth) {
      // Narrows the index to short like every other writer here, so the same int index always
      // reaches the same key.
      this.health.put((short) index, blockHealth);
   }

   public void putFragility(int index, float seconds) {
      // Replaces any earlier timer for the block rather than adding to it.
      this.fragility.put((short) index, seconds);
   }

   /** A timer of 0 or less leaves the block as it is. */
   public void makeFragile(int x, int y, int z, float seconds) {
      if (seconds > 0.0F) {
         this.putFragility(ChunkUtil.indexBlock(x, y, z), seconds);
      }
   }

   /**
    * Takes the damage off the block's health (all of it while the block is fragile) and returns the health left, 0
    * when the block is broken.
    */
   public float damage(int index, float damage, @Nonnull Instant now) {
      short key = (short) index;
      // An undamaged block gets a new whole entry here, so its first damage creates the stored
      // state.
      BlockHealth blockHealth = this.health.computeIfAbsent(key, k -> new BlockHealth());
      float before = blockHealth.getHealth();
      // A fragile block drops straight to 0 whatever the damage. Otherwise, e.g., health 0.5 with
      // damage 0.8 gives max(0, -0.3) = 0. Damage of 0 keeps the health but still resets the
      // damage time below, which delays regeneration.
      float after = this.fragility.containsKey(key) ? 0.0F : Math.max(0.0F, before - damage);
      blockHealth.setHealth(after);
      blockHealth.setLastDamageTime(now);
      // The delta is after minus before, e.g. going from 0.5 to 0 records -0.5.
      this.pendingDeltas.addTo(key, after - before);
      return after;
   }

   /** Counts the fragile blocks' timers down and drops those that ran out; true while any block was fragile. */
   public boolean tickFragility(float dt) {
      if (this.fragility.isEmpty()) {
         return false;
      } else {
         // The fast iterator may reuse its entry object, so each entry is used before the next
         // call. It allows setValue and remove in place.
         ObjectIterator<Short2FloatMap.Entry> iterator = this.fragility.short2FloatEntrySet().fastIterator();

         while (iterator.hasNext()) {
            Short2FloatMap.Entry entry = iterator.next();
            float left = entry.getFloatValue() - dt;
            // Example: 0.3 seconds left and dt 0.5 gives -0.2, so the block stops being fragile
            // this tick. Exactly 0 also removes it.
            if (left <= 0.0F) {
               iterator.remove();
            } else {
               entry.setValue(left);
            }
         }

         // Returns true even when every timer expired on this tick, since the map was non-empty at
         // the start.
         return true;
      }
   }

   /**
    * Heals every damaged block whose last damage is at least {@code secondsUntilRegeneration} old by
    * {@code healingPerSecond * dt}, records the change as a delta and drops blocks that are whole again. True when any
    * block healed.
    */
   public boolean tickRegeneration(@Nonnull Instant now, float dt, long secondsUntilRegeneration, float healingPerSecond) {
      boolean changed = false;
      ObjectIterator<Short2ObjectMap.Entry<BlockHealth>> iterator = this.health.short2ObjectEntrySet().fastIterator();

      while (iterator.hasNext()) {
         Short2ObjectMap.Entry<BlockHealth> entry = iterator.next();
         BlockHealth blockHealth = entry.getValue();
         // A block heals once now is at or past its last damage plus the delay. E.g. damaged at
         // 100 s with a delay of 5, it first heals at 105 s.
         if (!blockHealth.getLastDamageTime().plusSeconds(secondsUntilRegeneration).isAfter(now)) {
            float before = blockHealth.getHealth();
            // Example: 0.9 plus 2 per second times 0.1 s gives 1.1, capped to 1.0. The delta is
            // +0.1 and the entry is removed.
            float after = Math.min(BlockHealth.FULL, before + healingPerSecond * dt);
            blockHealth.setHealth(after);
            this.pendingDeltas.addTo(entry.getShortKey(), after - before);
            // Removal comes after the delta is recorded, so replication still sees the final step
            // back to whole.
            if (after >= BlockHealth.FULL) {
               iterator.remove();
            }

            changed = true;
         }
      }

      return changed;
   }

   @Nonnull
   @Override
   public BlockHealthSection clone() {
      BlockHealthSection clone = new BlockHealthSection();
      this.health.forEach((index, blockHealth) -> clone.health.put(index, blockHealth.copy()));
      // Deltas are copied too, so a clone still reports changes that have not been replicated.
      clone.fragility.putAll(this.fragility);
      clone.pendingDeltas.putAll(this.pendingDeltas);
      return clone;
   }
}
