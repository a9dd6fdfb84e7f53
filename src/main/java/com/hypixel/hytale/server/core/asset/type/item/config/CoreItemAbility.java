/*
 * Defines a decodable core-slot ability config. The codec reads cooldown, cost, cost type, weapon
 * families, keywords, attributes and the cast root, then after decoding turns family names and
 * keyword ids into integer indexes kept in transient fields. canUseWith checks a held stack
 * against the weapon tag indexes, and toPacket copies the decoded and resolved values into the
 * network ability record. Description values are never decoded; they come only through
 * setDescriptionValues, so a packet built before that call carries null for them.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.AbilityCostType;
import com.hypixel.hytale.protocol.AbilityDescriptionValue;
import com.hypixel.hytale.protocol.AbilitySlot;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A core-slot item ability, cast from its bench slot (Ability2/Ability3). */
public class CoreItemAbility extends ItemAbility {

   /**
    * A key missing from the source leaves its field at the initializer value: cooldownS and cost
    * stay 0 and costType stays Mana. The late validators on AbilityKeywords and Cast check the ids
    * against other loaded assets. afterDecode runs once the fields are set, so the index arrays
    * are built from the final decoded values.
    */
   public static final BuilderCodec<CoreItemAbility> CODEC = BuilderCodec.builder(
         CoreItemAbility.class, CoreItemAbility::new
      )
      .append(
         new KeyedCodec<>("Cooldown", Codec.FLOAT),
         (ability, cooldown) -> ability.cooldownS = cooldown,
         ability -> ability.cooldownS
      )
      .documentation(
         "Cooldown in seconds between casts. The single source: the cast chain arms it with TriggerCooldown { UseAbilityCooldown: true }. A support rune modifier on the Cooldown attribute scales it (multiplier, base 1)."
      )
      .add()
      .append(
         new KeyedCodec<>("Cost", Codec.FLOAT),
         (ability, cost) -> ability.cost = cost,
         ability -> ability.cost
      )
      .documentation(
         "Resource cost per cast. The single source: the cast chain gates and spends it with StatsCondition/ChangeStat { UseAbilityCost: true }. A support rune modifier on the Cost attribute scales it (multiplier, base 1)."
      )
      .add()
      .append(
         new KeyedCodec<>("CostType", new EnumCodec<>(AbilityCostType.class)),
         (ability, costType) -> ability.costType = costType,
         ability -> ability.costType
      )
      .add()
      .append(
         new KeyedCodec<>("Weapons", Codec.STRING_ARRAY),
         (ability, weapons) -> ability.weapons = weapons,
         ability -> ability.weapons
      )
      .documentation(
         "Weapon families (Family item tags, e.g. Staff, Sword) the caster must hold to cast this ability. Empty or absent means no restriction."
      )
      .add()
      .append(
         new KeyedCodec<>("AbilityKeywords", Codec.STRING_ARRAY),
         (ability, abilityKeywords) -> ability.abilityKeywords = abilityKeywords,
         ability -> ability.abilityKeywords
      )
      .documentation(
         "The AbilityKeyword ids this ability carries, e.g. Damage, Elemental, Fire, Projectile, Aoe. Keywords are"
            + " flat, so list every keyword the ability counts as. Support runes gate on them and the tooltip"
            + " lists them in this order."
      )
      .addValidator(Validators.nonNullArrayElements())
      .addValidatorLate(() -> AbilityKeyword.VALIDATOR_CACHE.getArrayValidator().late())
      .add()
      .append(
         new KeyedCodec<>("Attributes", new MapCodec<>(Codec.FLOAT, HashMap::new)),
         (ability, attributes) -> ability.attributes = attributes,
         ability -> ability.attributes
      )
      .documentation(
         "Named values (e.g. Charges, Fork) the ability's interactions read as absolute"
            + " values and support runes modify. Scaling attributes such as Damage and"
            + " Duration are not declared: they start at 1 and multiply each bound node's"
            + " own value."
      )
      .add()
      .append(
         new KeyedCodec<>("Cast", RootInteraction.CHILD_ASSET_CODEC),
         (ability, cast) -> ability.castRootId = cast,
         ability -> ability.castRootId
      )
      .documentation(
         "The root interaction cast when the ability fires from its bench slot (Ability2/Ability3). "
            + "Abilities cast only from the bench; an ability item held in the hand exposes no interactions."
      )
      .addValidatorLate(() -> RootInteraction.VALIDATOR_CACHE.getValidator().late())
      .add()
      .afterDecode(CoreItemAbility::resolveReferences)
      .build();
   /**
    * Seconds between casts; 0 when the Cooldown key is absent.
    */
   protected float cooldownS;
   protected float cost;
   /**
    * Used when CostType is absent from the source.
    */
   protected AbilityCostType costType = AbilityCostType.Mana;
   @Nullable
   protected String[] weapons;
   /**
    * One tag index per weapons entry, in the same order. It is null when weapons is null or empty,
    * which canUseWith reads as no restriction. It is transient because it is rebuilt after each
    * decode.
    */
   @Nullable
   protected transient int[] weaponTagIndexes;
   @Nullable
   protected String[] abilityKeywords;
   /**
    * Built from abilityKeywords after decode, not read from the source.
    */
   @Nullable
   protected transient int[] abilityKeywordIndexes;
   @Nullable
   protected Map<String, Float> attributes;
   @Nullable
   protected String castRootId;
   /**
    * Not touched by the codec; stays null until setDescriptionValues is called.
    */
   @Nullable
   protected transient Map<String, AbilityDescriptionValue> descriptionValues;

