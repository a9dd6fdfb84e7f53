/*
 * Stores an entity's position and rotation, for saving through CODEC and for live use. getPosition
 * and getRotation return the stored objects themselves, so callers such as a teleport move the
 * entity by changing them. A Rotation array whose length is not 3 decodes as a default Rotation3f.
 * The section ref, the last saved position and the storage state are runtime bookkeeping for chunk
 * storage: CODEC does not write them and clone drops them.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * An entity's position in its world and its body rotation, plus what chunk storage keeps about
 * where the entity was last written: the section it belongs to and an opaque storage state that
 * the storage provider sets and compares.
 */
public class TransformComponent implements Component<EntityStore> {
   /**
    * Rotation is stored as {@code [pitch, yaw, roll]} in radians.
    */
   public static final BuilderCodec<TransformComponent> CODEC = BuilderCodec.builder(TransformComponent.class, TransformComponent::new)
      .append(new KeyedCodec<>("Position", Vector3dUtil.CODEC), (t, p) -> t.position = p, t -> t.position)
      .add()
      .append(
         new KeyedCodec<>("Rotation", Codec.FLOAT_ARRAY),
         (t, r) -> t.rotation = r.length == 3 ? new Rotation3f(r[0], r[1], r[2]) : new Rotation3f(),
         t -> new float[]{t.rotation.pitch(), t.rotation.yaw(), t.rotation.roll()}
      )
      .add()
      .build();
   @Nonnull
   private Vector3d position;
   @Nonnull
   private Rotation3f rotation;
   @Nullable
   private Ref<ChunkStore> sectionRef;
   @Nullable
   private Vector3d lastSavedPosition;
   /**
    * Held in an AtomicReference so that reads and compare-and-set stay atomic if threads share the
    * component; its value means nothing to this class.
    */
   private final AtomicReference<Object> storageState = new AtomicReference<>();

   @Nonnull
   public static ComponentType<EntityStore, TransformComponent> getComponentType() {
      return EntityModule.get().getTransformComponentType();
   }

   public TransformComponent() {
      this(new Vector3d(), new Rotation3f());
   }

   public TransformComponent(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
      // Both objects are kept as passed, not copied: a caller that later changes its vector also
      // moves the entity.
      this.position = position;
      this.rotation = rotation;
   }

   @Nonnull
   public Vector3d getPosition() {
      return this.position;
   }

   @Nonnull
   public Rotation3f getRotation() {
      return this.rotation;
   }

   /**
    * The chunk section entity this entity is stored under, or null while it belongs to none.
    */
   @Nullable
   public Ref<ChunkStore> getSectionRef() {
      return this.sectionRef;
   }

   public void setSectionRef(@Nullable Ref<ChunkStore> sectionRef) {
      this.sectionRef = sectionRef;
   }

   /**
    * Records the current position as the one last written to storage, for an entity just loaded.
    */
   public void seedLastSavedPosition() {
      // Copies the vector, so later moves of the entity do not change the saved position.
      this.lastSavedPosition = new Vector3d(this.position);
   }

   @Nullable
   public Object getStorageState() {
      return this.storageState.get();
   }

   public void setStorageState(@Nullable Object storageState) {
      this.storageState.set(storageState);
   }

   public boolean compareAndSetStorageState(@Nullable Object expected, @Nullable Object storageState) {
      // Replaces the state only if it is still the expected object, compared by identity, and
      // returns false otherwise, which lets a writer tell that another write got there first.
      return this.storageState.compareAndSet(expected, storageState);
   }

   /**
    * The copy keeps position and rotation only; it is not stored anywhere yet.
    */
   @Nonnull
   @Override
   public TransformComponent clone() {
      return new TransformComponent(new Vector3d(this.position), new Rotation3f(this.rotation));
   }
}
