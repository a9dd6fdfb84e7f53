/*
 * Asset-configured signal that enqueues a SIGNAL_RECEIVED trigger-volume event for each volume
 * chosen by a tag filter and a search radius around a given origin. The decoded SignalKeys and
 * SignalValues arrays are paired into one tag list that every enqueued event carries. Null arrays
 * from data are replaced with a shared empty array, so send never sees a null array. Radius keeps
 * its default of 50 when the field is absent.
 */
package com.hypixel.hytale.builtin.augmentblocks.config;

import com.hypixel.hytale.builtin.triggervolumes.TriggerVolumesPlugin;
import com.hypixel.hytale.builtin.triggervolumes.effect.SignalTag;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEventType;
import com.hypixel.hytale.builtin.triggervolumes.effect.builtin.TaggedVolumeEffectUtil;
import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.builtin.triggervolumes.manager.VolumeEntry;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class TriggerVolumeSignal {
   /**
    * Shared zero-length array used as the default and as the substitute for null decoded arrays.
    * It is never written to, so sharing it is harmless.
    */
   private static final String[] EMPTY = new String[0];
   public static final BuilderCodec<TriggerVolumeSignal> CODEC = BuilderCodec.builder(TriggerVolumeSignal.class, TriggerVolumeSignal::new)
      .append(new KeyedCodec<>("MatchKey", Codec.STRING), (signal, s) -> signal.matchKey = s, signal -> signal.matchKey)
      .documentation("When set, only volumes carrying this tag are signalled. When absent, every volume in range is signalled.")
      .add()
      .append(new KeyedCodec<>("MatchValue", Codec.STRING), (signal, s) -> signal.matchValue = s, signal -> signal.matchValue)
      .documentation("Value that the MatchKey tag must have. If it is not set, any value matches.")
      .add()
      .append(new KeyedCodec<>("Radius", Codec.DOUBLE), (signal, d) -> signal.radius = d, signal -> signal.radius)
      .documentation("Radius around the origin to search for volumes. 0 or less signals all volumes (matching the tag filter when set).")
      .add()
      .append(new KeyedCodec<>("SignalKeys", Codec.STRING_ARRAY), (signal, a) -> signal.signalKeys = a != null ? a : EMPTY, signal -> signal.signalKeys)
      .add()
      .append(new KeyedCodec<>("SignalValues", Codec.STRING_ARRAY), (signal, a) -> signal.signalValues = a != null ? a : EMPTY, signal -> signal.signalValues)
      .add()
      .build();
   private String matchKey;
   @Nullable
   private String matchValue;
   /**
    * Applies only when Radius is absent from the data; decoding overwrites it otherwise.
    */
   private double radius = 50.0;
   @Nonnull
   private String[] signalKeys = EMPTY;
   @Nonnull
   private String[] signalValues = EMPTY;

   protected TriggerVolumeSignal() {
   }

   /**
    * Events carry the actor's UUID, so an actor without a UUIDComponent causes an early return and
    * no volume is signalled.
    */
   public void send(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> actorRef, @Nonnull Vector3d origin) {
      UUIDComponent uuidComponent = store.getComponent(actorRef, UUIDComponent.getComponentType());
      if (uuidComponent == null) {
         return;
      }

      TriggerVolumeManager manager = store.getResource(TriggerVolumesPlugin.get().getManagerResourceType());
      // The tag list is built once per send and the same list is passed to every event enqueued
      // below.
      List<SignalTag> tags = SignalTag.zip(this.signalKeys, this.signalValues);

      // matchKey and matchValue are combined into one filter before collection, and the radius and
      // origin bound the search.
      for (VolumeEntry volume : TaggedVolumeEffectUtil.collectTargets(manager, TaggedVolumeEffectUtil.composeTagFilter(this.matchKey, this.matchValue), this.radius, origin)) {
         manager.enqueueVolumeEvent(TriggerEventType.SIGNAL_RECEIVED, actorRef, uuidComponent.getUuid(), volume.getId(), tags, origin, null);
      }
   }
}
