/*
 * At setup, registers and loads the fluid-effect and fluid asset stores, each with an empty entry.
 * validatePosition scans the block cells in and just under a box placed at a position and reports
 * intersection or ground contact. findCollisions scans every cell the box passes through during a
 * move and records when it meets each solid block. Both resolve cells through blockAt, which gives
 * the block type, material bits and rotated hitbox boxes with the multi-block origin. Reusable
 * helpers and results live on the CollisionResult passed in.
 */
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.fluid.FluidFX;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Collisions of boxes with the blocks of a world, by the blocks' hitboxes; also loads the fluid assets that movement
 * through blocks reads.
 */
public class CollisionModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(CollisionModule.class).depends(BlockModule.class).build();
   /** Collision material of blocks that stop movement. */
   public static final int MATERIAL_SOLID = 4;
   /** Collision material of blocks that hurt entities inside them. */
   public static final int MATERIAL_DAMAGE = 16;
   /** Bit of {@link #validatePosition}'s result: the box stands on a block. */
   public static final int ON_GROUND = 1;
   private static CollisionModule instance;

   public CollisionModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static CollisionModule get() {
      return instance;
   }

   @Override
   @SuppressWarnings("unchecked")
   protected void setup() {
      AssetStore<String, FluidFX, IndexedLookupTableAssetMap<String, FluidFX>> fluidFX = (AssetStore<String, FluidFX, IndexedLookupTableAssetMap<String, FluidFX>>)this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(FluidFX.class, new IndexedLookupTableAssetMap<>(FluidFX[]::new))
               .setPath("FluidFX")
               .setCodec(FluidFX.CODEC)
               .setKeyFunction(FluidFX::getId)
               .build()
         );
      fluidFX.loadAssets(PluginManifest.CORE_GROUP, List.of(FluidFX.EMPTY));
      // loadsAfter orders fluid loading after the FluidFX store registered above.
      AssetStore<String, Fluid, IndexedLookupTableAssetMap<String, Fluid>> fluids = (AssetStore<String, Fluid, IndexedLookupTableAssetMap<String, Fluid>>)this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(Fluid.class, new IndexedLookupTableAssetMap<>(Fluid[]::new))
               .setPath("Fluids")
               .setCodec(Fluid.CODEC)
               .setKeyFunction(Fluid::getId)
               .loadsAfter(FluidFX.class)
               .build()
         );
      fluids.loadAssets(PluginManifest.CORE_GROUP, List.of(Fluid.EMPTY));
   }

   /**
    * Checks the box standing at the position against the blocks whose collision materials meet the mask and that
    * the filter accepts: -1 when it intersects one, otherwise {@link #ON_GROUND} when it stands on one, else 0.
    */
   public <T> int validatePosition(
      @Nonnull World world,
      @Nonnull Box box,
      @Nonnull Vector3dc position,
      int materials,
      @Nullable T data,
      @Nonnull CollisionFilter<BoxBlockIntersectionEvaluator, T> filter,
      @Nonnull CollisionResult result
   ) {
      // The evaluator and config come from the result, so they are reused between calls, and the
      // config's blockType is left set to the last block tested.
      BoxBlockIntersectionEvaluator evaluator = result.getBoxBlockIntersection();
      CollisionConfig config = result.getConfig();
      evaluator.setBox(box, position);
      Box bounds = evaluator.getBox();
      double eps = BoxBlockIntersectionEvaluator.EPSILON;
      int code = 0;

      // One row lower than the box, for the blocks it may stand on.
      for (int y = floor(bounds.min.y - eps); y <= floor(bounds.max.y - eps); y++) {
         // x and z run from floor(min + eps) to floor(max - eps), so an edge lying exactly on a
         // block boundary does not pull in the neighbour. E.g. min.x 2.0 and max.x 3.0 scan only x
         // = 2.
         for (int x = floor(bounds.min.x + eps); x <= floor(bounds.max.x - eps); x++) {
            for (int z = floor(bounds.min.z + eps); z <= floor(bounds.max.z - eps); z++) {
               BlockHit hit = blockAt(world.getChunkStore(), x, y, z);
               // A block counts only if it shares a material bit with the mask. E.g. the mask
               // MATERIAL_SOLID accepts a solid damaging block with bits 20 but skips a
               // damage-only block with 16.
               if (hit != null && (hit.materials & materials) != 0) {
                  config.blockType = hit.blockType;

                  for (Box blockBox : hit.boxes) {
                     // Each hitbox part is tested separately. The first intersecting part the
                     // filter accepts ends the whole search with -1; an accepted part underneath
                     // only sets ON_GROUND and the scan goes on.
                     if (evaluator.intersects(blockBox, hit.originX, hit.originY, hit.originZ)) {
                        if (filter.test(data, hit.materials, evaluator, config)) {
                           return -1;
                        }
                     } else if (evaluator.isOnTop(blockBox, hit.originX, hit.originY, hit.originZ) && filter.test(data, hit.materials, evaluator, config)) {
                        code |= ON_GROUND;
                     }
                  }
               }
            }
         }
      }

      // Returns 0 when nothing is touched; intersections the filter rejects do not count.
      return code;
   }

   /**
    * Sweeps the box from the position along the move and records each solid block it runs into, with how far along
    * the move it does so. Reset clears the collisions of an earlier search first.
    */
   public static void findCollisions(
      @Nonnull Box box,
      @Nonnull Vector3dc position,
      @Nonnull Vector3dc move,
      boolean reset,
      @Nonnull CollisionResult result,
      @Nonnull ComponentAccessor<EntityStore> accessor
   ) {
      if (reset) {
         // Without reset, new collisions are appended to those already in the result.
         result.clearBlockCollisions();
      }

      ChunkStore chunkStore = accessor.getExternalData().getWorld().getChunkStore();
      CollisionConfig config = result.getConfig();
      // The box is copied into a new Box before offsetting, so the caller's box stays unchanged.
      Box start = new Box(box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z).offset(position.x(), position.y(), position.z());
      // min and max bound the box at both ends of the move. E.g. min.x 0 moved by -2 gives -2
      // while max.x 1 stays 1, so cells -2 through 1 are scanned. No EPSILON is applied here, so
      // cells touched only at a face are scanned too.
      Vector3d min = new Vector3d(start.min).min(new Vector3d(start.min).add(move));
      Vector3d max = new Vector3d(start.max).max(new Vector3d(start.max).add(move));

      for (int x = floor(min.x); x <= floor(max.x); x++) {
         for (int y = floor(min.y); y <= floor(max.y); y++) {
            for (int z = floor(min.z); z <= floor(max.z); z++) {
               BlockHit hit = blockAt(chunkStore, x, y, z);
               // A cell is skipped when it is empty or not solid, or when it is damaging and the
               // config disables damage blocks.
               if (hit == null || (hit.materials & MATERIAL_SOLID) == 0 || !config.isCollideWithDamageBlocks() && (hit.materials & MATERIAL_DAMAGE) != 0) {
                  continue;
               }

               // blockType is set before the extra filter runs because the filter reads it from
               // the config.
               config.blockType = hit.blockType;
               if (config.extraBlockCollisionFilter != null && !config.extraBlockCollisionFilter.test(config)) {
                  continue;
               }

               for (Box blockBox : hit.boxes) {
                  // collisionStart gives NaN when this part is not met during the move; any other
                  // value is stored as how far along the move the box touches it.
                  double t = result.getMovingBoxBoxCollision().collisionStart(start, move, blockBox, hit.originX, hit.originY, hit.originZ);
                  if (!Double.isNaN(t)) {
                     // Every part that is hit is recorded, so a block with several boxes may add
                     // several entries, and nothing is sorted here.
                     result.addBlockCollision(new BlockCollisionData(t));
                  }
               }
            }
         }
      }
   }

   /**
    * The block at the position with its collision materials and its hitbox boxes, placed at the origin of its
    * multi-block; null for an empty, unknown or unloaded cell.
    */
   @Nullable
   private static BlockHit blockAt(@Nonnull ChunkStore chunkStore, int x, int y, int z) {
      Ref<ChunkStore> ref = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      // A missing or invalid reference, or an absent BlockSection, leads to id 0 and so to a null
      // result.
      BlockSection section = ref != null && ref.isValid() ? chunkStore.getStore().getComponentConcurrent(ref, BlockSection.getComponentType()) : null;
      int blockId = section != null ? section.get(x, y, z) : 0;
      BlockType blockType = blockId != 0 ? BlockType.getAssetMap().getAsset(blockId) : null;
      BlockBoundingBoxes hitbox = blockType != null ? BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex()) : null;
      // Only the hitbox is checked because a null section, id 0 or missing type all leave it null,
      // so blockType and section are set from here on.
      if (hitbox == null) {
         return null;
      } else {
         // Example: a solid block that damages entities gets 4 | 16 = 20.
         int materials = (blockType.getMaterial() == BlockMaterial.Solid ? MATERIAL_SOLID : 0) | (blockType.getDamageToEntities() > 0 ? MATERIAL_DAMAGE : 0);
         // The filler value holds this cell's offset inside a multi-block. Subtracting it gives
         // the origin the hitbox boxes are placed at; e.g. a cell at x 10 with filler x offset 1
         // uses origin 9.
         int filler = section.getFiller(x, y, z);
         return new BlockHit(
            blockType,
            materials,
            hitbox.get(section.getRotationIndex(x, y, z)).getDetailBoxes(),
            x - FillerBlockUtil.unpackX(filler),
            y - FillerBlockUtil.unpackY(filler),
            z - FillerBlockUtil.unpackZ(filler)
         );
      }
   }

   private static int floor(double value) {
      // Math.floor before the cast rounds toward negative infinity, so -0.5 gives -1 where a plain
      // cast would give 0.
      return (int)Math.floor(value);
   }

   private record BlockHit(@Nonnull BlockType blockType, int materials, @Nonnull Box[] boxes, int originX, int originY, int originZ) {
   }
}
