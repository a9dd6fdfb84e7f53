/*
 * Base class for what happens where a falling block lands. CODEC picks the concrete subclass named
 * by an asset's Type value, and apply carries out the landing with the chunk, block and entity
 * context passed in.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config.fallingblocks;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * What a falling block does where it lands, chosen by {@code Type}: the section holding the landing position, the
 * block's type and rotation, and the falling block entity.
 */
public abstract class FallingBlockImpact {
   /**
    * A subclass becomes selectable only once it is registered with this codec under its Type name.
    */
   public static final CodecMapCodec<FallingBlockImpact> CODEC = new CodecMapCodec<>("Type");

   /**
    * Implementations receive the world, the chunk section reference, the entity store, the falling
    * block entity's reference and a command buffer. The method returns nothing, so any effect is
    * made through these arguments.
    */
   public abstract void apply(
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull World world,
      @Nonnull BlockType blockType,
      @Nonnull Vector3d position,
      @Nonnull RotationTuple rotation,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   );
}
