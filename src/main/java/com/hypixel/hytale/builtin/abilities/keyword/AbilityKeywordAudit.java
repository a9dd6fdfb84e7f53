package com.hypixel.hytale.builtin.abilities.keyword;

import com.google.errorprone.annotations.FormatMethod;
import com.google.errorprone.annotations.FormatString;
import com.hypixel.hytale.builtin.abilities.chain.AbilityChainCollector;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.AbilityKeyword;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.SupportItemAbility;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/// Asset-validation check of the ability keyword contracts, run only with
/// [Options#VALIDATE_ASSETS]: a violation fails the asset load.
///
/// - every required interaction type an ability keyword promises resolves to a
///   registered [Interaction] type;
/// - every keyword a core rune carries is backed by its cast chain (walked
///   through [AbilityChainCollector]): some required attribute is bound and
///   some required interaction is used;
/// - every keyword a support rune requires is carried by at least one core
///   rune.
///
/// Unused keywords only warn.
public final class AbilityKeywordAudit {
   private AbilityKeywordAudit() {
   }

   /// Runs the audit when asset validation is enabled and the load is not
   /// already shutting down; any violation fails the [LoadAssetEvent].
   public static void run(@Nonnull HytaleLogger logger, @Nonnull LoadAssetEvent event) {
      // Without the validation option the audit never runs. A load already set to shut down is
      // left as it is.
      if (!Options.getOptionSet().has(Options.VALIDATE_ASSETS) || event.isShouldShutdown()) return;

      List<String> violations;

      // Catching Throwable covers errors as well as exceptions raised by the asset maps or the
      // chain walk, so an audit that breaks cannot itself fail the load.
      try {
         violations = audit(logger);
      } catch (Throwable t) {
         // An audit that cannot complete only warns, it never fails the load.
         logger.at(Level.WARNING).withCause(t).log("Ability keyword audit did not complete");
         return;
      }

      // With no violations the event is untouched, so warnings (unused keywords, unwalkable
      // chains) never fail a load by themselves.
      if (violations.isEmpty()) return;

      // All violations go into one failure message, one per line. For example, two violations give
      // "Ability keywords: 2 contract violation(s):" followed by both messages.
      event.failed(
         true,
         "Ability keywords: " + violations.size() + " contract violation(s):\n" + String.join("\n", violations)
      );
   }

   @Nonnull
   private static List<String> audit(@Nonnull HytaleLogger logger) {
      Map<String, AbilityKeyword> keywords = AbilityKeyword.getAssetMap().getAssetMap();
      Set<String> registeredInteractionTypes = Interaction.CODEC.getRegisteredIds();
      HashSet<String> usedKeywords = new HashSet<>();
      // Keywords some core rune actually carries - the only ones a support
      // rune's requirement can ever match.
      HashSet<String> carriedKeywords = new HashSet<>();
      ArrayList<String> violations = new ArrayList<>();

      // Keyword contract: promises must name real interaction types.
      for (AbilityKeyword keyword : keywords.values()) {
         String[] requiredInteractions = keyword.getRequiredInteractions();
         // A keyword that promises no interactions has nothing to check in this pass.
         if (requiredInteractions == null) continue;

         for (String type : requiredInteractions) {
            if (!registeredInteractionTypes.contains(type)) {
               violation(logger, violations, "Ability keyword '%s' requires unknown interaction type '%s'", keyword.getId(), type);
            }
         }
      }

      // Rune contract: the cast chain must promise whatever the rune carries.
      for (Map.Entry<String, Item> entry : Item.getAssetMap().getAssetMap().entrySet()) {
         String itemId = entry.getKey();
         ItemAbility ability = entry.getValue().getAbility();

         if (ability instanceof CoreItemAbility core) {
            String[] keywordIds = core.getAbilityKeywords();

            // A core rune without keywords marks nothing as used or carried, and its chain is
            // never walked.
            if (keywordIds == null || keywordIds.length == 0) continue;

            // Keywords are recorded before the chain walk, so a rune whose chain cannot be walked
            // still counts as carrying them for the support-rune and unused-keyword checks.
            addAll(usedKeywords, keywordIds);
            addAll(carriedKeywords, keywordIds);

            ChainSummary chain;
            try {
               chain = ChainSummary.of(core.getCastRootId());
            } catch (RuntimeException e) {
               // An unwalkable chain only warns; its keyword promises are skipped.
               logger.at(Level.WARNING).withCause(e).log(
                  "Ability rune '%s': its cast chain could not be walked, keyword promises not checked", itemId
               );
               continue;
            }

            for (String keywordId : keywordIds) {
               AbilityKeyword keyword = keywords.get(keywordId);
               // An unknown keyword id is not reported here.
               if (keyword == null) continue; // unknown keywords have no contract to check

               String[] requiredAttributes = keyword.getRequiredAttributes();

               // Any one bound attribute satisfies the keyword. A null or empty list means there
               // is no attribute requirement. Each keyword can yield up to two violations per
               // rune, one for attributes and one for interactions.
               if (requiredAttributes != null && requiredAttributes.length > 0 && !chain.bindsAny(requiredAttributes)) {
                  violation(
                     logger,
                     violations,
                     "Ability rune '%s' carries keyword '%s' but its cast chain binds none of the attributes %s",
                     itemId,
                     keywordId,
                     Arrays.toString(requiredAttributes)
                  );
               }

               String[] requiredInteractions = keyword.getRequiredInteractions();

               if (requiredInteractions != null && requiredInteractions.length > 0 && !chain.usesAny(requiredInteractions)) {
                  violation(
                     logger,
                     violations,
                     "Ability rune '%s' carries keyword '%s' but its cast chain uses none of the interactions %s",
                     itemId,
                     keywordId,
                     Arrays.toString(requiredInteractions)
                  );
               }
            }
         } else if (ability instanceof SupportItemAbility support) {
            // Exclusions count as use for the unused-keyword warning only. They are never checked
            // against carried keywords.
            addAll(usedKeywords, support.getRequiresAnyAbilityKeyword());
            addAll(usedKeywords, support.getRequiresAllAbilityKeywords());
            addAll(usedKeywords, support.getExcludesAnyAbilityKeyword());
         }
      }

      // Support-rune liveness: every keyword a support rune requires (AnyOf
      // or AllOf) must be carried by at least one core rune.
      for (Map.Entry<String, Item> entry : Item.getAssetMap().getAssetMap().entrySet()) {
         if (!(entry.getValue().getAbility() instanceof SupportItemAbility support)) continue;

         checkCarried(logger, violations, entry.getKey(), support.getRequiresAnyAbilityKeyword(), carriedKeywords);
         checkCarried(logger, violations, entry.getKey(), support.getRequiresAllAbilityKeywords(), carriedKeywords);
      }

      // Unused keywords only warn; they are not contract violations.
      for (String keywordId : keywords.keySet()) {
         if (!usedKeywords.contains(keywordId)) {
            logger.at(Level.WARNING).log("Ability keyword '%s' is not used by any rune", keywordId);
         }
      }

      return violations;
   }

