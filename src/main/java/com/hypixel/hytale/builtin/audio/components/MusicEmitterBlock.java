/*
 * Stores a music emitter's settings on a block entity: a music container id, a volume and a start
 * time in epoch milliseconds, all saved through CODEC. toEmitterConfigPacket() turns the id and
 * volume into a network config. The start time is read and set separately.
 */
package com.hypixel.hytale.builtin.audio.components;

import com.hypixel.hytale.builtin.audio.AudioPlugin;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.packets.world.MusicEmitterConfig;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * A block that plays music to players near it: the music container it plays, at what volume, and when it started
 * playing (epoch milliseconds, 0 until first stamped), so every player hears the same point of the track.
 */
public class MusicEmitterBlock implements Component<ChunkStore> {
   /**
    * MusicContainerId must be present and non-null. Volume and OriginEpochMillis fall back to the
    * field defaults when absent.
    */
   public static final BuilderCodec<MusicEmitterBlock> CODEC = BuilderCodec.builder(MusicEmitterBlock.class, MusicEmitterBlock::new)
      .append(new KeyedCodec<>("MusicContainerId", Codec.STRING), (emitter, id) -> emitter.musicContainerId = id, emitter -> emitter.musicContainerId)
      .addValidator(Validators.nonNull())
      .add()
      .append(new KeyedCodec<>("Volume", Codec.FLOAT), (emitter, volume) -> emitter.volume = volume, emitter -> emitter.volume)
      .add()
      .append(new KeyedCodec<>("OriginEpochMillis", Codec.LONG), (emitter, origin) -> emitter.originEpochMillis = origin, emitter -> emitter.originEpochMillis)
      .add()
      .build();
   @Nonnull
   private String musicContainerId = "";
   /**
    * Defaults to 1.0 when the saved data has no volume.
    */
   private float volume = 1.0F;
   /**
    * Stays 0 until something calls setOriginEpochMillis.
    */
   private long originEpochMillis;

   @Nonnull
   public static ComponentType<ChunkStore, MusicEmitterBlock> getComponentType() {
      return AudioPlugin.get().getMusicEmitterBlockComponentType();
   }

   public long getOriginEpochMillis() {
      return this.originEpochMillis;
   }

   public void setOriginEpochMillis(long originEpochMillis) {
      this.originEpochMillis = originEpochMillis;
   }

   @Nonnull
   public MusicEmitterConfig toEmitterConfigPacket() {
      // Carries only the container id and the volume. The start time is not part of this packet.
      return new MusicEmitterConfig(this.musicContainerId, this.volume);
   }

   @Nonnull
   @Override
   public MusicEmitterBlock clone() {
      MusicEmitterBlock copy = new MusicEmitterBlock();
      // Every field is a primitive or a string, so the copy shares no mutable state with this
      // component.
      copy.musicContainerId = this.musicContainerId;
      copy.volume = this.volume;
      copy.originEpochMillis = this.originEpochMillis;
      return copy;
   }
}
