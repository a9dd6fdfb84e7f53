/*
 * An immutable description of one trigger volume, read by the manager when it handles events and
 * by target selection on tags and distance.
 */
package com.hypixel.hytale.builtin.triggervolumes.manager;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One trigger volume of a world: its id, its centre, its tags and the effect asset it runs.
 */
public class VolumeEntry {
   @Nonnull
   private final UUID id;
   @Nonnull
   private final Vector3d position;
   @Nonnull
   private final Map<String, String> tags;
   @Nonnull
   private final String effectAssetId;

   public VolumeEntry(@Nonnull UUID id, @Nonnull Vector3dc position, @Nonnull Map<String, String> tags, @Nonnull String effectAssetId) {
      this.id = id;
      // The position and tags are copied, so later changes to the caller's vector or map do not
      // reach the volume. Map.copyOf also yields an unmodifiable map and throws on null keys or
      // values.
      this.position = new Vector3d(position);
      this.tags = Map.copyOf(tags);
      this.effectAssetId = effectAssetId;
   }

   @Nonnull
   public UUID getId() {
      return this.id;
   }

   @Nonnull
   public Vector3dc getPosition() {
      // Exposed through the read-only Vector3dc interface over the entry's own vector.
      return this.position;
   }

   @Nonnull
   public Map<String, String> getTags() {
      return this.tags;
   }

   @Nonnull
   public String getEffectAssetId() {
      return this.effectAssetId;
   }
}
