/*
 * Decodes which biome a prefab placement belongs to: a required biome key, an optional order and a
 * pin flag. CODEC extends the parent PrefabValue codec, so its keys and these three decode into
 * the same instance, and the getters hand the values to PlacementMembership callers.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.membership.MembershipReferenceValidator;
import com.hypixel.hytale.builtin.worldgen.assets.membership.PlacementMembership;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PrefabBiomeMembership extends WorldGenBiomeAsset.PrefabValue implements PlacementMembership {
   /**
    * The Biome key is required and its string is checked by a MembershipReferenceValidator built
    * with the asset type name "WorldGenBiomeAsset"; Order and ConvertedPin are optional.
    */
   public static final BuilderCodec<PrefabBiomeMembership> CODEC = BuilderCodec.builder(PrefabBiomeMembership.class, PrefabBiomeMembership::new, WorldGenBiomeAsset.PrefabValue.CODEC)
      .append(
         new KeyedCodec<>("Biome", Codec.STRING, true),
         (value, key) -> value.parent = key,
         value -> value.parent
      )
      .documentation("The required exact WorldGenBiomeAsset key for this placement.")
      .addValidator(new MembershipReferenceValidator("WorldGenBiomeAsset"))
      .add()
      .append(
         new KeyedCodec<>("Order", Codec.INTEGER),
         (value, order) -> value.order = order,
         value -> value.order
      )
      .documentation("The nonnegative converter position within this parent. It is honored only when ConvertedPin is true.")
      .add()
      .append(
         new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
         (value, pin) -> value.convertedPin = pin,
         value -> value.convertedPin
      )
      .documentation("Whether Order and SeedIndex preserve converted placement identities. The default is false.")
      .add()
      .build();
   /**
    * Starts as an empty string so parent() has a non-null value before decoding; a decoded
    * instance holds the Biome text.
    */
   private String parent = "";
   /**
    * Stays null when Order is absent, so order() callers must handle null; this class does not
    * check sign or link it to convertedPin.
    */
   @Nullable
   private Integer order;
   /**
    * Stays false when ConvertedPin is absent.
    */
   private boolean convertedPin;

   @Nonnull
   @Override
   public String parent() {
      return this.parent;
   }

   @Nullable
   @Override
   public Integer order() {
      return this.order;
   }

   @Override
   public boolean convertedPin() {
      return this.convertedPin;
   }
}
