/*
 * Functional interface that validatePosition calls for each intersecting or supporting block. It
 * passes the caller's data, the block's material bits, the evaluator holding the tested box, and
 * the shared config.
 */
package com.hypixel.hytale.server.core.modules.collision;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether a block found by a collision check counts. The code holds the block's collision materials
 * ({@link CollisionModule#MATERIAL_SOLID}, {@link CollisionModule#MATERIAL_DAMAGE}); the config holds its type.
 */
@FunctionalInterface
public interface CollisionFilter<E, T> {
   boolean test(@Nullable T data, int collisionCode, @Nonnull E evaluator, @Nonnull CollisionConfig collisionConfig);
}
