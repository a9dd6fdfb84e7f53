/*
 * Adds to the unique prefab settings inherited from ZoneAsset.UniquePrefabValue the data that ties
 * one placement to its parent zone: a required zone key, an optional Order and the ConvertedPin
 * flag. CODEC is built on the inherited codec, so one asset entry decodes both the prefab settings
 * and these three keys. The three accessors are the fields' PlacementMembership implementations.
 * Instances reach UniquePrefabContainerValue.build as the membership of each PlacementOccurrence.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.builtin.worldgen.assets.membership.MembershipReferenceValidator;
import com.hypixel.hytale.builtin.worldgen.assets.membership.PlacementMembership;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UniquePrefabZoneMembership extends ZoneAsset.UniquePrefabValue implements PlacementMembership {
   /**
    * The Zone key is marked with true and checked by a MembershipReferenceValidator given
    * "ZoneAsset" as the referenced asset type.
    */
   public static final BuilderCodec<UniquePrefabZoneMembership> CODEC = BuilderCodec.builder(
         UniquePrefabZoneMembership.class, UniquePrefabZoneMembership::new, ZoneAsset.UniquePrefabValue.CODEC
      )
      .append(
         new KeyedCodec<>("Zone", Codec.STRING, true),
         (value, key) -> value.parent = key,
         value -> value.parent
      )
      .documentation("The required exact ZoneAsset key for this placement.")
      .addValidator(new MembershipReferenceValidator("ZoneAsset"))
      .add()
      .append(
         new KeyedCodec<>("Order", Codec.INTEGER),
         (o, v) -> o.order = v,
         o -> o.order
      )
      .documentation("The nonnegative converter position within this parent. It is honored only when ConvertedPin is true.")
      .add()
      .append(
         new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
         (o, v) -> o.convertedPin = v,
         o -> o.convertedPin
      )
      .documentation("Whether Order and SeedIndex preserve converted placement identities. The default is false.")
      .add()
      .build();
   /**
    * Starts as the empty string, so parent() can return it as non-null even before decoding.
    */
   private String parent = "";
   @Nullable
   private Integer order;
   /**
    * Defaults to false when the ConvertedPin key is absent.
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
