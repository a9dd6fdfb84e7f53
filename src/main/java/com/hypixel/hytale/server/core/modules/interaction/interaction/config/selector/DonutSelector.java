/*
 * Defines a ring-shaped area selector whose radius grows from a minimum to a maximum over the run
 * time; the codec fills its configuration, and toPacket sends that configuration as a protocol
 * selector. Each call to newSelector creates a separate runtime object holding the current radius,
 * a fixed heading and the set of entities already hit. The tick method must run before the select
 * methods, because it sets the radius and heading that both entity and block selection read. Both
 * selection paths test the same ring: squared horizontal distance between inner and outer radius,
 * plus an optional arc check in withinAngle.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.server.core.modules.debug.DebugUtils;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.SelectInteraction;
import com.hypixel.hytale.server.core.universe.world.chunk.CachedAccessor;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4d;

/**
 * Holds the shared configuration; angles are kept in radians, and per-use state lives in
 * RuntimeSelector.
 */
public class DonutSelector extends SelectorType {
   /**
    * AngleDeg and YawOffsetDeg are converted to radians on decode and back to degrees on encode.
    * Offset is registered with append and has no parent-copy function, unlike the other keys.
    */
   @Nonnull
   public static final BuilderCodec<DonutSelector> CODEC = BuilderCodec.builder(DonutSelector.class, DonutSelector::new, BASE_CODEC)
      .documentation("A ring-shaped selector whose radius grows from MinRadius to MaxRadius over the run time.")
      .appendInherited(
         new KeyedCodec<>("MinRadius", Codec.FLOAT),
         (selector, value) -> selector.minRadius = value,
         selector -> selector.minRadius,
         (selector, parent) -> selector.minRadius = parent.minRadius
      )
      .addValidator(Validators.min(Float.valueOf(0.0F)))
      .documentation("The radius of the ring at the start of the run time.")
      .add()
      .appendInherited(
         new KeyedCodec<>("MaxRadius", Codec.FLOAT),
         (selector, value) -> selector.maxRadius = value,
         selector -> selector.maxRadius,
         (selector, parent) -> selector.maxRadius = parent.maxRadius
      )
      .addValidator(Validators.max(Float.valueOf(50.0F)))
      .documentation("The radius of the ring at the end of the run time.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Width", Codec.FLOAT), (selector, value) -> selector.width = value, selector -> selector.width, (selector, parent) -> selector.width = parent.width
      )
      .addValidator(Validators.min(Float.valueOf(0.1F)))
      .documentation("The constant radial thickness of the ring, centered on the current radius.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Height", Codec.FLOAT), (selector, value) -> selector.height = value, selector -> selector.height, (selector, parent) -> selector.height = parent.height
      )
      .addValidator(Validators.min(Float.valueOf(0.1F)))
      .documentation("The constant vertical height of the ring, extending up from the selector position.")
      .add()
      .appendInherited(
         new KeyedCodec<>("AngleDeg", Codec.Units.DEGREES),
         (selector, value) -> selector.angle = Math.toRadians(value),
         selector -> Math.toDegrees(selector.angle),
         (selector, parent) -> selector.angle = parent.angle
      )
      .addValidator(Validators.min(Double.valueOf(0.0)))
      .addValidator(Validators.max(Double.valueOf(360.0)))
      .documentation(
         "The angular size of the ring in degrees. 360 is a full donut; a smaller value makes an arc centered on the attacker's look direction at the moment the selector starts."
      )
      .add()
      .append(new KeyedCodec<>("Offset", Vector3dUtil.CODEC), (selector, value) -> selector.offset.set(value), selector -> selector.offset)
      .documentation("The offset applied to the transform position used as the origin location of the selector.")
      .add()
      .appendInherited(
         new KeyedCodec<>("YawOffsetDeg", Codec.Units.DEGREES),
         (selector, value) -> selector.yawOffset = Math.toRadians(value),
         selector -> Math.toDegrees(selector.yawOffset),
         (selector, parent) -> selector.yawOffset = parent.yawOffset
      )
      .documentation("The yaw rotation offset in degrees, applied to the arc facing and the origin Offset.")
      .add()
      .build();
   protected float minRadius;
   protected float maxRadius;
   /**
    * The defaults for width and height equal their validator minimums.
    */
   protected float width = 0.1F;
   protected float height = 0.1F;
   /**
    * A default of 2π gives a full ring, so isFullCircle skips the arc test.
    */
   protected double angle = (Math.PI * 2);
   protected double yawOffset;
   @Nonnull
   protected final Vector3d offset = new Vector3d();

   @Nonnull
   @Override
   public Selector newSelector() {
      // Each use gets its own runtime state, so radius, heading and hit set are not shared between
      // runs.
      return new DonutSelector.RuntimeSelector();
   }

   @Override
   public com.hypixel.hytale.protocol.Selector toPacket() {
      // Angle and yaw offset go out as float radians, not the degrees used in the asset.
      return new com.hypixel.hytale.protocol.DonutSelector(
         this.minRadius, this.maxRadius, this.width, this.height, (float)this.angle, this.getOffset(), (float)this.yawOffset
      );
   }

   @Nonnull
   public Vector3f getOffset() {
      // The offset is narrowed to floats for the packet, which loses precision beyond float range.
      return new Vector3f((float)this.offset.x, (float)this.offset.y, (float)this.offset.z);
   }

   /**
    * Returns the attacker position; any nonzero offset is first rotated about Y by head yaw plus
    * yawOffset. Without a HeadRotation component the yaw counts as 0, so only yawOffset turns the
    * offset.
    */
   @Nonnull
   private Vector3d selectTargetPosition(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> attackerRef) {
      TransformComponent transformComponent = commandBuffer.getComponent(attackerRef, TransformComponent.getComponentType());

      assert transformComponent != null;

      Vector3d position = transformComponent.getPosition();
      // An all-zero offset skips the rotation and returns the transform position unchanged.
      if (this.offset.x != 0.0 || this.offset.y != 0.0 || this.offset.z != 0.0) {
         HeadRotation headRotationComponent = commandBuffer.getComponent(attackerRef, HeadRotation.getComponentType());
         double yawRad = headRotationComponent != null ? headRotationComponent.getRotation().yaw() : 0.0;
         Vector3d rotatedOffset = new Vector3d(this.offset).rotateY(yawRad + this.yawOffset);
         position = rotatedOffset.add(transformComponent.getPosition());
      }

      return position;
   }

   /**
    * Per-use state; detected stores entity indexes so an entity is reported at most once across
    * all ticks of this run.
    */
   private class RuntimeSelector implements Selector {
      @Nonnull
      private final IntOpenHashSet detected = new IntOpenHashSet();
      private double currentRadius;
      /**
       * Set on the first tick only, so a later change of the attacker's look direction does not
       * turn the arc.
       */
      private double heading;
      private boolean headingSet;

      @Override
      public void tick(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, float time, float runTime) {
         // A runTime of 0 or less makes progress 1, so the ring starts at maxRadius. Example: time
         // 0.5 and runTime 2 give progress 0.25; with min 2 and max 6 the radius is 2 + 4 × 0.25 =
         // 3.
         double progress = runTime > 0.0F ? MathUtil.clamp(time / runTime, 0.0F, 1.0F) : 1.0;
         this.currentRadius = DonutSelector.this.minRadius + (DonutSelector.this.maxRadius - DonutSelector.this.minRadius) * progress;
         // The heading combines head yaw, yawOffset and π, and forward directions are later taken
         // as sin and cos of it.
         if (!this.headingSet) {
            HeadRotation headRotationComponent = commandBuffer.getComponent(ref, HeadRotation.getComponentType());
            double yaw = headRotationComponent != null ? headRotationComponent.getRotation().yaw() : 0.0;
            this.heading = yaw + DonutSelector.this.yawOffset + Math.PI;
            this.headingSet = true;
         }

         if (SelectInteraction.SHOW_VISUAL_DEBUG) {
            Vector3d position = DonutSelector.this.selectTargetPosition(commandBuffer, ref);
            // The colour is hashed from the entity index and this runtime object, so it stays the
            // same for each tick of one run.
            Vector3f color = new Vector3f(
               (float)HashUtil.random(ref.getIndex(), this.hashCode(), 10L),
               (float)HashUtil.random(ref.getIndex(), this.hashCode(), 11L),
               (float)HashUtil.random(ref.getIndex(), this.hashCode(), 12L)
            );
            DebugUtils.addDonut(
               commandBuffer.getExternalData().getWorld(),
               position.x,
               position.y,
               position.z,
               this.outerRadius(),
               this.innerRadius(),
               DonutSelector.this.height,
               this.heading,
               DonutSelector.this.angle,
               color,
               0.8F,
               0.01F,
               1
            );
         }
      }

      /**
       * Reads the currentRadius and heading set by tick; before any tick both are 0.
       */
      @Override
      public void selectTargetEntities(
         @Nonnull CommandBuffer<EntityStore> commandBuffer,
         @Nonnull Ref<EntityStore> ref,
         @Nonnull BiConsumer<Ref<EntityStore>, Vector4d> consumer,
         @Nullable Predicate<Ref<EntityStore>> filter
      ) {
         Vector3d position = DonutSelector.this.selectTargetPosition(commandBuffer, ref);
         double outerRadius = this.outerRadius();
         double innerRadiusSquared = this.innerRadius() * this.innerRadius();
         double outerRadiusSquared = outerRadius * outerRadius;
         boolean fullCircle = DonutSelector.this.isFullCircle();
         double forwardX = Math.sin(this.heading);
         double forwardZ = Math.cos(this.heading);
         double cosHalfAngle = Math.cos(DonutSelector.this.angle / 2.0);
         // The axis-aligned box around the whole ring is a coarse query; each entity in it is then
         // tested exactly against the ring.
         Vector3d min = new Vector3d(position.x - outerRadius, position.y, position.z - outerRadius);
         Vector3d max = new Vector3d(position.x + outerRadius, position.y + DonutSelector.this.height, position.z + outerRadius);
         List<Ref<EntityStore>> entitiesInArea = TargetUtil.getAllEntitiesInBox(min, max, commandBuffer);

         for (Ref<EntityStore> targetRef : entitiesInArea) {
            // Skips invalid refs, the attacker itself, entities the filter rejects and entities
            // already hit earlier in this run.
            if (targetRef.isValid() && !targetRef.equals(ref) && (filter == null || filter.test(targetRef)) && !this.detected.contains(targetRef.getIndex())) {
               Archetype<EntityStore> archetype = commandBuffer.getArchetype(targetRef);
               boolean isDead = archetype.contains(DeathComponent.getComponentType());
               boolean isInvulnerable = archetype.contains(Invulnerable.getComponentType());
               // Dead or invulnerable entities are never selected and are not added to detected,
               // so they can be picked up on a later tick.
               if (!isDead && !isInvulnerable) {
                  TransformComponent targetEntityTransformComponent = commandBuffer.getComponent(targetRef, TransformComponent.getComponentType());

                  assert targetEntityTransformComponent != null;

                  Vector3d pos = targetEntityTransformComponent.getPosition();
                  double dx = pos.x - position.x;
                  double dy = pos.y - position.y;
                  double dz = pos.z - position.z;
                  double horizontalSquared = dx * dx + dz * dz;
                  // The test uses only the entity's origin position. It must lie from 0 to height
                  // above the selector origin and within the ring horizontally. Example: radius 3,
                  // width 1 gives inner 2.5 and outer 3.5, so a horizontal distance of 3.2 passes
                  // and 2.4 fails.
                  if (horizontalSquared >= innerRadiusSquared
                     && horizontalSquared <= outerRadiusSquared
                     && dy <= DonutSelector.this.height
                     && dy >= 0.0
                     && DonutSelector.withinAngle(dx, dz, fullCircle, forwardX, forwardZ, cosHalfAngle)) {
                     this.detected.add(targetRef.getIndex());
                     // The consumer receives the selector origin with w set to 1, not the target's
                     // position.
                     consumer.accept(targetRef, new Vector4d(position.x, position.y, position.z, 1.0));
                  }
               }
            }
         }
      }

      /**
       * Scans integer block offsets around the origin and passes each one that falls in the ring
       * and arc to the block consumer.
       */
      @Override
      public void selectTargetBlocks(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull Selector.BlockConsumer consumer) {
         Vector3d position = DonutSelector.this.selectTargetPosition(commandBuffer, ref);
         double outerRadius = this.outerRadius();
         // The accessor is sized from the outer radius and height so it covers the scanned region.
         CachedAccessor accessor = SelectorBlockScan.accessorAt(
            commandBuffer.getExternalData().getWorld(), position.x, position.y, position.z, outerRadius, DonutSelector.this.height
         );
         double innerRadiusSquared = this.innerRadius() * this.innerRadius();
         double outerRadiusSquared = outerRadius * outerRadius;
         boolean fullCircle = DonutSelector.this.isFullCircle();
         double forwardX = Math.sin(this.heading);
         double forwardZ = Math.cos(this.heading);
         double cosHalfAngle = Math.cos(DonutSelector.this.angle / 2.0);
         int start = MathUtil.floor(-outerRadius);
         int end = MathUtil.floor(outerRadius);
         // Layers run from 0 up to floor(height), exclusive, so no separate vertical check is
         // needed in the loop.
         int yEnd = MathUtil.floor(DonutSelector.this.height);

         for (int x = start; x < end; x++) {
            for (int y = 0; y < yEnd; y++) {
               for (int z = start; z < end; z++) {
                  // The distance is measured from the origin to the integer offset itself, not to
                  // the block centre.
                  double horizontalSquared = (double)x * x + (double)z * z;
                  if (horizontalSquared >= innerRadiusSquared
                     && horizontalSquared <= outerRadiusSquared
                     && DonutSelector.withinAngle(x, z, fullCircle, forwardX, forwardZ, cosHalfAngle)) {
                     // The offset is added to the real origin before flooring, so a fractional
                     // origin shifts which block each offset reaches.
                     SelectorBlockScan.accept(accessor, MathUtil.floor(position.x + x), MathUtil.floor(position.y + y), MathUtil.floor(position.z + z), consumer);
                  }
               }
            }
         }
      }

      /**
       * The inner radius is clamped at 0, so a ring thinner than its width near the start becomes
       * a full disk. Example: radius 0.2 and width 1 give inner 0 rather than −0.3.
       */
      private double innerRadius() {
         return Math.max(0.0, this.currentRadius - DonutSelector.this.width / 2.0);
      }

      private double outerRadius() {
         return this.currentRadius + DonutSelector.this.width / 2.0;
      }
   }

   /**
    * The threshold is just below 2π, so a 360-degree setting converted to radians still counts as
    * a full circle.
    */
   private boolean isFullCircle() {
      return this.angle >= 6.2830853071795865;
   }

   /**
    * Checks whether the direction (dx, dz) lies within half the arc angle of the forward vector,
    * by comparing the dot product of the normalised direction and forward with cos(angle / 2).
    */
   private static boolean withinAngle(double dx, double dz, boolean fullCircle, double forwardX, double forwardZ, double cosHalfAngle) {
      if (fullCircle) {
         return true;
      } else {
         double distSquared = dx * dx + dz * dz;
         // A point at the origin has no direction, so it is accepted, and this also avoids
         // dividing by zero.
         if (distSquared < 1.0E-9) {
            return true;
         } else {
            double invLength = 1.0 / Math.sqrt(distSquared);
            double dot = dx * invLength * forwardX + dz * invLength * forwardZ;
            // Example: a 90-degree arc gives cosHalfAngle ≈ 0.707; a target 30 degrees off forward
            // has dot ≈ 0.866 and passes, while one 60 degrees off has dot 0.5 and fails.
            return dot >= cosHalfAngle;
         }
      }
   }
}
