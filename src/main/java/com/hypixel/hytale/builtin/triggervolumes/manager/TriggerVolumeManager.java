/*
 * Holds a world's volumes by id and a first-in, first-out queue of volume events, as a store
 * resource. Callers add volumes and enqueue events as they happen. processEvents later drains the
 * queue: for each event it looks up the volume and its effect asset, tests the asset's conditions
 * in order, and runs either the effects or the rejection effects. The volume and asset are looked
 * up when the event is handled, not when it is queued, so a volume replaced or an asset changed in
 * between is what the event sees.
 */
package com.hypixel.hytale.builtin.triggervolumes.manager;

import com.hypixel.hytale.builtin.triggervolumes.TriggerVolumesPlugin;
import com.hypixel.hytale.builtin.triggervolumes.asset.TriggerEffectAsset;
import com.hypixel.hytale.builtin.triggervolumes.effect.SignalTag;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerCondition;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerContext;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEventType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A world's trigger volumes and the events queued for them. Events are handled on the world's tick
 * ({@link #processEvents}): when every condition of the volume's effect asset holds, its effects run, otherwise its
 * rejection effects.
 */
public class TriggerVolumeManager implements Resource<EntityStore> {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * The linked map keeps insertion order, so getVolumes and everything built on it visit volumes
    * in the order they were first added. Re-adding an id replaces the entry without moving it.
    */
   private final Map<UUID, VolumeEntry> volumes = new LinkedHashMap<>();
   private final Queue<TriggerVolumeManager.VolumeEvent> events = new ArrayDeque<>();

   public void addVolume(@Nonnull VolumeEntry volume) {
      this.volumes.put(volume.getId(), volume);
   }

   @Nonnull
   public Collection<VolumeEntry> getVolumes() {
      // This is a live read-only view: volumes added later show up in it. Adding one while a
      // caller is iterating makes that iteration throw ConcurrentModificationException.
      return Collections.unmodifiableCollection(this.volumes.values());
   }

   public void enqueueVolumeEvent(
      @Nonnull TriggerEventType type,
      @Nonnull Ref<EntityStore> actorRef,
      @Nonnull UUID actorUuid,
      @Nonnull UUID volumeId,
      @Nonnull List<SignalTag> tags,
      @Nonnull Vector3dc origin,
      @Nullable Ref<EntityStore> projectileRef
   ) {
      // The origin is copied, so the caller may reuse or change its vector after enqueueing.
      this.events.add(new TriggerVolumeManager.VolumeEvent(type, actorRef, actorUuid, volumeId, tags, new Vector3d(origin), projectileRef));
   }

   /**
    * Handles every queued event; events for volumes that are gone, or whose effect asset is not loaded, are dropped.
    * An actor that no longer exists is passed to the effects as no entity.
    */
   public void processEvents(@Nonnull Store<EntityStore> store) {
      TriggerVolumeManager.VolumeEvent event;
      // The loop polls until the queue is empty, so events that an effect enqueues during this
      // loop are handled in the same call.
      while ((event = this.events.poll()) != null) {
         VolumeEntry volume = this.volumes.get(event.volumeId());
         TriggerEffectAsset asset = volume != null ? TriggerVolumesPlugin.get().getEffectAssetMap().getAsset(volume.getEffectAssetId()) : null;
         if (asset == null) {
            continue;
         }

         // The actor is checked when the event is handled, not when it was enqueued; conditions
         // see the same null actor that the effects do.
         Ref<EntityStore> actor = event.actorRef().isValid() ? event.actorRef() : null;
         TriggerContext context = new TriggerContext(store, actor, volume, event.type(), event.tags());
         // An asset with no conditions is always accepted. The loop stops at the first failing
         // condition, so later conditions are never evaluated.
         boolean accepted = true;
         for (TriggerCondition condition : asset.getConditions()) {
            if (!condition.test(context)) {
               accepted = false;
               break;
            }
         }

         for (TriggerEffect effect : accepted ? asset.getEffects() : asset.getRejectionEffects()) {
            // A RuntimeException from one effect is logged and the remaining effects still run.
            // Any other throwable leaves processEvents, and the events not yet polled stay queued.
            try {
               effect.execute(context);
            } catch (RuntimeException e) {
               LOGGER.at(Level.WARNING).withCause(e).log("Trigger effect of %s failed in volume %s", asset.getId(), volume.getId());
            }
         }
      }
   }

   @Nonnull
   @Override
   public TriggerVolumeManager clone() {
      // The copy gets its own map and queue but shares the VolumeEntry objects and the event
      // records. A VolumeEntry keeps its own copies of its position and tags.
      TriggerVolumeManager copy = new TriggerVolumeManager();
      copy.volumes.putAll(this.volumes);
      copy.events.addAll(this.events);
      return copy;
   }

   /**
    * An immutable snapshot of one event; its origin is the manager's own copy.
    */
   private record VolumeEvent(
      @Nonnull TriggerEventType type,
      @Nonnull Ref<EntityStore> actorRef,
      @Nonnull UUID actorUuid,
      @Nonnull UUID volumeId,
      @Nonnull List<SignalTag> tags,
      @Nonnull Vector3d origin,
      @Nullable Ref<EntityStore> projectileRef
   ) {
   }
}
