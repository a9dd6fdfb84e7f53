/*
 * A condition that decides, for a world that may be null, whether a model attachment applies;
 * implementations are chosen through a codec map keyed by "Type".
 */
package com.hypixel.hytale.server.core.asset.type.model.config.condition;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ModelAttachmentCondition {
   @Nonnull
   CodecMapCodec<ModelAttachmentCondition> CODEC = new CodecMapCodec<>("Type");

   boolean isMet(@Nullable World world);
}
