/*
 * A musical position given as a 1-based bar and beat plus an extra millisecond offset. It is
 * decoded with range checks, turned into milliseconds against a tempo, and copied into the
 * protocol type. When the tempo is missing or its bpm is not positive, toMs returns only the raw
 * offset.
 */
package com.hypixel.hytale.server.core.asset.type.musiccontainer.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.metadata.ui.UIDisplayMode;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.TempoSettings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BarBeatPosition {
   @Nonnull
   public static final BuilderCodec<BarBeatPosition> CODEC = BuilderCodec.builder(BarBeatPosition.class, BarBeatPosition::new)
      .metadata(UIDisplayMode.COMPACT)
      .append(new KeyedCodec<>("Bar", Codec.INTEGER), (p, v) -> p.bar = v, p -> p.bar)
      .addValidator(Validators.min(1))
      .documentation("1-indexed bar. Bar 1 is the bar that starts on the downbeat.")
      .add()
      .append(new KeyedCodec<>("Beat", Codec.INTEGER), (p, v) -> p.beat = v, p -> p.beat)
      .addValidator(Validators.min(1))
      .documentation("1-indexed beat within the bar.")
      .add()
      .append(new KeyedCodec<>("Ms", Codec.Units.MILLISECONDS_FLOAT), (p, v) -> p.ms = v, p -> p.ms)
      .addValidator(Validators.min(0.0F))
      .documentation("Additional offset past the bar and beat, for positions off the grid.")
      .add()
      .validator((p, results) -> {
         if (!Float.isFinite(p.ms)) {
            results.fail("Ms must be finite");
         }

         // The per-field validators set only the lower bounds, so the upper bounds are enforced
         // here.
         if (p.bar > 100000 || p.beat > 100000) {
            results.fail("Bar and Beat must be within 100000");
         }

         if (p.ms > 3600000.0F) {
            results.fail("Ms must be within 3600000.0");
         }
      })
      .build();
   public int bar = 1;
   public int beat = 1;
   public float ms;

   public float toMs(@Nullable TempoSettings tempo) {
      return tempo == null ? this.ms : this.toMs(tempo.bpm, tempo.beatsPerBar, tempo.beatValue);
   }

   public float toMs(float bpm, int beatsPerBar, int beatValue) {
      // A zero or negative bpm gives no usable beat length, so only the plain offset counts.
      if (bpm <= 0.0F) {
         return this.ms;
      } else {
         float beatDuration = BarBeatDuration.msPerBeat(bpm, beatValue);
         // The position is counted in beats from bar 1, beat 1. For example, bar 3, beat 2 with 4
         // beats per bar gives (2*4+1) = 9 beats, so a 500 ms beat and ms 10 yield 4510.
         return ((this.bar - 1) * beatsPerBar + (this.beat - 1)) * beatDuration + this.ms;
      }
   }

   /**
    * An offset in ms alone does not count, because only the bar and beat need a tempo to resolve.
    */
   public boolean usesGrid() {
      return this.bar != 1 || this.beat != 1;
   }

   @Nonnull
   public com.hypixel.hytale.protocol.BarBeatPosition toProtocol() {
      // Each of the three fields is copied as is, with no conversion to milliseconds.
      com.hypixel.hytale.protocol.BarBeatPosition p = new com.hypixel.hytale.protocol.BarBeatPosition();
      p.bar = this.bar;
      p.beat = this.beat;
      p.ms = this.ms;
      return p;
   }
}
