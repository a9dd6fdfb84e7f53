/*
 * On setup, registers the ProjectileConfig asset store under Projectiles, the seven projectile
 * component types and the flight system. spawnProjectile builds a projectile entity in a holder
 * and queues it through a command buffer. The component type fields are filled only by setup, so
 * their getters and spawnProjectile need setup to have run first. The manifest declares a
 * dependency on PhysicsModule, whose Velocity component every projectile carries.
 */
package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.component.GroundFollowProjectile;
import com.hypixel.hytale.server.core.modules.projectile.component.HitSphere;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.modules.projectile.component.PierceProjectile;
import com.hypixel.hytale.server.core.modules.projectile.component.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.projectile.component.ProjectileHitExclusions;
import com.hypixel.hytale.server.core.modules.projectile.component.SpectralProjectile;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Plugin for projectiles: the projectile config assets, the components a projectile carries, the
 * spawning of a projectile from a config and its flight.
 */
public class ProjectileModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(ProjectileModule.class).depends(PhysicsModule.class).build();
   /**
    * Set by the constructor; get returns null until then.
    */
   private static ProjectileModule instance;
   private ComponentType<EntityStore, HitSphere> hitSphereComponentType;
   private ComponentType<EntityStore, ImpactModifiers> impactModifiersComponentType;
   private ComponentType<EntityStore, SpectralProjectile> spectralProjectileComponentType;
   private ComponentType<EntityStore, ProjectileHitExclusions> projectileHitExclusionsComponentType;
   private ComponentType<EntityStore, PierceProjectile> pierceProjectileComponentType;
   private ComponentType<EntityStore, GroundFollowProjectile> groundFollowProjectileComponentType;
   private ComponentType<EntityStore, ProjectileComponent> projectileComponentType;

   public ProjectileModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static ProjectileModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Configs are keyed by their id and load after root interactions, which configs name by id,
      // as the flight system's ProjectileHit lookup shows.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(ProjectileConfig.class, new IndexedLookupTableAssetMap<>(ProjectileConfig[]::new))
               .setPath("Projectiles")
               .setCodec(ProjectileConfig.CODEC)
               .setKeyFunction(ProjectileConfig::getId)
               .loadsAfter(RootInteraction.class)
               .build()
         );
      ComponentRegistryProxy<EntityStore> registry = this.getEntityStoreRegistry();
      // Components with a neutral value get default factories: a sphere of radius zero with no
      // offset, and modifiers with all three values null.
      this.hitSphereComponentType = registry.registerComponent(HitSphere.class, () -> new HitSphere(0.0, new Vector3d()));
      this.impactModifiersComponentType = registry.registerComponent(ImpactModifiers.class, () -> new ImpactModifiers(null, null, null));
      // Every default spectral component is one shared instance; the flight system only checks
      // whether the archetype contains it.
      this.spectralProjectileComponentType = registry.registerComponent(SpectralProjectile.class, () -> SpectralProjectile.INSTANCE);
      // This and the next two have no neutral value, so asking for a default throws; they must be
      // added with a value, as spawnProjectile does for exclusions and the projectile component.
      this.projectileHitExclusionsComponentType = registry.registerComponent(ProjectileHitExclusions.class, () -> {
         throw new UnsupportedOperationException("ProjectileHitExclusions has no default value");
      });
      this.pierceProjectileComponentType = registry.registerComponent(PierceProjectile.class, () -> {
         throw new UnsupportedOperationException("PierceProjectile has no default value");
      });
      // Has a plain default constructor, which is why spawnProjectile can add it with
      // ensureComponent and no value.
      this.groundFollowProjectileComponentType = registry.registerComponent(GroundFollowProjectile.class, GroundFollowProjectile::new);
      this.projectileComponentType = registry.registerComponent(ProjectileComponent.class, () -> {
         throw new UnsupportedOperationException("ProjectileComponent has no default value");
      });
      // The only system this module registers; it orders itself before the interaction manager's
      // tick.
      registry.registerSystem(new ProjectileFlightSystem());
   }

   /**
    * Queues a projectile of the config at the position, turned along the direction and flying along
    * it at the config's launch force times the speed, its hit sphere scaled, following the ground
    * when the config says. The ref is valid once the buffer is applied.
    */
   @Nonnull
   public Ref<EntityStore> spawnProjectile(
      @Nonnull Ref<EntityStore> casterRef,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull ProjectileConfig config,
      @Nonnull Vector3dc position,
      @Nonnull Vector3dc direction,
      float scale,
      float speed
   ) {
      // The first angle is asin of y and the second is atan2(-x, -z), so (0, 0, -1) gives 0 and 0,
      // and (1, 0, 0) gives 0 and -π/2. A unit direction is assumed: a y outside -1..1 makes asin
      // NaN, and the speed matches force times speed only at length 1.
      Rotation3f rotation = new Rotation3f((float)Math.asin(direction.y()), (float)Math.atan2(-direction.x(), -direction.z()), 0.0F);
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      // Position is copied, so the caller's vector is not tied to the entity.
      holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation));
      // The head rotation starts out equal to the body rotation.
      holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f(rotation)));
      // The radius is the config's radius times scale, and a zero offset centres the sphere on the
      // position. Example: radius 0.25 at scale 2 gives 0.5.
      holder.addComponent(HitSphere.getComponentType(), new HitSphere(config.getRadius() * scale, new Vector3d()));
      // The network id is taken now, while the entity itself exists only once the buffer is
      // applied.
      holder.addComponent(NetworkId.getComponentType(), new NetworkId(commandBuffer.getExternalData().takeNextNetworkId()));
      Velocity velocity = new Velocity();
      // Example: a launch force of 30 and a speed of 0.5 give 15 blocks per second along the
      // direction.
      double blocksPerSecond = config.getLaunchForce() * speed;
      velocity.set(direction.x() * blocksPerSecond, direction.y() * blocksPerSecond, direction.z() * blocksPerSecond);
      holder.addComponent(Velocity.getComponentType(), velocity);
      holder.addComponent(this.projectileComponentType, new ProjectileComponent(config, casterRef));
      // Starts empty, and the flight system appends each entity hit. The caster need not be
      // listed, since the flight system skips it separately.
      holder.addComponent(this.projectileHitExclusionsComponentType, new ProjectileHitExclusions(new ObjectArrayList<>()));
      holder.ensureComponent(EntityModule.get().getVisibleComponentType());
      holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
      // Ground following is the only optional part set here; this method never adds pierce,
      // spectral or impact modifier components.
      if (config.isFollowGround()) {
         holder.ensureComponent(this.groundFollowProjectileComponentType);
      }

      return commandBuffer.addEntity(holder, AddReason.SPAWN);
   }

   @Nonnull
   public ComponentType<EntityStore, HitSphere> getHitSphereComponentType() {
      return this.hitSphereComponentType;
   }

   @Nonnull
   public ComponentType<EntityStore, ImpactModifiers> getImpactModifiersComponentType() {
      return this.impactModifiersComponentType;
   }

   @Nonnull
   public ComponentType<EntityStore, SpectralProjectile> getSpectralProjectileComponentType() {
      return this.spectralProjectileComponentType;
   }

   @Nonnull
   public ComponentType<EntityStore, ProjectileHitExclusions> getProjectileHitExclusionsComponentType() {
      return this.projectileHitExclusionsComponentType;
   }

   @Nonnull
   public ComponentType<EntityStore, PierceProjectile> getPierceProjectileComponentType() {
      return this.pierceProjectileComponentType;
   }

   @Nonnull
   public ComponentType<EntityStore, GroundFollowProjectile> getGroundFollowProjectileComponentType() {
      return this.groundFollowProjectileComponentType;
   }

   @Nonnull
   public ComponentType<EntityStore, ProjectileComponent> getProjectileComponentType() {
      return this.projectileComponentType;
   }
}
