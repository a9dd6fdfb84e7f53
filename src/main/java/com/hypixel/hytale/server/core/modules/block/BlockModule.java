/*
 * A core plugin whose setup registers the hitbox store before the block type store, loads one
 * built-in asset into each, then registers the chunk-store types that the getters hand back. Block
 * entities live in the chunk store. BlockStateInfo ties each one to its block index and section.
 * BlockEntityReferenceSystem keeps each section's index-to-entity map and save marks in step as
 * entities come and go. BlockEntityTickingSystem moves a section's block entities between live
 * entities and stored holders as the section's non-ticking marker is added and removed. The static
 * getBlockEntity lookups read that index-to-entity map.
 */
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.NonTicking;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.command.commands.utility.worldmap.WorldMapCommand;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The blocks of the worlds: registers the block hitbox asset store (the full block always loaded), the block type
 * asset store (the empty block always has id 0), the block entity and block physics components, the block map markers
 * resource and the {@code worldmap} command.
 */
public class BlockModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(BlockModule.class).build();
   /**
    * Set by the constructor; get returns null before that, and BlockStateInfo.getComponentType
    * relies on it.
    */
   private static BlockModule instance;
   /**
    * This field and the three type fields below are null until setup has run, so their getters
    * give null if called earlier.
    */
   private SystemType<ChunkStore, BlockModule.MigrationSystem> migrationSystemType;
   private ComponentType<ChunkStore, BlockModule.BlockStateInfo> blockStateInfoComponentType;
   private ComponentType<ChunkStore, BlockPhysics> blockPhysicsComponentType;
   private ResourceType<ChunkStore, BlockMapMarkersResource> blockMapMarkersResourceType;

   public BlockModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static BlockModule get() {
      return instance;
   }

   @Override
   @SuppressWarnings("unchecked")
   protected void setup() {
      // The unchecked cast only names the store's concrete map type, so that loadAssets can be
      // called on the result.
      AssetStore<String, BlockBoundingBoxes, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>> hitboxes = (AssetStore<String, BlockBoundingBoxes, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>>) this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(BlockBoundingBoxes.class, new IndexedLookupTableAssetMap<>(BlockBoundingBoxes[]::new))
               .setPath("BlockHitboxes")
               .setCodec(BlockBoundingBoxes.CODEC)
               .setKeyFunction(BlockBoundingBoxes::getId)
               .build()
         );
      // Loads the built-in full hitbox under the core group during setup, so the store holds it
      // from setup on.
      hitboxes.loadAssets(PluginManifest.CORE_GROUP, List.of(BlockBoundingBoxes.FULL));
      // loadsAfter puts block type loading behind the hitbox store registered just above.
      AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> store = (AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>>) this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(BlockType.class, new BlockTypeAssetMap<>(BlockType[]::new))
               .setPath("BlockTypes")
               .setCodec(BlockType.CODEC)
               .setKeyFunction(BlockType::getId)
               .loadsAfter(BlockBoundingBoxes.class)
               .build()
         );
      // The empty block is loaded during setup too; BlockAnimationSection.toEntries relies on id 0
      // meaning no block.
      store.loadAssets(PluginManifest.CORE_GROUP, List.of(BlockType.EMPTY));
      this.migrationSystemType = this.getChunkStoreRegistry().registerSystemType(BlockModule.MigrationSystem.class);
      // The default supplier throws, so a BlockStateInfo can only come from its constructor with a
      // real index and section, the way BlockEntityTickingSystem builds it.
      this.blockStateInfoComponentType = this.getChunkStoreRegistry().registerComponent(BlockModule.BlockStateInfo.class, () -> {
         throw new UnsupportedOperationException("BlockStateInfo has no default value");
      });
      this.getChunkStoreRegistry().registerSystem(new BlockModule.BlockEntityReferenceSystem(this.blockStateInfoComponentType));
      this.getChunkStoreRegistry().registerSystem(new BlockModule.BlockEntityTickingSystem());
      // Registered with a name and a codec, so block physics can be serialized with its holder,
      // unlike BlockStateInfo, which has neither.
      this.blockPhysicsComponentType = this.getChunkStoreRegistry().registerComponent(BlockPhysics.class, "BlockPhysics", BlockPhysics.CODEC);
      // One BlockMapMarkersResource per chunk store, made by its no-argument constructor.
      this.blockMapMarkersResourceType = this.getChunkStoreRegistry().registerResource(BlockMapMarkersResource.class, BlockMapMarkersResource::new);
      this.getCommandRegistry().registerCommand(new WorldMapCommand());
   }

   /**
    * The live block entity at the world position, or null when its section is not loaded or it has none.
    */
   @Nullable
   public static Ref<ChunkStore> getBlockEntity(@Nonnull World world, int x, int y, int z) {
      ChunkStore chunkStore = world.getChunkStore();
      Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      // A null section ref (no section at that position) and a stale one are treated alike; both
      // give null without touching the store.
      return sectionRef != null && sectionRef.isValid() ? getBlockEntity(chunkStore.getStore(), sectionRef, x, y, z) : null;
   }

   @Nullable
   public static Ref<ChunkStore> getBlockEntity(@Nonnull ComponentAccessor<ChunkStore> accessor, @Nonnull Ref<ChunkStore> sectionRef, int x, int y, int z) {
      BlockComponentSection section = accessor.getComponent(sectionRef, BlockComponentSection.getComponentType());
      // Keys the section's reference map by ChunkUtil.indexBlock of the coordinates; a missing
      // BlockComponentSection or no entry at that index gives null.
      Ref<ChunkStore> ref = section == null ? null : section.getBlockReference(ChunkUtil.indexBlock(x, y, z));
      // A reference whose entity has since left the store is not returned, so callers only ever
      // get live block entities.
      return ref != null && ref.isValid() ? ref : null;
   }

   public SystemType<ChunkStore, BlockModule.MigrationSystem> getMigrationSystemType() {
      return this.migrationSystemType;
   }

   public ComponentType<ChunkStore, BlockModule.BlockStateInfo> getBlockStateInfoComponentType() {
      return this.blockStateInfoComponentType;
   }

   public ComponentType<ChunkStore, BlockPhysics> getBlockPhysicsComponentType() {
      return this.blockPhysicsComponentType;
   }

   public ResourceType<ChunkStore, BlockMapMarkersResource> getBlockMapMarkersResourceType() {
      return this.blockMapMarkersResourceType;
   }

   /**
    * Binds a block entity to its block: the block's index in its section and the section.
    */
   public static class BlockStateInfo implements Component<ChunkStore> {
      /**
       * The same key that the section's reference and holder maps use; it must fit in a short,
       * since removal and the ticking system handle it as one.
       */
      private final int index;
      @Nonnull
      private final Ref<ChunkStore> sectionRef;

      public BlockStateInfo(int index, @Nonnull Ref<ChunkStore> sectionRef) {
         this.index = index;
         this.sectionRef = sectionRef;
      }

      @Nonnull
      public static ComponentType<ChunkStore, BlockModule.BlockStateInfo> getComponentType() {
         // Goes through the module singleton, so this throws a NullPointerException if the module
         // was never constructed and returns null before setup.
         return BlockModule.get().getBlockStateInfoComponentType();
      }

      public int getIndex() {
         return this.index;
      }

      @Nonnull
      public Ref<ChunkStore> getSectionRef() {
         return this.sectionRef;
      }

      @Nonnull
      @Override
      public BlockModule.BlockStateInfo clone() {
         // The copy shares the same section Ref; only the wrapper is new.
         return new BlockModule.BlockStateInfo(this.index, this.sectionRef);
      }
   }

   /**
    * Keeps each section's references to its live block entities: a block entity is found by its block index while it
    * is in the store. A block entity added or removed marks its block for the section's next save.
    */
   public static class BlockEntityReferenceSystem extends RefSystem<ChunkStore> {
      @Nonnull
      private final ComponentType<ChunkStore, BlockModule.BlockStateInfo> blockStateInfoComponentType;

      public BlockEntityReferenceSystem(@Nonnull ComponentType<ChunkStore, BlockModule.BlockStateInfo> blockStateInfoComponentType) {
         this.blockStateInfoComponentType = blockStateInfoComponentType;
      }

      @Override
      public Query<ChunkStore> getQuery() {
         // The component type doubles as the query, so only entities that carry a BlockStateInfo
         // reach this system.
         return this.blockStateInfoComponentType;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         BlockModule.BlockStateInfo info = store.getComponent(ref, this.blockStateInfoComponentType);
         // If the section has already gone, nothing is updated and the entity is tracked by no
         // section.
         BlockComponentSection section = info.getSectionRef().isValid()
            ? store.getComponent(info.getSectionRef(), BlockComponentSection.getComponentType())
            : null;
         if (section != null) {
            // The reference goes in whatever the add reason is, so getBlockEntity finds the entity
            // from this point on.
            section.addBlockReference(info.getIndex(), ref);
            // Placed in the live world, so storage does not have it yet; a loaded one is stored.
            if (reason != AddReason.LOAD) {
               section.markBlockNeedsSaving(info.getIndex());
            }
         }
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         BlockModule.BlockStateInfo info = store.getComponent(ref, this.blockStateInfoComponentType);
         BlockComponentSection section = info.getSectionRef().isValid()
            ? store.getComponent(info.getSectionRef(), BlockComponentSection.getComponentType())
            : null;
         if (section != null) {
            // The reference is dropped for both removal and unload, so lookups stop finding the
            // entity either way.
            section.removeBlockReference(info.getIndex(), ref);
            // A removed block entity is deleted from storage too; an unloaded one is kept.
            if (reason == RemoveReason.REMOVE) {
               section.tombstoneBlock((short)info.getIndex());
            }
         }
      }
   }

   /**
    * Holds a section's block entities as BlockEntity says: the stored holders of a section that starts ticking become
    * live entities, and the live ones of a section that stops ticking go back to stored holders.
    */
   public static class BlockEntityTickingSystem extends RefChangeSystem<ChunkStore, NonTicking<ChunkStore>> {
      @Override
      public Query<ChunkStore> getQuery() {
         // Runs only for sections that have a BlockComponentSection; the watched component is the
         // non-ticking marker.
         return BlockComponentSection.getComponentType();
      }

      @Nonnull
      @Override
      public ComponentType<ChunkStore, NonTicking<ChunkStore>> componentType() {
         return ChunkStore.REGISTRY.getNonTickingComponentType();
      }

      @Override
      public void onComponentAdded(
         @Nonnull Ref<ChunkStore> ref, @Nonnull NonTicking<ChunkStore> component, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // The marker being added means the section has stopped ticking.
         BlockComponentSection section = store.getComponent(ref, BlockComponentSection.getComponentType());
         // Loops over a copy of the entries so changes to the section's reference map during the
         // loop do not disturb it; entries whose entity is no longer valid are skipped.
         for (Short2ObjectMap.Entry<Ref<ChunkStore>> entry : new ObjectArrayList<>(section.getBlockReferences().short2ObjectEntrySet())) {
            if (entry.getValue().isValid()) {
               Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
               // Removal goes through the command buffer with UNLOAD, so
               // BlockEntityReferenceSystem drops the reference without tombstoning the block, and
               // the entity's components end up in the new holder.
               commandBuffer.removeEntity(entry.getValue(), holder, RemoveReason.UNLOAD);
               // The holder is stored under the same block index, ready for onComponentRemoved to
               // turn back into an entity.
               section.loadBlockHolder(entry.getShortKey(), holder);
            }
         }
      }

      /**
       * Swapping one marker for another leaves the section non-ticking, so no entity has to move.
       */
      @Override
      public void onComponentSet(
         @Nonnull Ref<ChunkStore> ref,
         @Nullable NonTicking<ChunkStore> oldComponent,
         @Nonnull NonTicking<ChunkStore> newComponent,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
      }

      @Override
      public void onComponentRemoved(
         @Nonnull Ref<ChunkStore> ref, @Nonnull NonTicking<ChunkStore> component, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // The marker being removed means the section ticks again.
         BlockComponentSection section = store.getComponent(ref, BlockComponentSection.getComponentType());
         // Copies the keys first because removeBlockHolder takes entries out of the map being
         // walked.
         for (short index : new ShortArrayList(section.getBlockHolders().keySet())) {
            Holder<ChunkStore> holder = section.removeBlockHolder(index);
            // Each holder gets a new BlockStateInfo with its index and this section, which the
            // reference system reads when the entity is added.
            holder.putComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(index, ref));
            // Added with LOAD, so the reference system registers the entity without marking the
            // block for saving. A block entity that goes through unload and reload is therefore
            // neither tombstoned nor marked as needing a save.
            commandBuffer.addEntity(holder, AddReason.LOAD, commandBuffer.getParent(ref));
         }
      }
   }

   /**
    * A system that upgrades stored block component holders as their sections are migrated.
    */
   public abstract static class MigrationSystem extends HolderSystem<ChunkStore> {
   }
}