   /**
    * Runs as the codec's afterDecode step and rebuilds both transient index arrays from the
    * freshly decoded string arrays.
    */
   private void resolveReferences() {
      this.resolveWeaponTags();
      this.abilityKeywordIndexes = resolveAbilityKeywordIndexes(this.abilityKeywords);
   }

   private void resolveWeaponTags() {
      // A null or empty array clears any earlier indexes rather than leaving stale ones.
      if (this.weapons != null && this.weapons.length != 0) {
         this.weaponTagIndexes = new int[this.weapons.length];

         for (int i = 0; i < this.weapons.length; i++) {
            // Each name is trimmed and prefixed, so " Staff " becomes the tag "Family=Staff".
            this.weaponTagIndexes[i] = AssetRegistry.getOrCreateTagIndex("Family=" + this.weapons[i].trim());
         }
      } else {
         this.weaponTagIndexes = null;
      }
   }

   /**
    * The result is false for a null stack, a held item with no weapon config, or a restricted
    * ability on an item with no asset data. It is true when there is no restriction, or when any
    * listed family index is in the held item's expanded tag set.
    */
   public boolean canUseWith(@Nullable ItemStack heldItemStack) {
      if (heldItemStack == null) {
         return false;
      } else {
         Item heldItem = heldItemStack.getItem();
         // This runs before the restriction check, so even an unrestricted ability needs a weapon
         // in hand.
         if (heldItem.getWeapon() == null) {
            return false;
         } else if (this.weaponTagIndexes != null && this.weaponTagIndexes.length != 0) {
            AssetExtraInfo.Data data = heldItem.getData();
            if (data == null) {
               return false;
            } else {
               IntSet heldTagIndexes = data.getExpandedTagIndexes();

               // The first match returns true. With weapons [Staff, Sword], a held sword passes on
               // the second index.
               for (int tagIndex : this.weaponTagIndexes) {
                  if (heldTagIndexes.contains(tagIndex)) {
                     return true;
                  }
               }

               return false;
            }
         } else {
            return true;
         }
      }
   }

   @Override
   @Nonnull
   public AbilitySlot getSlot() {
      // The same constant is written into the packet by toPacket.
      return AbilitySlot.Core;
   }

   public float getCooldownS() {
      return this.cooldownS;
   }

   public float getCost() {
      return this.cost;
   }

   public AbilityCostType getCostType() {
      return this.costType;
   }

   /**
    * Returns the field itself, not a copy, so changes made by callers alter this ability.
    */
   @Nullable
   public String[] getAbilityKeywords() {
      return this.abilityKeywords;
   }

   @Nullable
   public int[] getAbilityKeywordIndexes() {
      return this.abilityKeywordIndexes;
   }

   @Nullable
   public Map<String, Float> getAttributes() {
      return this.attributes;
   }

   @Nullable
   public String getCastRootId() {
      return this.castRootId;
   }

   @Nullable
   public Map<String, AbilityDescriptionValue> getDescriptionValues() {
      return this.descriptionValues;
   }

   /**
    * Stored as given; a later toPacket sends this map, and passing null clears it.
    */
   public void setDescriptionValues(@Nullable Map<String, AbilityDescriptionValue> descriptionValues) {
      this.descriptionValues = descriptionValues;
   }

   /**
    * The literal null arguments leave those packet fields empty for this slot. weapons is sent
    * both as names and as resolved indexes. castRootId, null or not, goes through
    * getRootInteractionIdOrUnknown to get the id placed in the packet.
    */
   @Override
   public com.hypixel.hytale.protocol.ItemAbility toPacket() {
      return new com.hypixel.hytale.protocol.ItemAbility(
         AbilitySlot.Core,
         this.cooldownS,
         this.cost,
         this.costType,
         this.weapons,
         this.weaponTagIndexes,
         this.abilityKeywordIndexes,
         null,
         null,
         null,
         null,
         this.attributes,
         this.descriptionValues,
         null,
         RootInteraction.getRootInteractionIdOrUnknown(this.castRootId)
      );
   }

   @Override
   @Nonnull
   public String toString() {
      // Shows only the decoded settings. Attributes, the resolved index arrays and the description
      // values are left out.
      return "CoreItemAbility{cooldownS="
         + this.cooldownS
         + ", cost="
         + this.cost
         + ", costType="
         + this.costType
         + ", weapons="
         + Arrays.toString((Object[])this.weapons)
         + ", abilityKeywords="
         + Arrays.toString((Object[])this.abilityKeywords)
         + ", castRootId="
         + this.castRootId
         + "}";
   }
}
