/*
 * Spawns a boat entity where the user is looking. It is either set on top of the targeted block's
 * hitbox or floated on the surface of the targeted fluid column. firstRun raycasts up to the held
 * item's use distance, then getSpawnPosition picks a point on the block or hands off to
 * getFluidSurfacePosition. collidesWithBlocks then tests four yaw-rotated hull boxes from
 * getHullCollisionBoxes against hard blocks. Only when every check passes is a holder with
 * transform, model, bounding box, interactions and BoatComponent queued on the command buffer, and
 * each failure path marks the interaction state Failed instead.
 */
package com.hypixel.hytale.builtin.mounts.interactions;

import com.hypixel.hytale.builtin.mounts.vehicle.BoatComponent;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.fluid.FluidTicker;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.collision.BoxBlockIntersectionEvaluator;
import com.hypixel.hytale.server.core.modules.collision.CollisionConfig;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.InteractionConfiguration;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class SpawnBoatInteraction extends SimpleInstantInteraction {
   /**
    * These three values match the 0.2 inset, 0.6 bow scale and four boxes written as literals
    * inside getHullCollisionBoxes.
    */
   public static final double COLLISION_INSET = 0.2;
   public static final double BOW_COLLISION_BOX_SCALE = 0.6;
   public static final int COLLISION_BOX_COUNT = 4;
   /**
    * The merge lambdas copy modelId and modelInteractions from a parent asset when a child leaves
    * them out. Model ids are checked against the ModelAsset cache, and the interaction map's
    * values are validated late against RootInteraction assets.
    */
   public static final BuilderCodec<SpawnBoatInteraction> CODEC = BuilderCodec.builder(
         SpawnBoatInteraction.class, SpawnBoatInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Spawns a boat on the target block or on the surface of the target fluid")
      .appendInherited(
         new KeyedCodec<>("Model", Codec.STRING),
         (spawnBoatInteraction, s) -> spawnBoatInteraction.modelId = s,
         spawnBoatInteraction -> spawnBoatInteraction.modelId,
         (spawnBoatInteraction, spawnBoatInteraction2) -> spawnBoatInteraction.modelId = spawnBoatInteraction2.modelId
      )
      .addValidator(ModelAsset.VALIDATOR_CACHE.getValidator())
      .add()
      .appendInherited(
         new KeyedCodec<>("ModelInteractions", new EnumMapCodec<>(InteractionType.class, RootInteraction.CHILD_ASSET_CODEC)),
         (modelInteraction, m) -> modelInteraction.modelInteractions = m,
         modelInteraction -> modelInteraction.modelInteractions,
         (modelInteraction, parent) -> modelInteraction.modelInteractions = parent.modelInteractions
      )
      .addValidatorLate(() -> RootInteraction.VALIDATOR_CACHE.getMapValueValidator().late())
      .add()
      .build();
   private String modelId;
   /**
    * Defaults to an empty map, so a spawned boat gets an empty Interactions component when the
    * asset sets none.
    */
   private Map<InteractionType, String> modelInteractions = Collections.emptyMap();

   @Nonnull
   @Override
   public WaitForDataFrom getWaitForDataFrom() {
      return WaitForDataFrom.Server;
   }

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();

      assert commandBuffer != null;

      // Without a head rotation or transform the boat cannot be placed or facing-aligned, so the
      // else branch at the end fails the interaction.
      Ref<EntityStore> ref = context.getEntity();
      HeadRotation headRotationComponent = commandBuffer.getComponent(ref, HeadRotation.getComponentType());
      TransformComponent transformComponent = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
      if (headRotationComponent != null && transformComponent != null) {
         Player playerComponent = commandBuffer.getComponent(ref, Player.getComponentType());
         // Non-player entities fall back to Adventure when use distance is looked up.
         GameMode gameMode = playerComponent != null ? playerComponent.getGameMode() : GameMode.Adventure;
         ItemStack heldItem = context.getHeldItem();
         InteractionConfiguration interactionConfig = heldItem != null ? heldItem.getItem().getInteractionConfig() : InteractionConfiguration.DEFAULT;
         float useDistance = interactionConfig.getUseDistance(gameMode);
         World world = commandBuffer.getExternalData().getWorld();
         ChunkStore chunkStore = world.getChunkStore();
         Transform look = TargetUtil.getLook(ref, commandBuffer);
         Vector3d position = look.getPosition();
         Vector3d direction = look.getDirection();
         // The predicate accepts any cell whose block id or fluid id is nonzero, so a fluid-only
         // cell stops the ray and can become the target.
         Vector3i targetBlock = TargetUtil.getTargetBlock(
            chunkStore, (bid, fid) -> bid != 0 || fid != 0, position.x, position.y, position.z, direction.x, direction.y, direction.z, useDistance
         );
         if (targetBlock == null) {
            context.getState().state = InteractionState.Failed;
         } else {
            // The use distance, rounded up, also caps how far getFluidSurfacePosition may climb a
            // fluid column; for example 4.5 allows 5 steps.
            Vector3d spawnPosition = getSpawnPosition(chunkStore, targetBlock.x, targetBlock.y, targetBlock.z, (int)Math.ceil(useDistance));
            if (spawnPosition == null) {
               context.getState().state = InteractionState.Failed;
            } else {
               // An unknown or unset model id falls back to the debug model rather than failing.
               ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(this.modelId);
               if (modelAsset == null) {
                  modelAsset = ModelAsset.DEBUG;
               }

               Model model = Model.createRandomScaleModel(modelAsset);
               float yaw = headRotationComponent.getRotation().yaw();
               Box boundingBox = model.getBoundingBox();
               // A model without a bounding box skips the hull test entirely and always spawns.
               if (boundingBox != null && collidesWithBlocks(world, boundingBox, spawnPosition, yaw)) {
                  context.getState().state = InteractionState.Failed;
               } else {
                  Rotation3f rotation = new Rotation3f();
                  rotation.setYaw(yaw);
                  Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
                  holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(spawnPosition, rotation));
                  holder.ensureComponent(UUIDComponent.getComponentType());
                  holder.addComponent(PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
                  holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
                  holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(model.getBoundingBox()));
                  holder.ensureComponent(Interactable.getComponentType());
                  holder.addComponent(Interactions.getComponentType(), new Interactions(this.modelInteractions));
                  // The held item id is stored on the boat, or null when nothing is held.
                  holder.putComponent(BoatComponent.getComponentType(), new BoatComponent(heldItem != null ? heldItem.getItemId() : null));
                  // The entity is only queued here; it is added when the command buffer is
                  // applied.
                  commandBuffer.addEntity(holder, AddReason.SPAWN);
               }
            }
         }
      } else {
         context.getState().state = InteractionState.Failed;
      }
   }

   @Nonnull
   public static Box[] getHullCollisionBoxes(@Nonnull Box boundingBox, float yaw) {
      double minX = boundingBox.min.x;
      double minZ = boundingBox.min.z;
      double maxX = boundingBox.max.x;
      double maxZ = boundingBox.max.z;
      double minY = boundingBox.min.y;
      double maxY = boundingBox.max.y;
      double centerX = (minX + maxX) * 0.5;
      // Clamping at zero keeps a hull narrower than twice the inset from producing negative box
      // sizes.
      double safeHalfWidth = Math.max((maxX - minX) * 0.5 - 0.2, 0.0);
      double bowHalfWidth = safeHalfWidth * 0.6;
      double boxCenterStartZ = minZ + 0.2 + safeHalfWidth;
      double boxCenterEndZ = maxZ - 0.2 - bowHalfWidth;
      double rotation = yaw - Math.PI;
      Box[] localBoxes = new Box[4];

      // Boxes run from stern to bow; the last (bow) box is narrower
      for (int i = 0; i < 4; i++) {
         double halfWidth = i == 3 ? bowHalfWidth : safeHalfWidth;
         // Dividing by 3.0 spaces the four centers evenly, so i=0 lands on the stern end and i=3
         // on the bow end.
         double localCenterZ = boxCenterStartZ + (boxCenterEndZ - boxCenterStartZ) * i / 3.0;
         Vector3d localOffset = new Vector3d(centerX, 0.0, localCenterZ);
         localOffset.rotateY(rotation);
         localBoxes[i] = new Box(
            localOffset.x - halfWidth, minY, localOffset.z - halfWidth, localOffset.x + halfWidth, maxY, localOffset.z + halfWidth
         );
      }

      return localBoxes;
   }

   /**
    * A null block type, or one with no gathering config, counts as hard; otherwise only blocks
    * marked soft are ignored.
    */
   public static boolean isHardBlock(@Nullable BlockType blockType) {
      if (blockType == null) {
         return true;
      }
      BlockGathering gathering = blockType.getGathering();
      return gathering == null || !gathering.isSoft();
   }

   private static boolean collidesWithBlocks(@Nonnull World world, @Nonnull Box boundingBox, @Nonnull Vector3d position, float yaw) {
      CollisionModule collisionModule = CollisionModule.get();
      CollisionResult collisionResult = new CollisionResult();
      Box[] hullCollisionBoxes = getHullCollisionBoxes(boundingBox, yaw);

      for (Box hitbox : hullCollisionBoxes) {
         // Each hull box is checked separately and the first result of -1 is treated as a blocking
         // overlap, ending the scan early.
         int collision = collisionModule.validatePosition(world, hitbox, position, 4, null, SpawnBoatInteraction::isHardBlock, collisionResult);
         if (collision == -1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adapter matching the validatePosition filter signature; only the block type from the
    * collision config decides the answer.
    */
   private static boolean isHardBlock(
      @Nullable Object data, int collisionCode, @Nonnull BoxBlockIntersectionEvaluator intersection, @Nonnull CollisionConfig collisionConfig
   ) {
      return isHardBlock(collisionConfig.blockType);
   }

   @Nullable
   private static Vector3d getSpawnPosition(@Nonnull ChunkStore chunkStore, int x, int y, int z, int maxHeight) {
      Ref<ChunkStore> chunkSectionReferenceAtBlock = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      if (chunkSectionReferenceAtBlock != null && chunkSectionReferenceAtBlock.isValid()) {
         Store<ChunkStore> store = chunkStore.getStore();
         BlockSection blockSection = store.getComponent(chunkSectionReferenceAtBlock, BlockSection.getComponentType());
         if (blockSection == null) {
            return null;
         } else {
            int blockAtPoint = blockSection.get(x, y, z);
            if (blockAtPoint == 1) {
               return null;
            } else {
               BlockType blockType = BlockType.getAssetMap().getAsset(blockAtPoint);
               if (blockType == null) {
                  return null;
               } else {
                  FluidSection fluidSection = store.getComponent(chunkSectionReferenceAtBlock, FluidSection.getComponentType());
                  // Fluid wins over the block only when the block is not solid to fluids, so a
                  // boat floats rather than landing on a submerged non-solid block.
                  if (fluidSection != null && fluidSection.getFluidId(x, y, z) != 0 && !FluidTicker.isSolid(blockType)) {
                     return getFluidSurfacePosition(chunkStore, fluidSection, x, y, z, maxHeight);
                  } else if (blockAtPoint == 0) {
                     return null;
                  } else {
                     int filler = blockSection.getFiller(x, y, z);
                     // Filler cells of a multi-block structure are shifted down to the structure's
                     // base y. For example, unpackY of 1 at y=65 gives base 64, and a hitbox max y
                     // of 1.5 gives a spawn height of 65.5.
                     int baseY = y - FillerBlockUtil.unpackY(filler);
                     BlockBoundingBoxes hitbox = BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex());
                     BlockBoundingBoxes.RotatedVariantBoxes rotatedVariantBoxes = hitbox.get(blockSection.getRotationIndex(x, y, z));
                     return new Vector3d(x + 0.5, baseY + rotatedVariantBoxes.getBoundingBox().max.y, z + 0.5);
                  }
               }
            }
         }
      } else {
         return null;
      }
   }

   @Nullable
   private static Vector3d getFluidSurfacePosition(@Nonnull ChunkStore chunkStore, @Nonnull FluidSection fluidSection, int x, int y, int z, int maxHeight) {
      FluidSection currentSection = fluidSection;

      // Climb up through the fluid column until the top fluid block is reached
      for (int currentY = y; currentY <= y + maxHeight; currentY++) {
         // The cell above may sit in another chunk section, so the section is looked up again each
         // step and carried forward once fluid is found there.
         FluidSection aboveSection = getFluidSection(chunkStore, x, currentY + 1, z);
         if (aboveSection != null && aboveSection.getFluidId(x, currentY + 1, z) != 0) {
            currentSection = aboveSection;
         } else {
            Fluid fluid = currentSection.getFluid(x, currentY, z);
            if (fluid == null) {
               return null;
            }

            byte fluidLevel = currentSection.getFluidLevel(x, currentY, z);
            // Partial fluid levels lower the surface. For example, level 6 of 8 at y=10 gives
            // 10+0.75-0.26=10.49, with the boat centered in the cell horizontally.
            double fluidHeight = (double) fluidLevel / fluid.getMaxFluidLevel();
            return new Vector3d(x + 0.5, currentY + fluidHeight - 0.26, z + 0.5);
         }
      }

      return null;
   }

   @Nullable
   private static FluidSection getFluidSection(@Nonnull ChunkStore chunkStore, int x, int y, int z) {
      Ref<ChunkStore> chunkSectionReferenceAtBlock = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      return chunkSectionReferenceAtBlock != null && chunkSectionReferenceAtBlock.isValid()
         ? chunkStore.getStore().getComponent(chunkSectionReferenceAtBlock, FluidSection.getComponentType())
         : null;
   }
}