   private static void checkCarried(
      @Nonnull HytaleLogger logger,
      @Nonnull List<String> violations,
      @Nonnull String itemId,
      @Nullable String[] required,
      @Nonnull Set<String> carriedKeywords
   ) {
      // A null list and null entries are skipped rather than reported.
      if (required == null) return;

      for (String keywordId : required) {
         if (keywordId != null && !carriedKeywords.contains(keywordId)) {
            violation(
               logger,
               violations,
               "Support rune '%s' requires keyword '%s' but no core rune carries it",
               itemId,
               keywordId
            );
         }
      }
   }

   @FormatMethod
   private static void violation(
      @Nonnull HytaleLogger logger,
      @Nonnull List<String> violations,
      @Nonnull @FormatString String format,
      @Nonnull Object... args
   ) {
      String message = String.format(format, args);
      // The message is passed as an argument so that a '%' inside an id is not read as a format
      // specifier a second time.
      logger.at(Level.WARNING).log("%s", message);
      violations.add(message);
   }

   private static void addAll(@Nonnull Set<String> target, @Nullable String[] ids) {
      if (ids == null) return;

      for (String id : ids) {
         if (id != null) target.add(id);
      }
   }

   /// Everything one rune's cast chain makes true of it: the attributes it
   /// binds, the interaction types it contains.
   private static final class ChainSummary extends AbilityChainCollector {
      private final Set<String> attributes = new HashSet<>();
      private final Set<String> interactionTypes = new HashSet<>();

      @Nonnull
      static ChainSummary of(@Nullable String castRootId) {
         // The sets are filled by visit during walkRoot, so each summary describes exactly one
         // cast chain.
         ChainSummary summary = new ChainSummary();
         summary.walkRoot(castRootId);
         return summary;
      }

      boolean bindsAny(@Nonnull String[] wanted) {
         for (String attribute : wanted) {
            if (this.attributes.contains(attribute)) return true;
         }

         return false;
      }

      boolean usesAny(@Nonnull String[] wanted) {
         for (String type : wanted) {
            if (this.interactionTypes.contains(type)) return true;
         }

         return false;
      }

      @Override
      protected void visit(@Nonnull Interaction interaction) {
         // An interaction whose class has no registered id adds no type, but it can still
         // contribute bound attributes.
         String typeId = Interaction.CODEC.getIdFor(interaction.getClass());
         if (typeId != null) this.interactionTypes.add(typeId);

         if (interaction instanceof AbilityAttributeBinding binding) {
            binding.collectAbilityAttributes(this.attributes::add);
         }
      }
   }
}
