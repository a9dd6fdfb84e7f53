/*
 * Saves which prefab a preview entity shows and how many layers of it, through CODEC, and offers
 * helpers to spawn, update and remove such entities in a store. The component is never changed in
 * place: updateLayers puts a new instance with the same prefab key, and clone copies both fields.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * A saved preview entity showing a prefab in the world, built up to a number of layers.
 */
public class PersistentPrefabPreview implements Component<EntityStore> {
   /**
    * Reads and writes the keys Prefab and Layers; a key missing from the data leaves that field at
    * its default, so Layers then stays Integer.MAX_VALUE.
    */
   public static final BuilderCodec<PersistentPrefabPreview> CODEC = BuilderCodec.builder(PersistentPrefabPreview.class, PersistentPrefabPreview::new)
      .append(new KeyedCodec<>("Prefab", Codec.STRING), (c, key) -> c.prefabKey = key, c -> c.prefabKey)
      .add()
      .append(new KeyedCodec<>("Layers", Codec.INTEGER), (c, layers) -> c.layers = layers, c -> c.layers)
      .add()
      .build();
   @Nonnull
   private String prefabKey = "";
   private int layers = Integer.MAX_VALUE;

   @Nonnull
   public static ComponentType<EntityStore, PersistentPrefabPreview> getComponentType() {
      return EntityModule.get().getPersistentPrefabPreviewComponentType();
   }

   public PersistentPrefabPreview() {
   }

   public PersistentPrefabPreview(@Nonnull String prefabKey, int layers) {
      this.prefabKey = prefabKey;
      this.layers = layers;
   }

   @Nonnull
   public static Ref<EntityStore> spawn(
      @Nonnull Store<EntityStore> store, @Nonnull Vector3d position, @Nonnull Rotation3f rotation, @Nonnull String prefabKey, int layers
   ) {
      // The entity gets a transform at the given position and rotation, a UUID component if the
      // holder lacks one, and this preview, and it is added with reason SPAWN. The transform keeps
      // the position and rotation objects as passed, without copying them.
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
      holder.ensureComponent(UUIDComponent.getComponentType());
      holder.addComponent(getComponentType(), new PersistentPrefabPreview(prefabKey, layers));
      return store.addEntity(holder, AddReason.SPAWN);
   }

   /**
    * Replaces the component, so systems watching it see the new layer count.
    */
   public static void updateLayers(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, int layers) {
      PersistentPrefabPreview preview = store.getComponent(ref, getComponentType());
      // An entity without the preview is left alone, so this never adds the component.
      if (preview != null) {
         store.putComponent(ref, getComponentType(), new PersistentPrefabPreview(preview.prefabKey, layers));
      }
   }

   public static void remove(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
      // A ref that is no longer valid, for example one already removed, is skipped, so calling
      // this twice is harmless.
      if (ref.isValid()) {
         store.removeEntity(ref, RemoveReason.REMOVE);
      }
   }

   @Nonnull
   @Override
   public PersistentPrefabPreview clone() {
      return new PersistentPrefabPreview(this.prefabKey, this.layers);
   }
}
