/*
 * Registers the mount feature during setup and exposes the component types through a static
 * instance: component types, systems, the boat spawn interaction and a per-player dismount
 * handler. Components reach their types through getInstance, so they work only after this plugin
 * is constructed and set up. Riding is two-sided: MountedComponent sits on the rider and
 * MountedByComponent on the ridden entity, and MountSystems.TrackedMounted keeps the two in step.
 * Boats get a Velocity when added and are moved by BoatSystems.IdlePhysics, which also reads both
 * mount components.
 */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.builtin.mounts.interactions.SpawnBoatInteraction;
import com.hypixel.hytale.builtin.mounts.vehicle.BoatComponent;
import com.hypixel.hytale.builtin.mounts.vehicle.BoatSystems;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.protocol.packets.interaction.Dismount;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.io.handlers.IWorldPacketHandler;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Mounts: entities riding entities or sitting on blocks, and boats with their spawn interaction.
 * A player's {@link Dismount} takes it off what it rides.
 */
public class MountPlugin extends JavaPlugin {
   /**
    * Lists the modules this plugin depends on; components from them, such as Velocity,
    * TransformComponent and BoundingBox, are used in setup.
    */
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(MountPlugin.class)
      .depends(EntityModule.class, InteractionModule.class, CollisionModule.class, PhysicsModule.class)
      .build();
   /**
    * Set by the constructor and read by every mount component's getComponentType; null until the
    * plugin is constructed.
    */
   private static MountPlugin instance;
   private ComponentType<EntityStore, MountedComponent> mountedComponentType;
   private ComponentType<EntityStore, MountedByComponent> mountedByComponentType;
   private ComponentType<ChunkStore, BlockMountComponent> blockMountComponentType;
   private ComponentType<EntityStore, BoatComponent> boatComponentType;

   public MountPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static MountPlugin getInstance() {
      return instance;
   }

   @Override
   protected void setup() {
      // The default supplier throws, so a MountedComponent must always be added with explicit
      // values, and anything asking for a default instance fails.
      this.mountedComponentType = this.getEntityStoreRegistry().registerComponent(MountedComponent.class, () -> {
         throw new UnsupportedOperationException("MountedComponent has no default value");
      });
      // MountedByComponent has a no-arg constructor, so TrackedMounted can ensure one on a mount
      // when its first rider arrives.
      this.mountedByComponentType = this.getEntityStoreRegistry().registerComponent(MountedByComponent.class, MountedByComponent::new);
      // Registered on the chunk store because it sits on a block entity; like MountedComponent, it
      // has no default.
      this.blockMountComponentType = this.getChunkStoreRegistry().registerComponent(BlockMountComponent.class, () -> {
         throw new UnsupportedOperationException("BlockMountComponent has no default value");
      });
      // Registered with the id Boat and a codec, so this component can be serialised.
      this.boatComponentType = this.getEntityStoreRegistry().registerComponent(BoatComponent.class, "Boat", BoatComponent.CODEC);
      // Keeps rider and mount in step whenever a MountedComponent is added, replaced or removed.
      this.getEntityStoreRegistry().registerSystem(new MountSystems.TrackedMounted(this.mountedComponentType, this.mountedByComponentType));
      ComponentType<EntityStore, BoatComponent> boatType = this.boatComponentType;
      // A boat moves by its velocity, which its spawn does not give it.
      this.getEntityStoreRegistry().registerSystem(new HolderSystem<EntityStore>() {
         @Nonnull
         @Override
         public Query<EntityStore> getQuery() {
            // Limits this system to entities that carry a BoatComponent.
            return boatType;
         }

         @Override
         public void onEntityAdd(@Nonnull Holder<EntityStore> holder, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store) {
            // Adds Velocity only when it is absent, so a velocity the holder already has is kept.
            holder.ensureComponent(Velocity.getComponentType());
         }

         @Override
         public void onEntityRemoved(@Nonnull Holder<EntityStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store) {
         }
      });
      // The boat physics system receives the boat, velocity, transform, bounding box and both
      // mount component types here rather than looking them up.
      this.getEntityStoreRegistry()
         .registerSystem(
            new BoatSystems.IdlePhysics(
               this.boatComponentType,
               Velocity.getComponentType(),
               TransformComponent.getComponentType(),
               BoundingBox.getComponentType(),
               this.mountedByComponentType,
               this.mountedComponentType
            )
         );
      // Lets interaction assets use the type SpawnBoat to get a SpawnBoatInteraction.
      this.getCodecRegistry(Interaction.CODEC).register("SpawnBoat", SpawnBoatInteraction.class, SpawnBoatInteraction.CODEC);
      // Each connecting player gets its own Dismount handler, because handlers are registered on
      // that player's packet handler.
      this.getEventRegistry()
         .register(PlayerConnectEvent.class, event -> IWorldPacketHandler.registerHandler(event.getPlayerRef().getPacketHandler(), Dismount.PACKET_ID, this::onDismount));
   }

   /**
    * Removing MountedComponent is the whole dismount: TrackedMounted then drops the rider from its
    * mount's passenger list, and tryRemoveComponent does nothing when the player rides nothing.
    */
   private void onDismount(@Nonnull Dismount packet, @Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> ref, @Nonnull World world, @Nonnull Store<EntityStore> store) {
      store.tryRemoveComponent(ref, this.mountedComponentType);
   }

   public ComponentType<EntityStore, MountedComponent> getMountedComponentType() {
      return this.mountedComponentType;
   }

   public ComponentType<EntityStore, MountedByComponent> getMountedByComponentType() {
      return this.mountedByComponentType;
   }

   public ComponentType<ChunkStore, BlockMountComponent> getBlockMountComponentType() {
      return this.blockMountComponentType;
   }

   public ComponentType<EntityStore, BoatComponent> getBoatComponentComponentType() {
      return this.boatComponentType;
   }
}
