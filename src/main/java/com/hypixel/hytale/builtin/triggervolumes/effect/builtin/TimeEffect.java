/*
 * Changes the time of day when a trigger volume fires, with settings read through CODEC. execute
 * looks up the world and its WorldTimeResource, turns a null mode into SET, and then takes one of
 * two paths. The server-wide path either flips the paused flag in the world config or starts an
 * interpolation on the resource. The player-only path writes override packets to the triggering
 * player. Both paths use targetDayProgress to turn the configured hour into a fraction of the day.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect.builtin;

import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerContext;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.protocol.InstantData;
import com.hypixel.hytale.protocol.packets.world.ClearEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateEditorTimeOverride;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Modifies the world's time of day when a trigger fires. Three
 * modes: {@code PAUSE} freezes the game clock; {@code RESUME} cancels
 * any running interpolation and unfreezes the clock; {@code SET}
 * starts an interpolation toward {@link #targetHour} over
 * {@link #durationSeconds}, optionally pausing once it completes.
 *
 * <p>{@link #targetHour} is an hour-of-day value, clamped to
 * {@code [0, HOURS_PER_DAY]} and converted to a {@code [0, 1]}
 * day-progress fraction before it reaches {@link WorldTimeResource}.
 *
 * <p>With {@code PlayerOnly} set, the effect only sends a time
 * override to the triggering player instead of changing the world.
 */
public class TimeEffect extends TriggerEffect {

   /**
    * Selects the time change applied when the effect executes.
    */
   public enum Mode {
      PAUSE,
      RESUME,
      SET;

   }

   /**
    * Each key maps onto the field of the same name below and is layered on top of BASE_CODEC,
    * which TimeEffect inherits from TriggerEffect.
    */
   @Nonnull
   public static final BuilderCodec<TimeEffect> CODEC = BuilderCodec.builder(TimeEffect.class, TimeEffect::new, BASE_CODEC)
      .append(
         new KeyedCodec<>("Mode", new EnumCodec<>(TimeEffect.Mode.class), false), (e, v) -> e.mode = v, e -> e.mode
      )
      .add()
      .append(
         new KeyedCodec<>("TargetHour", Codec.FLOAT, false),
         (e, v) -> e.targetHour = v,
         e -> e.targetHour
      )
      .add()
      .append(
         new KeyedCodec<>("DurationSeconds", Codec.Units.SECONDS_FLOAT, false),
         (e, v) -> e.durationSeconds = v,
         e -> e.durationSeconds
      )
      .add()
      .append(
         new KeyedCodec<>("Forward", Codec.BOOLEAN, false),
         (e, v) -> e.forward = v,
         e -> e.forward
      )
      .add()
      .append(
         new KeyedCodec<>("PauseOnComplete", Codec.BOOLEAN, false),
         (e, v) -> e.pauseOnComplete = v,
         e -> e.pauseOnComplete
      )
      .add()
      .append(
         new KeyedCodec<>("PlayerOnly", Codec.BOOLEAN, false),
         (e, v) -> e.playerOnly = v,
         e -> e.playerOnly
      )
      .add()
      .build();
   @Nonnull
   private Mode mode = Mode.SET;
   /**
    * Values outside the day are not rejected here; targetDayProgress clamps them when the effect
    * runs.
    */
   private float targetHour = 0.0F;
   /**
    * Only the server-wide SET path reads this value. The player-only SET path jumps straight to
    * the target hour.
    */
   private float durationSeconds = 0.0F;
   /**
    * Direction of the {@link Mode#SET} interpolation; {@code true}
    * (the default) moves time forward.
    */
   private boolean forward = true;
   /**
    * On the server-wide path this is passed to the interpolation. On the player-only path it
    * becomes the paused flag of the override packet.
    */
   private boolean pauseOnComplete = false;
   private boolean playerOnly = false;

   @Override
   public void execute(@Nonnull TriggerContext context) {
      Store<EntityStore> store = context.getStore();
      World world = store.getExternalData().getWorld();
      if (world == null) {
         return;
      }

      WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
      if (time == null) {
         return;
      }

      // A null mode would throw NullPointerException in the enum switches below, so it falls back
      // to the same default as the field initializer.
      Mode resolvedMode = this.mode == null ? Mode.SET : this.mode;

      if (this.playerOnly) {
         this.applyPlayerOnly(context, store, time, resolvedMode);
      } else {
         this.applyServerWide(world, time, store, resolvedMode);
      }
   }

   private void applyServerWide(
      @Nonnull World world, @Nonnull WorldTimeResource time, @Nonnull Store<EntityStore> store, @Nonnull Mode resolvedMode
   ) {
      switch (resolvedMode) {
         case PAUSE:
            setPaused(world, true);
            break;
         case RESUME:
            // Cancelling first means RESUME also stops a SET interpolation that is still running,
            // not just the paused flag.
            time.cancelInterpolation();
            setPaused(world, false);
            break;
         case SET:
            // SET leaves the world's paused flag as it is; any pause after the interpolation is
            // left to the resource through pauseOnComplete.
            time.startDayTimeInterpolation(this.targetDayProgress(), this.durationSeconds, this.forward, this.pauseOnComplete, world, store);
      }
   }

   private void applyPlayerOnly(
      @Nonnull TriggerContext context, @Nonnull Store<EntityStore> store, @Nonnull WorldTimeResource time, @Nonnull Mode resolvedMode
   ) {
      Ref<EntityStore> entityRef = context.getEntityRef();
      if (entityRef == null) {
         return;
      }

      // A triggering entity without a PlayerRef component gets nothing, because the override can
      // only be sent over a player's packet handler.
      PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
      if (playerRef == null) {
         return;
      }

      switch (resolvedMode) {
         case PAUSE:
            // Sends the current game time with its paused flag set to true, so this player's view
            // of time freezes while the world keeps running.
            playerRef.getPacketHandler().write(new UpdateEditorTimeOverride(toInstantData(time.getGameTime()), true));
            break;
         case RESUME:
            // Removes the override for this player only and never touches the world config, so it
            // does not undo a server-wide PAUSE.
            playerRef.getPacketHandler().write(new ClearEditorTimeOverride());
            break;
         case SET:
            // Sends the target time directly with no interpolation, so forward and durationSeconds
            // have no effect here.
            playerRef.getPacketHandler()
               .write(
                  new UpdateEditorTimeOverride(toInstantData(time.dayProgressToInstant(this.targetDayProgress())), this.pauseOnComplete)
               );
      }
   }

   private double targetDayProgress() {
      // For example, a targetHour of half of HOURS_PER_DAY gives 0.5, a negative hour gives 0.0,
      // and an hour past the day length gives 1.0.
      return MathUtil.clamp(this.targetHour, 0.0, WorldTimeResource.HOURS_PER_DAY) / WorldTimeResource.HOURS_PER_DAY;
   }

   @Nonnull
   private static InstantData toInstantData(@Nonnull Instant instant) {
      // Carries the Instant across as epoch seconds plus nanoseconds, so no sub-second precision
      // is lost.
      return new InstantData(instant.getEpochSecond(), instant.getNano());
   }

   private static void setPaused(@Nonnull World world, boolean paused) {
      // Returns early when the flag already matches, so repeated triggers don't call markChanged
      // on an unchanged config.
      if (world.getWorldConfig().isGameTimePaused() == paused) {
         return;
      }

      world.getWorldConfig().setGameTimePaused(paused);
      world.getWorldConfig().markChanged();
   }
}
