/*
 * Describes a support-slot item ability as loaded from asset configuration. It holds keyword rules
 * that decide which core abilities it can attach to, plus attribute modifiers, on-hit effect ids,
 * a tooltip parameter prefix and an element conversion. Decoding through CODEC fills the string
 * fields and then runs resolveReferences, which turns the three keyword id arrays into the
 * transient index arrays that supports and toPacket read. Description values are not decoded and
 * stay null until setDescriptionValues is called. toPacket maps this data onto the shared protocol
 * ItemAbility and fills the slots a support ability does not use with zeros, None and nulls.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.AbilityCostType;
import com.hypixel.hytale.protocol.AbilityDescriptionValue;
import com.hypixel.hytale.protocol.AbilitySlot;
import com.hypixel.hytale.protocol.Modifier;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SupportItemAbility extends ItemAbility {
    /**
     * Decodes each key into its field through the paired setter and getter lambdas. The three
     * keyword arrays and OnHitEffects reject null elements at decode time. Their late validators
     * check the ids against the AbilityKeyword and EntityEffect asset caches, and ConvertElement
     * is checked against DamageCause the same way. AttributeModifiers and TooltipParamPrefix carry
     * no validator. afterDecode runs resolveReferences as the last step, so a decoded instance
     * already has its keyword indexes.
     */
    public static final BuilderCodec<SupportItemAbility> CODEC =
        (
            (
                    (
                            (
                                    (
                                            (
                                                    (
                                                            BuilderCodec.builder(SupportItemAbility.class, SupportItemAbility::new)
                                                                            .append(
                                                                                    new KeyedCodec<>("RequiresAnyAbilityKeyword", Codec.STRING_ARRAY),
                                                                                    (ability, requiresAnyAbilityKeyword) -> ability.requiresAnyAbilityKeyword = requiresAnyAbilityKeyword,
                                                                                    ability -> ability.requiresAnyAbilityKeyword
                                                                            )
                                                                            .documentation(
                                                                                    "The core ability must carry at least one of these AbilityKeyword ids. Empty or absent means no constraint."
                                                                            )
                                                                            .addValidator(Validators.<String>nonNullArrayElements())
                                                                            .addValidatorLate(() -> AbilityKeyword.VALIDATOR_CACHE.getArrayValidator().late())
                                                                            .add()
                                                            )
                                                            .append(
                                                                    new KeyedCodec<>("RequiresAllAbilityKeywords", Codec.STRING_ARRAY),
                                                                    (ability, requiresAllAbilityKeywords) -> ability.requiresAllAbilityKeywords = requiresAllAbilityKeywords,
                                                                    ability -> ability.requiresAllAbilityKeywords
                                                            )
                                                            .documentation(
                                                                    "The core ability must carry every one of these AbilityKeyword ids."
                                                            )
                                                            .addValidator(Validators.<String>nonNullArrayElements())
                                                            .addValidatorLate(() -> AbilityKeyword.VALIDATOR_CACHE.getArrayValidator().late())
                                                            .add()
                                            )
                                            .append(
                                                    new KeyedCodec<>("ExcludesAnyAbilityKeyword", Codec.STRING_ARRAY),
                                                    (ability, excludesAnyAbilityKeyword) -> ability.excludesAnyAbilityKeyword = excludesAnyAbilityKeyword,
                                                    ability -> ability.excludesAnyAbilityKeyword
                                            )
                                            .documentation(
                                                    "The core ability must carry none of these AbilityKeyword ids."
                                            )
                                            .addValidator(Validators.<String>nonNullArrayElements())
                                            .addValidatorLate(() -> AbilityKeyword.VALIDATOR_CACHE.getArrayValidator().late())
                                            .add()
                            )
                            .append(
                                    new KeyedCodec<>("AttributeModifiers", new MapCodec<>(new ArrayCodec<StaticModifier>(StaticModifier.CODEC, StaticModifier[]::new), HashMap::new)),
                                    (ability, modifiers) -> ability.attributeModifiers = modifiers,
                                    ability -> ability.attributeModifiers
                            )
                            .documentation(
                                    "Modifiers applied to the supported ability's attributes by name, left to right across the line."
                            )
                            .add()
            )
            .append(
                    new KeyedCodec<>("OnHitEffects", Codec.STRING_ARRAY),
                    (ability, onHitEffects) -> ability.onHitEffects = onHitEffects,
                    ability -> ability.onHitEffects
            )
            .documentation(
                    "EntityEffect ids applied to every entity damaged by the supported ability's impact."
            )
            .addValidator(Validators.<String>nonNullArrayElements())
            .addValidatorLate(() -> EntityEffect.VALIDATOR_CACHE.getArrayValidator().late())
            .add()
    )
    .append(
        new KeyedCodec<>("TooltipParamPrefix", Codec.STRING),
        (ability, tooltipParamPrefix) -> ability.tooltipParamPrefix = tooltipParamPrefix,
        ability -> ability.tooltipParamPrefix
    )
    .documentation("The exported values are read from the first entry of OnHitEffects. Prefix of the tooltip parameters this node exports to the rune description. The node decides which values: a damage node exports damage, an effect node exports its effect's duration, damage, interval and modifiers. With TooltipParamPrefix \"enrage\" an applied effect's duration is {enrage.duration}. Absent exports nothing.")
    .add()
    )
    .append(
        new KeyedCodec<>("ConvertElement", Codec.STRING),
        (ability, convertElement) -> ability.convertElement = convertElement,
        ability -> ability.convertElement
    )
    .documentation(
            "The elemental DamageCause the supported ability's elemental damage converts to (e.g. Wind). Damage numbers and ability visuals recolor to match. The rightmost conversion in the line wins."
    )
    .addValidatorLate(() -> DamageCause.VALIDATOR_CACHE.getValidator().late())
    .add()
    )
    .afterDecode(SupportItemAbility::resolveReferences)
    .build();
    @Nullable
    protected String[] requiresAnyAbilityKeyword;
    /**
     * Transient and never written by CODEC; like the other two index arrays, it is set only by
     * resolveReferences from its string array. supports skips a rule whose index array is null,
     * and toPacket sends these arrays rather than the string ids.
     */
    @Nullable
    protected transient int[] requiresAnyAbilityKeywordIndexes;
    @Nullable
    protected String[] requiresAllAbilityKeywords;
    @Nullable
    protected transient int[] requiresAllAbilityKeywordIndexes;
    @Nullable
    protected String[] excludesAnyAbilityKeyword;
    @Nullable
    protected transient int[] excludesAnyAbilityKeywordIndexes;
    /**
     * Keyed by attribute name, with each array kept in its configured order; toModifierPackets
     * converts it element by element into protocol modifiers for toPacket.
     */
    @Nullable
    protected Map<String, StaticModifier[]> attributeModifiers;
    @Nullable
    protected String[] onHitEffects;
    @Nullable
    protected String tooltipParamPrefix;
    /**
     * Has no codec key, so it is null after decoding and only changes through
     * setDescriptionValues; toPacket passes on whatever is stored, null included.
     */
    @Nullable
    protected transient Map<String, AbilityDescriptionValue> descriptionValues;
    @Nullable
    protected String convertElement;

    /**
     * Reassigns all three index arrays on every call, so it must run after the string arrays are
     * set. An instance built without the codec keeps null indexes, and supports then accepts any
     * core ability.
     */
    private void resolveReferences() {
        this.requiresAnyAbilityKeywordIndexes = resolveAbilityKeywordIndexes(this.requiresAnyAbilityKeyword);
        this.requiresAllAbilityKeywordIndexes = resolveAbilityKeywordIndexes(this.requiresAllAbilityKeywords);
        this.excludesAnyAbilityKeywordIndexes = resolveAbilityKeywordIndexes(this.excludesAnyAbilityKeyword);
    }

    /**
     * Checks the core ability's keyword indexes against required-any, then required-all, then
     * excluded, and returns false at the first rule that fails. A null index array switches its
     * rule off, so with all three null every core ability is supported. It compares indexes, not
     * string ids, so it depends on resolveReferences having run.
     */
    public boolean supports(@Nonnull CoreItemAbility coreAbility) {
        int[] coreKeywords = coreAbility.getAbilityKeywordIndexes();
        if (this.requiresAnyAbilityKeywordIndexes != null && !containsAny(coreKeywords, this.requiresAnyAbilityKeywordIndexes)) {
            return false;
        } else if (this.requiresAllAbilityKeywordIndexes != null && !containsAll(coreKeywords, this.requiresAllAbilityKeywordIndexes)) {
            return false;
        } else {
            return this.excludesAnyAbilityKeywordIndexes == null || !containsAny(coreKeywords, this.excludesAnyAbilityKeywordIndexes);
        }
    }

    @Nonnull
    @Override
    public AbilitySlot getSlot() {
        // Fixed slot, the same value toPacket writes.
        return AbilitySlot.Support;
    }

    /**
     * The getters return the stored arrays and map themselves, so a caller that modifies them
     * changes this instance. The index arrays are not updated from such changes.
     */
    @Nullable
    public String[] getRequiresAnyAbilityKeyword() {
        return this.requiresAnyAbilityKeyword;
    }

    @Nullable
    public String[] getRequiresAllAbilityKeywords() {
        return this.requiresAllAbilityKeywords;
    }

    @Nullable
    public String[] getExcludesAnyAbilityKeyword() {
        return this.excludesAnyAbilityKeyword;
    }

    @Nullable
    public Map<String, StaticModifier[]> getAttributeModifiers() {
        return this.attributeModifiers;
    }

    @Nullable
    public String[] getOnHitEffects() {
        return this.onHitEffects;
    }

    @Nullable
    public String getConvertElement() {
        return this.convertElement;
    }

    @Nullable
    public String getTooltipParamPrefix() {
        return this.tooltipParamPrefix;
    }

    @Nullable
    public Map<String, AbilityDescriptionValue> getDescriptionValues() {
        return this.descriptionValues;
    }

    /**
     * The only writer of descriptionValues; the map is held by reference and read by
     * getDescriptionValues and toPacket.
     */
    public void setDescriptionValues(@Nullable Map<String, AbilityDescriptionValue> descriptionValues) {
        this.descriptionValues = descriptionValues;
    }

    /**
     * Returns null for both a null and an empty map, so the packet cannot tell those apart.
     * Otherwise it builds a new map with the same keys and converts each StaticModifier with
     * toPacket at the same position. For example, {"Damage": [a, b]} becomes {"Damage":
     * [a.toPacket(), b.toPacket()]}, and the source map is left as it was.
     */
    @Nullable
    private static Map<String, Modifier[]> toModifierPackets(@Nullable Map<String, StaticModifier[]> modifiers) {
        if (modifiers != null && !modifiers.isEmpty()) {
            HashMap<String, Modifier[]> packets = new HashMap<>();

            for (Map.Entry<String, StaticModifier[]> entry : modifiers.entrySet()) {
                Modifier[] packetModifiers = new Modifier[entry.getValue().length];

                for (int i = 0; i < packetModifiers.length; i++) {
                    packetModifiers[i] = entry.getValue()[i].toPacket();
                }

                packets.put(entry.getKey(), packetModifiers);
            }

            return packets;
        } else {
            return null;
        }
    }

    /**
     * Builds the protocol ability from resolved data. It sends the Support slot, zero for both
     * float slots, AbilityCostType.None and nulls where a support ability has nothing to send. It
     * also sends the three keyword index arrays, the on-hit effect ids as strings, the stored
     * description values and the converted modifiers. convertElement and tooltipParamPrefix are
     * not included.
     */
    @Override
    public com.hypixel.hytale.protocol.ItemAbility toPacket() {
        return new com.hypixel.hytale.protocol.ItemAbility(
            AbilitySlot.Support,
            0.0F,
            0.0F,
            AbilityCostType.None,
            null,
            null,
            null,
            this.requiresAnyAbilityKeywordIndexes,
            this.requiresAllAbilityKeywordIndexes,
            this.excludesAnyAbilityKeywordIndexes,
            this.onHitEffects,
            null,
            this.descriptionValues,
            toModifierPackets(this.attributeModifiers),
            RootInteraction.getRootInteractionIdOrUnknown(null)
        );
    }

    /**
     * Lists only the keyword arrays and convertElement; Arrays.toString prints null for an absent
     * array.
     */
    @Nonnull
    @Override
    public String toString() {
        return "SupportItemAbility{requiresAnyAbilityKeyword=" + Arrays.toString(this.requiresAnyAbilityKeyword) + ", requiresAllAbilityKeywords=" + Arrays.toString(this.requiresAllAbilityKeywords) + ", excludesAnyAbilityKeyword=" + Arrays.toString(this.excludesAnyAbilityKeyword) + ", convertElement=" + this.convertElement + "}";
    }
}
