/*
 * Registers id-keyed subtypes on one polymorphic codec and records an undo for each id in the
 * plugin's shared list, so the subtypes are removed at shutdown, newest first.
 */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.function.consumer.BooleanConsumer;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A plugin's view of one polymorphic codec: the subtypes it registers are removed again when the plugin stops.
 */
public class CodecMapRegistry<T> {
   @Nonnull
   private final List<BooleanConsumer> registrations;
   @Nonnull
   private final CodecMapCodec<T> codecMap;

   public CodecMapRegistry(@Nonnull List<BooleanConsumer> registrations, @Nonnull CodecMapCodec<T> codecMap) {
      this.registrations = registrations;
      this.codecMap = codecMap;
   }

   @Nonnull
   public CodecMapRegistry<T> register(@Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull Codec<? extends T> codec) {
      this.codecMap.register(id, type, codec);
      // Added only after the codec accepts the subtype; the undo removes by id alone and ignores
      // the shutdown flag.
      this.registrations.add(shutdown -> this.codecMap.unregister(id));
      // Returns itself so several subtypes can be registered in one chained expression.
      return this;
   }
}
