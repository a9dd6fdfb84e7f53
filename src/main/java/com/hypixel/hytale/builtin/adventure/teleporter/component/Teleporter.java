/*
 * Implements the chunk store component of a teleporter block, which records the id of the warp it
 * created. The codec saves that id under "OwnedWarp". Static helpers map between block coordinates
 * and warp positions, including the older layout in which the warp sat one block in front of the
 * teleporter.
 */
package com.hypixel.hytale.builtin.adventure.teleporter.component;

import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;

/**
 * A teleporter block and the warp it owns. Its warp stands in the teleporter block, at the centre of its floor; warps
 * of older versions stood on the block in front of it, one block along the way the teleporter faces.
 */
public class Teleporter implements Component<ChunkStore> {
   /**
    * The only persisted field is the owned warp id; a block saved without it decodes with
    * ownedWarp null.
    */
   public static final BuilderCodec<Teleporter> CODEC = BuilderCodec.builder(Teleporter.class, Teleporter::new)
      .append(new KeyedCodec<>("OwnedWarp", Codec.STRING), (teleporter, warp) -> teleporter.ownedWarp = warp, teleporter -> teleporter.ownedWarp)
      .documentation("The id of the warp this teleporter made.")
      .add()
      .build();
   @Nullable
   private String ownedWarp;

   @Nonnull
   public static ComponentType<ChunkStore, Teleporter> getComponentType() {
      return TeleporterPlugin.get().getTeleporterComponentType();
   }

   @Nonnull
   public static Vector3d getWarpPosition(int x, int y, int z) {
      // Example: block (10, 64, -3) gives a warp at (10.5, 64, -2.5), the centre of the block's
      // floor.
      return new Vector3d(x + 0.5, y, z + 0.5);
   }

   /**
    * The block of a teleporter facing the yaw whose old-style warp is at the position.
    */
   @Nullable
   public static Vector3i getLegacyBlockPosition(@Nonnull Vector3dc warpPosition, @Nonnull Rotation yaw) {
      // Undoes the old forward offset: Ninety had placed the warp one block toward negative x and
      // TwoSeventy toward positive x, None toward negative z and OneEighty toward positive z.
      // Example: warp (11.5, 64, 5.5) with Ninety gives block (12, 64, 5).
      int dx = switch (yaw) {
         case Ninety -> -1;
         case TwoSeventy -> 1;
         default -> 0;
      };
      int dz = switch (yaw) {
         case None -> -1;
         case OneEighty -> 1;
         default -> 0;
      };
      // Each coordinate is floored before the offset is subtracted, so any point within the warp's
      // block maps to the same teleporter block.
      return new Vector3i(MathUtil.floor(warpPosition.x()) - dx, MathUtil.floor(warpPosition.y()), MathUtil.floor(warpPosition.z()) - dz);
   }

   public boolean hasOwnedWarp() {
      // An empty id counts the same as no warp.
      return this.ownedWarp != null && !this.ownedWarp.isEmpty();
   }

   @Nullable
   public String getOwnedWarp() {
      return this.ownedWarp;
   }

   public void setOwnedWarp(@Nullable String ownedWarp) {
      this.ownedWarp = ownedWarp;
   }

   @Nonnull
   @Override
   public Teleporter clone() {
      Teleporter copy = new Teleporter();
      // Only the warp id is copied; a String is immutable, so sharing it is enough.
      copy.ownedWarp = this.ownedWarp;
      return copy;
   }
}
