/*
 * WorldMembershipValue holds one zone's membership in one world: the world key, an optional order,
 * a pin flag, the zone's ordinary color claims and its unique placement rules for that world.
 * CODEC decodes the nested arrays by delegating each element to ColorClaimValue.CODEC and
 * UniqueZoneValue.CODEC. As a result, every UniqueZones entry goes through the same key mapping
 * and defaults as a standalone UniqueZoneValue. Omitted Colors or UniqueZones keys leave empty
 * arrays rather than null, and an omitted Order leaves null. The world validator marks the World
 * field in the schema as a reference to a WorldGenWorldAsset of at least one character.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One decoded world-membership for one zone asset.
 */
public final class WorldMembershipValue {

   private static final Validator<String> WORLD_REFERENCE_VALIDATOR = new WorldReferenceValidator();
   /**
    * Element decoding is delegated to ColorClaimValue.CODEC, so the rules for a single claim live
    * there and not here.
    */
   private static final Codec<ColorClaimValue[]> COLOR_ARRAY_CODEC = new ArrayCodec<>(ColorClaimValue.CODEC, ColorClaimValue[]::new);
   /**
    * Reuses UniqueZoneValue.CODEC per element, so defaults such as radius 1 apply to every entry
    * of this array.
    */
   private static final Codec<UniqueZoneValue[]> UNIQUE_ZONE_ARRAY_CODEC = new ArrayCodec<>(UniqueZoneValue.CODEC, UniqueZoneValue[]::new);

   /**
    * Instances come from the no-argument constructor, so field initializers supply the values for
    * any omitted key.
    */
   public static final BuilderCodec<WorldMembershipValue> CODEC = BuilderCodec.builder(WorldMembershipValue.class, WorldMembershipValue::new)
      .documentation("Declares one world membership for this zone.")
      .append(
         new KeyedCodec<>("World", Codec.STRING, true),
         (value, world) -> value.world = world,
         value -> value.world
      )
      .documentation("The required nonempty exact WorldGenWorldAsset key for this membership.")
      .addValidator(WORLD_REFERENCE_VALIDATOR)
      .add()
      .<Integer>append(
         new KeyedCodec<>("Order", Codec.INTEGER),
         (value, order) -> value.order = order,
         value -> value.order
      )
      .documentation(
         "The nonnegative converter position for candidate and zone build order. ConvertedPin must be true. Unmarked values log a WARNING, are ignored, and use native order."
      )
      .add()
      .append(
         new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
         (value, convertedPin) -> value.convertedPin = convertedPin,
         value -> value.convertedPin
      )
      .documentation("Whether the adjacent Order enters the converted partition. The converter writes this marker. The default is false.")
      .add()
      .append(
         new KeyedCodec<>("Colors", COLOR_ARRAY_CODEC),
         (value, colors) -> value.colors = colors,
         value -> value.colors
      )
      .documentation("The ordinary mask color claims owned by this zone in this world. An empty array is valid.")
      .add()
      .append(
         new KeyedCodec<>("UniqueZones", UNIQUE_ZONE_ARRAY_CODEC),
         (value, uniqueZones) -> value.uniqueZones = uniqueZones,
         value -> value.uniqueZones
      )
      .documentation("The non-climate unique placement rules owned by this zone in this world. An empty array is valid.")
      .add()
      .build();

   /** Exact declaring-world reference. */
   @Nullable
   private String world;
   /** Candidate and zone build position within the declaring world. */
   @Nullable
   private Integer order;
   /** Explicit converter marker for whether {@link #order} enters the converted partition. */
   private boolean convertedPin;
   /** Ordinary color rules. An omitted value is the explicit empty-array encoding. */
   private ColorClaimValue[] colors = new ColorClaimValue[0];
   /** Non-climate unique rules. An omitted value is the explicit empty-array encoding. */
   private UniqueZoneValue[] uniqueZones = new UniqueZoneValue[0];

   @Nullable
   public String getWorld() {
      return this.world;
   }

   /**
    * Null means Order was absent; pair it with isConvertedPin, since nothing here ties the two
    * together.
    */
   @Nullable
   public Integer getOrder() {
      return this.order;
   }

   public boolean isConvertedPin() {
      return this.convertedPin;
   }

   /**
    * Never null when decoded through CODEC without a Colors key. It returns the internal array
    * itself, not a copy.
    */
   @Nonnull
   public ColorClaimValue[] getColors() {
      return this.colors;
   }

   /**
    * Also the internal array itself. Mutating its entries changes this membership.
    */
   @Nonnull
   public UniqueZoneValue[] getUniqueZones() {
      return this.uniqueZones;
   }

   private static final class WorldReferenceValidator implements Validator<String> {

      @Override
      public void accept(String value, @Nonnull ValidationResults results) {
      }

      @Override
      public void updateSchema(SchemaContext context, @Nonnull Schema target) {
         // Tags the schema so that tooling treats the string as a key of the WorldGenWorldAsset
         // type.
         target.setHytaleAssetRef("WorldGenWorldAsset");
         ((StringSchema)target).setMinLength(1);
      }
   }
}
