/*
 * Checks that a ComponentRegistry serializes only the components registered with a codec. Health
 * is registered twice, once with a key and a codec and once with only a constructor, so one entity
 * can carry a persistent and a transient copy of the same class. The entity is added to a Store,
 * copied with only its serializable components, written to BSON and read back into a Holder. The
 * last steps show that a non-serialized marker component makes the whole entity non-serializable.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComponentRegistryTest {
   private final ComponentRegistry<ComponentRegistryTest> registry = new ComponentRegistry<>();
   /**
    * The key "Health" becomes the document field name, and Health.CODEC writes the Value field
    * beneath it.
    */
   private final ComponentType<ComponentRegistryTest, Health> healthType = this.registry.registerComponent(Health.class, "Health", Health.CODEC);
   /**
    * Has no codec, so the 3.0 stored under this type never reaches the document.
    */
   private final ComponentType<ComponentRegistryTest, Health> transientType = this.registry.registerComponent(Health.class, Health::new);

   @Test
   void holderSurvivesBsonRoundTripWithOnlySerializableComponents() {
      Store<ComponentRegistryTest> store = new Store<>(this.registry, this);
      Holder<ComponentRegistryTest> holder = this.registry.newHolder();
      holder.addComponent(this.healthType, new Health(12.5F));
      holder.addComponent(this.transientType, new Health(3.0F));
      Ref<ComponentRegistryTest> ref = store.addEntity(holder, AddReason.SPAWN);

      BsonDocument document = this.registry.serialize(store.copySerializableEntity(ref));
      assertEquals(BsonDocument.parse("{Health: {Value: 12.5}}"), document);
      Holder<ComponentRegistryTest> loaded = this.registry.deserialize(document);
      assertEquals(12.5F, loaded.getComponent(this.healthType).value);
      assertNull(loaded.getComponent(this.transientType));
      // ensureAndGetComponent creates the missing component, whose value starts at 0.
      assertEquals(0.0F, this.registry.newHolder().ensureAndGetComponent(this.healthType).value);

      assertTrue(store.getArchetype(ref).hasSerializableComponents(this.registry.getData()));
      // Adding the registry's non-serialized component type makes the entity non-serializable, so
      // its serializable copy comes out as the empty archetype.
      store.ensureComponent(ref, this.registry.getNonSerializedComponentType());
      assertFalse(store.getArchetype(ref).hasSerializableComponents(this.registry.getData()));
      assertEquals(Archetype.empty(), store.copySerializableEntity(ref).getArchetype());
   }

   static final class Health implements Component<ComponentRegistryTest> {
      static final BuilderCodec<Health> CODEC = BuilderCodec.builder(Health.class, Health::new)
         .append(new KeyedCodec<>("Value", Codec.FLOAT), (health, value) -> health.value = value, health -> health.value)
         .add()
         .build();
      float value;

      Health() {
      }

      Health(float value) {
         this.value = value;
      }

      @Nonnull
      @Override
      public Component<ComponentRegistryTest> clone() {
         // Copies the value, so a copied entity gets its own component instead of sharing the
         // original's.
         return new Health(this.value);
      }
   }
}
