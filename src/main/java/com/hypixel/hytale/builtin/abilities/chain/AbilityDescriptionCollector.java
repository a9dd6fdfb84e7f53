package com.hypixel.hytale.builtin.abilities.chain;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.AbilityDescriptionScaling;
import com.hypixel.hytale.protocol.AbilityDescriptionValue;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.SupportItemAbility;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionExporter;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionSink;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Derives an ability rune's client tooltip values.
 * <p>
 * Core runes contribute their declared cost, cooldown and attributes plus whatever their cast chain exports. Support runes export the values of the first entity effect they apply on hit.
 */
public final class AbilityDescriptionCollector extends AbilityChainCollector implements DescriptionSink {

   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   private final String itemId;
   /**
    * Insertion order is kept: declared cost, cooldown and attributes first, then values exported
    * by the cast chain.
    */
   private final Map<String, AbilityDescriptionValue> values = new LinkedHashMap<>();

   private AbilityDescriptionCollector(@Nonnull String itemId) {
      this.itemId = itemId;
   }

   /**
    * Computes the description tooltip values of a core ability rune. A rune contributes its declared surface (cost, cooldown, attributes) plus whatever its cast chain exports through {@link DescriptionExporter}.
    */
   @Nullable
   public static Map<String, AbilityDescriptionValue> compute(@Nonnull String itemId, @Nonnull CoreItemAbility ability) {
      AbilityDescriptionCollector collector = new AbilityDescriptionCollector(itemId);
      if (ability.getCost() > 0.0F) {
         collector.declared("Cost", ability.getCost());
      }

      if (ability.getCooldownS() > 0.0F) {
         collector.declared("Cooldown", ability.getCooldownS());
      }

      Map<String, Float> declared = ability.getAttributes();
      if (declared != null) {
         for (Map.Entry<String, Float> entry : declared.entrySet()) {
            collector.declared(entry.getKey(), entry.getValue());
         }
      }

      // A failing walk keeps whatever was already gathered, so the result may be partial rather
      // than absent.
      try {
         collector.walkRoot(ability.getCastRootId());
      } catch (Throwable t) {
         LOGGER.at(Level.WARNING).withCause(t).log("Ability rune '%s': its cast chain could not be walked, description values are incomplete", itemId);
      }

      // Returns null rather than an empty map when nothing was recorded.
      return collector.values.isEmpty() ? null : collector.values;
   }

   /**
    * Computes the description tooltip values of a support ability rune from the first entity effect it applies on hit, under its tooltip parameter prefix.
    */
   @Nullable
   public static Map<String, AbilityDescriptionValue> compute(@Nonnull String itemId, @Nonnull SupportItemAbility ability) {
      String tooltipParamPrefix = ability.getTooltipParamPrefix();
      String[] onHitEffects = ability.getOnHitEffects();
      // Without a prefix or any on-hit effect there is nothing to describe; only the first on-hit
      // effect is used.
      if (tooltipParamPrefix == null || onHitEffects == null || onHitEffects.length == 0) {
         return null;
      }

      EntityEffect effect = EntityEffect.getAssetMap().getAsset(onHitEffects[0]);
      if (effect == null) {
         return null;
      }

      AbilityDescriptionCollector collector = new AbilityDescriptionCollector(itemId);
      // Exports the effect's own duration, through a sink that puts the tooltip prefix on each
      // value name.
      effect.exportValues(collector.prefixed(tooltipParamPrefix), effect.getDuration(), null, null);
      return collector.values.isEmpty() ? null : collector.values;
   }

   @Override
   protected void visit(@Nonnull Interaction interaction) {
      if (interaction instanceof DescriptionExporter exporter) {
         exporter.export(this);
      }
   }

   @Override
   public void value(@Nonnull String name, float value, @Nullable String attribute, @Nonnull AbilityDescriptionScaling scaling) {
      // First value for a name wins. Declared values are fed before the chain is walked, so a
      // chain export can never replace them.
      AbilityDescriptionValue existing = this.values.putIfAbsent(name, new AbilityDescriptionValue(attribute, value, scaling));
      // Exact float comparison: 2.0 followed by 2.0 is silent, while 2.0 followed by 2.5 keeps 2.0
      // and logs a warning.
      if (existing != null && existing.value != value) {
         LOGGER.at(Level.WARNING).log(
            "Ability rune '%s' feeds description value '%s' with %s and again with %s, its description shows the first", this.itemId, name, existing.value, value
         );
      }
   }

   private void declared(@Nonnull String attribute, float value) {
      // Keyed by the attribute's placeholder name, with the raw attribute name kept on the value
      // and Replace scaling.
      this.value(DescriptionSink.placeholderName(attribute), value, attribute, AbilityDescriptionScaling.Replace);
   }
}
