/*
 * Reads and writes the legacy block-health component, whose two maps are keyed by position
 * strings. Each key becomes a Vector3i on read and goes back to "x,y,z" on write. The codec
 * setters add into the existing final maps instead of replacing them. The getters hand out those
 * live maps for the migration system to read.
 */
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * The legacy per-column block health, by world block position ("x,y,z" keys when saved). It is only read back from old
 * saves, then split into {@link BlockHealthSection}s by {@code BlockHealthSystems.MigrateBlockHealthChunk}.
 */
public class BlockHealthChunk implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<BlockHealthChunk> CODEC = BuilderCodec.builder(BlockHealthChunk.class, BlockHealthChunk::new)
      .append(new KeyedCodec<>("BlockHealthMap", new MapCodec<>(BlockHealth.CODEC, LinkedHashMap::new)), (o, v) -> {
         // Saved entries are merged into the field map. Keys that parse to the same position, such
         // as "1, 2,3" and "1,2,3", collapse to one entry, and the last one read wins.
         for (Map.Entry<String, BlockHealth> entry : v.entrySet()) {
            o.blockHealthMap.put(parse(entry.getKey()), entry.getValue());
         }
      }, o -> {
         // Writing builds a fresh LinkedHashMap each time, and its order follows the HashMap's
         // iteration, not the order the entries were read in.
         Map<String, BlockHealth> map = new LinkedHashMap<>();
         o.blockHealthMap.forEach((position, health) -> map.put(key(position), health));
         return map;
      })
      .add()
      .append(new KeyedCodec<>("BlockFragilityMap", new MapCodec<>(Codec.FLOAT, LinkedHashMap::new)), (o, v) -> {
         for (Map.Entry<String, Float> entry : v.entrySet()) {
            o.blockFragilityMap.put(parse(entry.getKey()), entry.getValue().floatValue());
         }
      }, o -> {
         Map<String, Float> map = new LinkedHashMap<>();
         o.blockFragilityMap.forEach((position, fragility) -> map.put(key(position), fragility));
         return map;
      })
      .add()
      .build();
   @Nonnull
   private final Map<Vector3i, BlockHealth> blockHealthMap = new HashMap<>();
   @Nonnull
   private final Object2FloatMap<Vector3i> blockFragilityMap = new Object2FloatOpenHashMap<>();

   @Nonnull
   public Map<Vector3i, BlockHealth> getBlockHealthMap() {
      return this.blockHealthMap;
   }

   @Nonnull
   public Object2FloatMap<Vector3i> getBlockFragilityMap() {
      return this.blockFragilityMap;
   }

   @Nonnull
   private static Vector3i parse(@Nonnull String key) {
      // Example: " 4, -2 ,7" splits into three parts that trim to 4, -2 and 7. Parts beyond the
      // third are ignored, and fewer than three parts or a non-integer part throws.
      String[] parts = key.split(",");
      return new Vector3i(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
   }

   @Nonnull
   private static String key(@Nonnull Vector3i position) {
      // Writes keys without spaces, e.g. (4,-2,7) gives "4,-2,7", which parse reads back to an
      // equal vector.
      return position.x + "," + position.y + "," + position.z;
   }

   @Nonnull
   @Override
   public BlockHealthChunk clone() {
      // Positions are copied with new Vector3i and health objects with copy, so mutating a clone's
      // keys or health leaves the original untouched.
      BlockHealthChunk clone = new BlockHealthChunk();
      this.blockHealthMap.forEach((position, health) -> clone.blockHealthMap.put(new Vector3i(position), health.copy()));
      this.blockFragilityMap.forEach((position, fragility) -> clone.blockFragilityMap.put(new Vector3i(position), fragility));
      return clone;
   }
}
