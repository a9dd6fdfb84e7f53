package com.hypixel.hytale.server.core.universe.resources;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A kind of state kept once for the whole universe (not per world): its id, under which the storage provider keeps
 * it, its codec and how a fresh one is made when nothing is stored yet.
 */
public record UniverseResourceType<T>(@Nonnull String id, @Nonnull BuilderCodec<T> codec, @Nonnull Supplier<T> supplier) {
}
