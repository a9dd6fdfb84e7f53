/*
 * Per-entity component that tracks whether an entity needs saving, how long to wait before the
 * save, and the future of its current save. markDirty and forceMarkDirty set the flag and
 * cooldown, a ticking caller counts the cooldown down with pollCooldown, and consumeDirty clears
 * the flag when a save starts. Saves for one entity are serialized through savingFuture: setSaving
 * and chainSaving install futures atomically via a VarHandle, and clearSaving removes a future
 * only while it is still the installed one.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Dirty implements Component<EntityStore> {
   private static final float DEFAULT_ENTITY_SAVE_COOLDOWN_SECONDS = 5.0F;
   /**
    * VarHandle on the volatile savingFuture, resolved in the static block, providing
    * compare-and-set and get-and-set.
    */
   private static final VarHandle SAVING_FUTURE;
   @Deprecated
   @Nullable
   private EntitySection section;
   private boolean isDirty;
   @Nullable
   private volatile CompletableFuture<Void> savingFuture;
   /**
    * Seconds left before a dirty entity may be saved; pollCooldown lowers it and it can go
    * negative.
    */
   private float cooldownSeconds;

   @Nonnull
   public static ComponentType<EntityStore, Dirty> getComponentType() {
      return EntityModule.get().getDirtyComponentType();
   }

   public Dirty() {
   }

   public Dirty(@Nullable EntitySection section, boolean dirty) {
      this.section = section;
      if (dirty) {
         this.markDirty();
      }
   }

   public void markDirty() {
      this.markDirtyWithCooldown(5.0F, false);
   }

   public void forceMarkDirty() {
      this.markDirtyWithCooldown(0.0F, true);
   }

   /**
    * The cooldown is reset only when the entity was clean or the call forces it, so repeated
    * markDirty calls do not push the save back. For example, marking at t=0 and again after 3
    * seconds of polling still leaves 2 seconds, not 5.
    */
   private void markDirtyWithCooldown(float cooldown, boolean overrideCooldown) {
      if (this.section != null) {
         this.section.markNeedsSaving();
      }

      if (overrideCooldown || !this.isDirty) {
         this.cooldownSeconds = cooldown;
      }

      this.isDirty = true;
   }

   public boolean consumeDirty() {
      boolean tmp = this.isDirty;
      this.isDirty = false;
      return tmp;
   }

   public boolean isDirty() {
      return this.isDirty;
   }

   /**
    * Subtracts dt and returns the remaining time. For example, 5.0 polled with dt 0.05 yields
    * 4.95, and a result at or below zero means the wait is over.
    */
   public float pollCooldown(float dt) {
      return this.cooldownSeconds -= dt;
   }

   public boolean isSaving() {
      return this.savingFuture != null;
   }

   /**
    * If no save is recorded, future becomes the recorded one. Otherwise it is wrapped by
    * chainSaving, whose recorded future completes only after both the earlier save and this future
    * have finished.
    */
   public void setSaving(@Nonnull CompletableFuture<Void> future) {
      if (SAVING_FUTURE.compareAndSet(this, null, future)) {
         return;
      }

      this.chainSaving(() -> future);
   }

   public void clearSaving(@Nonnull CompletableFuture<Void> future) {
      // Compare-and-set clears the field only if it still holds this exact future, so a newer
      // future installed by chainSaving stays in place.
      boolean compareAndSet = SAVING_FUTURE.compareAndSet(this, future, null);
   }

   @Nonnull
   public CompletableFuture<Void> chainSaving(@Nonnull Supplier<CompletableFuture<Void>> next) {
      CompletableFuture<Void> recorded = new CompletableFuture<>();
      CompletableFuture<Void> previous = (CompletableFuture<Void>)SAVING_FUTURE.getAndSet(this, recorded);
      CompletableFuture<Void> started;
      try {
         // Run the next save only after the previous one has finished, whatever its outcome
         started = previous == null ? next.get() : previous.handle((aVoid, throwable1) -> null).thenCompose(ignored -> next.get());
      } catch (Throwable throwable) {
         started = CompletableFuture.failedFuture(throwable);
      }

      started.whenComplete((aVoid, throwable1) -> {
         this.clearSaving(recorded);
         if (throwable1 != null) {
            recorded.completeExceptionally(throwable1);
         } else {
            recorded.complete(null);
         }
      });
      return recorded;
   }

   @Nullable
   public CompletableFuture<Void> getSavingFuture() {
      return this.savingFuture;
   }

   @Deprecated
   public void setSection(@Nullable EntitySection section) {
      this.section = section;
   }

   @Nullable
   @Override
   public Component<EntityStore> clone() {
      // A clone has no section and starts dirty with the default 5-second cooldown.
      return new Dirty(null, true);
   }

   static {
      try {
         SAVING_FUTURE = MethodHandles.lookup().findVarHandle(Dirty.class, "savingFuture", CompletableFuture.class);
      } catch (ReflectiveOperationException e) {
         throw new ExceptionInInitializerError(e);
      }
   }
}
