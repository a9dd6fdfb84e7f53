/*
 * Keeps per-block animation speed and phase overrides in a component on chunk sections, and lets
 * callers on the world thread set, clear and query them. Every public operation goes through
 * resolveSection, which checks the thread, follows filler blocks to their anchor and can attach
 * the component. Each change that takes effect flags the section for saving and adds it to a
 * dirty-section resource, which BlockAnimationSystems.ReplicateChanges drains to send updates to
 * players. setup registers the component and resource types, so it must run before anything else
 * uses them. onBlockReplaced drops an override when a block changes to one outside its state
 * family.
 */
package com.hypixel.hytale.server.core.modules.blockanimation;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.StateData;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.blockanimation.commands.BlockAnimationSpeedCommand;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.util.OptionalDouble;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BlockAnimationModule extends JavaPlugin {
   /**
    * Speeds must stay below this value: isValidSpeed rejects 100 and above, but compares against
    * its own literal rather than this field.
    */
   public static final float MAX_SPEED = 100.0F;
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(BlockAnimationModule.class).depends(LegacyModule.class).build();
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Set by the constructor and read by get and onBlockReplaced. It is null until the plugin has
    * been constructed, which is why onBlockReplaced checks it.
    */
   private static BlockAnimationModule instance;
   /**
    * Assigned in setup and passed to every system and helper that reads or writes the per-section
    * override component.
    */
   private ComponentType<ChunkStore, BlockAnimationSection> blockAnimationSectionComponentType;
   /**
    * Per-store queue of section refs whose overrides changed. Entries are added by markDirty and
    * onBlockReplaced and consumed by ReplicateChanges.
    */
   private ResourceType<ChunkStore, BlockAnimationDirtySections> dirtySectionsResourceType;

   public BlockAnimationModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   @Nonnull
   public static BlockAnimationModule get() {
      // Returns the most recently constructed module, or null if no module has been constructed
      // yet.
      return instance;
   }

   @Override
   protected void setup() {
      ComponentRegistryProxy<ChunkStore> chunkStoreRegistry = this.getChunkStoreRegistry();
      this.blockAnimationSectionComponentType = chunkStoreRegistry.registerComponent(
         BlockAnimationSection.class, "BlockAnimationSection", BlockAnimationSection.CODEC
      );
      // One dirty-section collection per chunk store, created through the no-argument constructor.
      this.dirtySectionsResourceType = chunkStoreRegistry.registerResource(BlockAnimationDirtySections.class, BlockAnimationDirtySections::new);
      chunkStoreRegistry.registerSystem(new BlockAnimationSystems.RemoveEmptySections(this.blockAnimationSectionComponentType));
      chunkStoreRegistry.registerSystem(new BlockAnimationSystems.LoadPacket(this.blockAnimationSectionComponentType));
      // ReplicateChanges receives the resource type so it can drain the same queue that markDirty
      // fills.
      chunkStoreRegistry.registerSystem(new BlockAnimationSystems.ReplicateChanges(this.blockAnimationSectionComponentType, this.dirtySectionsResourceType));
      this.getCommandRegistry().registerCommand(new BlockAnimationSpeedCommand(this));
   }

   @Deprecated(
      forRemoval = true
   )
   public boolean setBlockAnimationSpeed(@Nonnull World world, int x, int y, int z, float speed) {
      return this.setBlockAnimationSpeed(world.getChunkStore(), x, y, z, speed);
   }

   /**
    * Passes attach=true, so a section without the component gets one before the speed is written.
    * Returns true whenever the speed is valid and the section resolves, even if the stored speed
    * was already equal. The section is marked dirty only when setSpeed reports a change. For
    * example, 99.9 is accepted and 100 is rejected.
    */
   public boolean setBlockAnimationSpeed(@Nonnull ChunkGrid chunkGrid, int x, int y, int z, float speed) {
      if (!isValidSpeed(speed)) {
         return false;
      } else {
         ResolvedSection resolved = this.resolveSection(chunkGrid, x, y, z, true);
         if (resolved != null && resolved.animationSection != null) {
            if (resolved.animationSection.setSpeed(resolved.index, speed)) {
               this.markDirty(resolved);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   @Deprecated(
      forRemoval = true
   )
   public boolean setBlockAnimationSpeed(@Nonnull World world, int x, int y, int z, float speed, float phase) {
      return this.setBlockAnimationSpeed(world.getChunkStore(), x, y, z, speed, phase);
   }

   /**
    * The result reflects whether the speed or the phase changed. A call that changes either one
    * marks the section dirty and returns true.
    */
   public boolean setBlockAnimationSpeed(@Nonnull ChunkGrid chunkGrid, int x, int y, int z, float speed, float phase) {
      // Both values are checked before resolving, so a NaN phase fails without attaching a
      // component.
      if (isValidSpeed(speed) && Float.isFinite(phase)) {
         ResolvedSection resolved = this.resolveSection(chunkGrid, x, y, z, true);
         if (resolved != null && resolved.animationSection != null) {
            boolean speedChanged = resolved.animationSection.setSpeed(resolved.index, speed);
            boolean phaseChanged = resolved.animationSection.setPhase(resolved.index, phase);
            if (speedChanged || phaseChanged) {
               this.markDirty(resolved);
            }

            // Unlike the speed-only overload, this returns false when neither value changed, even
            // though the section resolved.
            return speedChanged || phaseChanged;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Deprecated(
      forRemoval = true
   )
   public boolean setBlockAnimationPhase(@Nonnull World world, int x, int y, int z, float phase) {
      return this.setBlockAnimationPhase(world.getChunkStore(), x, y, z, phase);
   }

   public boolean setBlockAnimationPhase(@Nonnull ChunkGrid chunkGrid, int x, int y, int z, float phase) {
      if (!Float.isFinite(phase)) {
         return false;
      } else {
         // Passes attach=false, so a phase can only be stored where the section already has the
         // component; otherwise the call returns false.
         ResolvedSection resolved = this.resolveSection(chunkGrid, x, y, z, false);
         if (resolved != null && resolved.animationSection != null) {
            if (!resolved.animationSection.setPhase(resolved.index, phase)) {
               return false;
            } else {
               this.markDirty(resolved);
               return true;
            }
         } else {
            return false;
         }
      }
   }

   @Deprecated(
      forRemoval = true
   )
   public boolean clearBlockAnimationSpeed(@Nonnull World world, int x, int y, int z) {
      return this.clearBlockAnimationSpeed(world.getChunkStore(), x, y, z);
   }

   public boolean clearBlockAnimationSpeed(@Nonnull ChunkGrid chunkGrid, int x, int y, int z) {
      // Passes attach=false because there is nothing to clear in a section without the component.
      ResolvedSection resolved = this.resolveSection(chunkGrid, x, y, z, false);
      if (resolved != null && resolved.animationSection != null) {
         // Removes the override at the index and removes the whole component if it becomes empty.
         // After that, markDirty still queues the section.
         boolean cleared = clearSpeed(
            resolved.sectionRef.getStore(),
            resolved.sectionRef,
            this.blockAnimationSectionComponentType,
            resolved.animationSection,
            resolved.index
         );
         if (!cleared) {
            return false;
         } else {
            this.markDirty(resolved);
            return true;
         }
      } else {
         return false;
      }
   }

   @Nonnull
   @Deprecated(
      forRemoval = true
   )
   public OptionalDouble getBlockAnimationSpeedOverride(@Nonnull World world, int x, int y, int z) {
      return this.getBlockAnimationSpeedOverride(world.getChunkStore(), x, y, z);
   }

   @Nonnull
   public OptionalDouble getBlockAnimationSpeedOverride(@Nonnull ChunkGrid chunkGrid, int x, int y, int z) {
      ResolvedSection resolved = this.resolveSection(chunkGrid, x, y, z, false);
      // A resolved section may have no component (animationSection is null); getSpeedOverride
      // turns that case into an empty result.
      return resolved == null ? OptionalDouble.empty() : getSpeedOverride(resolved.animationSection, resolved.index);
   }

   @Nonnull
   public ComponentType<ChunkStore, BlockAnimationSection> getBlockAnimationSectionComponentType() {
      return this.blockAnimationSectionComponentType;
   }

   @Nonnull
   public ResourceType<ChunkStore, BlockAnimationDirtySections> getDirtySectionsResourceType() {
      return this.dirtySectionsResourceType;
   }

   @Deprecated(
      forRemoval = true
   )
   public boolean canBlockAnimate(@Nonnull World world, int x, int y, int z) {
      return this.canBlockAnimate(world.getChunkStore(), x, y, z);
   }

   public boolean canBlockAnimate(@Nonnull ChunkGrid chunkGrid, int x, int y, int z) {
      ResolvedSection resolved = this.resolveSection(chunkGrid, x, y, z, false);
      if (resolved == null) {
         return false;
      } else {
         AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> assetStore = BlockType.getAssetStore();
         if (assetStore == null) {
            return false;
         } else {
            BlockTypeAssetMap<String, BlockType> assetMap = assetStore.getAssetMap();
            if (assetMap == null) {
               return false;
            } else {
               // resolved.index points at the anchor block when the given position was a filler,
               // so the check tests the block that owns the structure.
               int clickedId = resolved.blockSection.get(resolved.index);
               BlockType blockType = assetMap.getAsset(clickedId);
               return blockType != null && familyHasAnimation(blockType, assetMap);
            }
         }
      }
   }

   /**
    * Returns true if the block type itself has a custom model animation, or if any of its state
    * variants does. For example, a door whose closed type has no animation but whose open state
    * key maps to an animated type counts as animated.
    */
   static boolean familyHasAnimation(@Nonnull BlockType blockType, @Nonnull BlockTypeAssetMap<String, BlockType> assetMap) {
      if (blockType.getCustomModelAnimation() != null) {
         return true;
      } else {
         StateData stateData = blockType.getState();
         if (stateData == null) {
            return false;
         } else {
            Set<String> stateNames = stateData.getStateNames();
            if (stateNames == null) {
               return false;
            } else {
               for (String stateName : stateNames) {
                  // State names without a key, and keys without a registered asset, are skipped
                  // rather than ending the search.
                  String siblingKey = blockType.getBlockKeyForState(stateName);
                  if (siblingKey != null) {
                     BlockType sibling = assetMap.getAsset(siblingKey);
                     if (sibling != null && sibling.getCustomModelAnimation() != null) {
                        return true;
                     }
                  }
               }

               return false;
            }
         }
      }
   }

   /**
    * Returns null when called off the store's thread, when the section or its BlockSection or
    * ChunkSection is missing, and when any RuntimeException occurs. With attach=true a missing
    * component is created, except while the store is processing. Filler positions are resolved
    * through recursion on the anchor coordinates.
    */
   private ResolvedSection resolveSection(@Nonnull ChunkGrid chunkGrid, int x, int y, int z, boolean attach) {
      Store<ChunkStore> store = chunkGrid.getStore();
      if (!store.isInThread()) {
         LOGGER.at(Level.WARNING).log("Block animation overrides must be changed on the world thread.");
         return null;
      } else {
         try {
            Ref<ChunkStore> sectionRef = chunkGrid.getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null || !sectionRef.isValid()) {
               return null;
            }

            BlockSection blockSection = store.getComponent(sectionRef, BlockSection.getComponentType());
            if (blockSection == null) {
               return null;
            }

            ChunkSection chunkSection = store.getComponent(sectionRef, ChunkSection.getComponentType());
            if (chunkSection == null) {
               return null;
            }

            // Filler blocks redirect to the anchor block of a multi-block structure
            int filler = blockSection.getFiller(ChunkUtil.indexBlock(x, y, z));
            // A filler value of 0 means the block is its own anchor, so no redirect happens.
            if (filler != 0) {
               // The filler packs the block's offset from its anchor. Subtracting it gives the
               // anchor: an offset of (1, 0, 2) at (10, 5, 7) leads to (9, 5, 5).
               int anchorX = x - FillerBlockUtil.unpackX(filler);
               int anchorY = y - FillerBlockUtil.unpackY(filler);
               int anchorZ = z - FillerBlockUtil.unpackZ(filler);
               // A nonzero filler that unpacks to a zero offset would point back at the same
               // block. Skipping the recursion in that case prevents endless self-calls.
               if (anchorX != x || anchorY != y || anchorZ != z) {
                  return this.resolveSection(chunkGrid, anchorX, anchorY, anchorZ, attach);
               }
            }

            BlockAnimationSection animationSection = store.getComponent(sectionRef, this.blockAnimationSectionComponentType);
            if (animationSection == null && attach) {
               // The store refuses attachment while it is processing writes, so this case is
               // logged and treated as unresolved.
               if (store.isProcessing()) {
                  LOGGER.at(Level.WARNING).log("A block animation component cannot be attached during store write processing.");
                  return null;
               }

               animationSection = new BlockAnimationSection();
               store.putComponent(sectionRef, this.blockAnimationSectionComponentType, animationSection);
            }

            // The index is computed from the coordinates after any filler redirect.
            int index = ChunkUtil.indexBlock(x, y, z);
            return new ResolvedSection(sectionRef, chunkSection, blockSection, animationSection, index);
         } catch (RuntimeException exception) {
            LOGGER.at(Level.WARNING).withCause(exception).log("Failed to access a block animation override at %d, %d, %d.", x, y, z);
            return null;
         }
      }
   }

   /**
    * Called with the old and new block ids at one index of a section. An override survives when
    * the ids are equal or the new block is a state of the old one. Otherwise the override is
    * removed, and the component too if it becomes empty. The section is then flagged for saving
    * and queued for replication. A failure is logged and does not reach the caller.
    */
   public static void onBlockReplaced(
      @Nonnull ComponentAccessor<ChunkStore> accessor,
      @Nonnull Ref<ChunkStore> sectionRef,
      int index,
      int oldBlockId,
      int newBlockId
   ) {
      BlockAnimationModule module = instance;
      if (module != null && oldBlockId != newBlockId) {
         try {
            BlockAnimationSection animationSection = accessor.getComponent(sectionRef, module.blockAnimationSectionComponentType);
            if (animationSection != null && animationSection.hasSpeed(index)) {
               if (isSameBlockFamily(oldBlockId, newBlockId)) {
                  return;
               }

               if (!clearSpeed(accessor, sectionRef, module.blockAnimationSectionComponentType, animationSection, index)) {
                  return;
               }

               ChunkSection chunkSection = accessor.getComponent(sectionRef, ChunkSection.getComponentType());
               if (chunkSection != null) {
                  chunkSection.markNeedsSaving();
               }

               // The queue is taken from the section's own store, not from the accessor passed in.
               sectionRef.getStore().getResource(module.dirtySectionsResourceType).add(sectionRef);
            }
         } catch (RuntimeException exception) {
            LOGGER.at(Level.WARNING).withCause(exception).log("Failed to drop a block animation override at index %d.", index);
         }
      }
   }

   /**
    * The check is one-directional: it asks whether the old type's state table maps to the new
    * type's id. If either id has no asset, or no asset store or map is available, the blocks are
    * treated as different families.
    */
   static boolean isSameBlockFamily(int oldBlockId, int newBlockId) {
      AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> assetStore = BlockType.getAssetStore();
      if (assetStore == null) {
         return false;
      } else {
         BlockTypeAssetMap<String, BlockType> assetMap = assetStore.getAssetMap();
         if (assetMap == null) {
            return false;
         } else {
            BlockType oldType = assetMap.getAsset(oldBlockId);
            BlockType newType = assetMap.getAsset(newBlockId);
            return oldType != null && newType != null ? oldType.getStateForBlock(newType.getId()) != null : false;
         }
      }
   }

   /**
    * Accepts the range [0, 100). Zero is valid; NaN, the infinities and negative values are
    * rejected.
    */
   static boolean isValidSpeed(float speed) {
      return Float.isFinite(speed) && speed >= 0.0F && speed < 100.0F;
   }

   /**
    * Returns false when the index had no override. Otherwise it removes the override and drops the
    * component if no overrides remain.
    */
   static boolean clearSpeed(
      @Nonnull ComponentAccessor<ChunkStore> accessor,
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull ComponentType<ChunkStore, BlockAnimationSection> animationSectionType,
      @Nonnull BlockAnimationSection animationSection,
      int index
   ) {
      if (!animationSection.removeSpeed(index)) {
         return false;
      } else {
         removeSectionIfEmpty(accessor, sectionRef, animationSectionType, animationSection);
         return true;
      }
   }

   static void removeSectionIfEmpty(
      @Nonnull ComponentAccessor<ChunkStore> accessor,
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull ComponentType<ChunkStore, BlockAnimationSection> animationSectionType,
      @Nonnull BlockAnimationSection animationSection
   ) {
      if (animationSection.isEmpty()) {
         accessor.removeComponent(sectionRef, animationSectionType);
      }
   }

   /**
    * Flags the chunk section for saving and queues it so the next ReplicateChanges tick sends a
    * packet for it.
    */
   private void markDirty(@Nonnull BlockAnimationModule.ResolvedSection resolved) {
      resolved.chunkSection.markNeedsSaving();
      resolved.sectionRef.getStore().getResource(this.dirtySectionsResourceType).add(resolved.sectionRef);
   }

   @Nonnull
   static OptionalDouble getSpeedOverride(@Nullable BlockAnimationSection animationSection, int index) {
      return animationSection != null && animationSection.hasSpeed(index)
         ? OptionalDouble.of(animationSection.getSpeed(index))
         : OptionalDouble.empty();
   }

   /**
    * index is the block's position within the section, taken from the anchor after a filler
    * redirect. animationSection is null only when attach was false and the section has no
    * component.
    */
   private static record ResolvedSection(
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull ChunkSection chunkSection,
      @Nonnull BlockSection blockSection,
      @Nullable BlockAnimationSection animationSection,
      int index
   ) {
   }
}
