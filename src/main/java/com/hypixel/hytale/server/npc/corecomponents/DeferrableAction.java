/*
 * Base for NPC actions that either run at once or after a random delay. The constructor reads a
 * delay range from the builder and decides whether the action is deferred. Subclasses call
 * scheduleOrFire with a position and optional rotation. If the action is not deferred, it calls
 * fire directly. Otherwise it queues a DeferredFire with the entity support. That object counts
 * down by dt on each tick and then calls fire with the values captured when it was scheduled.
 */
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.random.RandomExtra;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderDeferrableAction;
import com.hypixel.hytale.server.npc.instructions.Deferrable;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.support.EntitySupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public abstract class DeferrableAction extends ActionBase implements Deferrable {
  protected final double[] delayRange;
  protected final boolean deferred;
  protected final Vector3d scratch = new Vector3d();

  protected DeferrableAction(@Nonnull BuilderDeferrableAction builder, @Nonnull BuilderSupport builderSupport) {
    super(builder);
    this.delayRange = builder.getDelayRange(builderSupport);
    // Deferral needs a non-null array of at least two entries with a positive second entry. For
    // example, {0.5, 2.0} defers, while null or {1.0, 0.0} fires immediately.
    this.deferred = this.delayRange != null && this.delayRange.length >= 2 && this.delayRange[1] > 0.0;
  }

  @Override
  public boolean isDeferred() {
    return this.deferred;
  }

  protected abstract void fire(
      @Nonnull Ref<EntityStore> ref, double x, double y, double z,
      @Nullable Rotation3f capturedRotation, @Nonnull Store<EntityStore> store);

  protected void scheduleOrFire(
      @Nonnull ExecutionSupport executionSupport, @Nonnull Ref<EntityStore> ref,
      double x, double y, double z, @Nonnull Store<EntityStore> store) {
    // Convenience overload for actions that have no rotation to carry along.
    this.scheduleOrFire(executionSupport, ref, x, y, z, null, store);
  }

  protected void scheduleOrFire(
      @Nonnull ExecutionSupport executionSupport, @Nonnull Ref<EntityStore> ref,
      double x, double y, double z, @Nullable Rotation3f capturedRotation, @Nonnull Store<EntityStore> store) {
    if (this.deferred) {
      // Coordinates and rotation are copied into the queued object now, so a later fire uses the
      // values from scheduling time. The delay is drawn by RandomExtra.randomRange from
      // delayRange.
      executionSupport.getEntitySupport().addDeferredAction(new DeferredFire(RandomExtra.randomRange(this.delayRange), x, y, z, capturedRotation));
    } else {
      this.fire(ref, x, y, z, capturedRotation, store);
    }
  }

  /**
   * Non-static so that tick can call fire on the enclosing action instance.
   */
  private final class DeferredFire implements EntitySupport.DeferredAction {
    private double remaining;
    private final double x;
    private final double y;
    private final double z;
    @Nullable
    private final Rotation3f capturedRotation;

    private DeferredFire(double delay, double x, double y, double z, @Nullable Rotation3f rotation3f) {
      this.remaining = delay;
      this.x = x;
      this.y = y;
      this.z = z;
      this.capturedRotation = rotation3f;
    }

    @Override
    public boolean tick(
        @Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, double dt,
        @Nonnull Store<EntityStore> store) {
      // Example: a delay of 0.3 with dt of 0.2 leaves 0.1 and returns false. The next tick reaches
      // -0.1, so fire runs and true is returned. A delay of zero or less fires on the first tick.
      this.remaining -= dt;
      if (this.remaining > 0.0) {
        return false;
      } else {
        DeferrableAction.this.fire(ref, this.x, this.y, this.z, this.capturedRotation, store);
        return true;
      }
    }
  }
}
