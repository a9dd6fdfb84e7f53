/*
 * Walks an ability's interaction graph from a root id, passing each interaction reached to the
 * subclass's visit hook and then following what that interaction references. walkRoot looks the
 * root up and hands it to InteractionManager.walkChain, which calls back into collect. collect
 * then calls walkRoot again for projectile configs, forked projectiles, granted charges and
 * spawned entity repeat chains, so the recursion runs through collect. The shared visitedRoots set
 * lets each root id be walked at most once per collector instance.
 */
package com.hypixel.hytale.builtin.abilities.chain;

import com.hypixel.hytale.builtin.abilities.interaction.GrantAbilityChargesInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.LaunchAbilityProjectileInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.SpawnAbilityEntityInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.SplitAbilityProjectileInteraction;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.CollectorTag;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks an ability's cast chain, spawned projectile chains, spawned entity repeat chains and granted ability charge chains, visiting every interaction once per distinct root.
 */
public abstract class AbilityChainCollector implements Collector {

   /**
    * Lives as long as the collector, so a reused instance skips every root it has already seen.
    */
   private final Set<String> visitedRoots = new HashSet<>();

   /**
    * Walks a root interaction chain and every chain reachable from it.
    */
   public final void walkRoot(@Nullable String rootId) {
      // add returns false for a duplicate, which ends cycles such as a projectile chain that
      // launches the same projectile again; ids are marked before the lookup, so unknown ids are
      // also recorded.
      if (rootId == null || !this.visitedRoots.add(rootId)) {
         return;
      }

      RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
      // An id with no RootInteraction asset is skipped silently.
      if (root == null) {
         return;
      }

      // The walk uses InteractionType.Ability2 and a context built without an entity, and each
      // interaction comes back through collect.
      InteractionManager.walkChain(this, InteractionType.Ability2, InteractionContext.withoutEntity(), root);
   }

   /**
    * Called for every interaction that is part of the ability body, after which the walk descends into anything it references.
    */
   protected abstract void visit(@Nonnull Interaction interaction);

   /**
    * Only the values of the config's interactions map are walked; its keys are ignored. A null id
    * or unknown config ends the walk here.
    */
   private void walkProjectileChains(@Nullable String projectileConfigId) {
      if (projectileConfigId == null) {
         return;
      }

      ProjectileConfig config = ProjectileConfig.getAssetMap().getAsset(projectileConfigId);
      if (config == null) {
         return;
      }

      for (String rootId : config.getInteractions().values()) {
         this.walkRoot(rootId);
      }
   }

   /**
    * visit runs before any descent. The checks below are independent ifs, so an interaction
    * matching several types descends into each. The result is always false.
    */
   public final boolean collect(@Nonnull CollectorTag tag, @Nonnull InteractionContext context, @Nonnull Interaction interaction) {
      this.visit(interaction);
      if (interaction instanceof LaunchAbilityProjectileInteraction launch) {
         this.walkProjectileChains(launch.getConfig().getProjectileConfigId());
      }

      if (interaction instanceof SplitAbilityProjectileInteraction split) {
         this.walkProjectileChains(split.getForkProjectileConfigId());
      }

      if (interaction instanceof GrantAbilityChargesInteraction charges) {
         this.walkRoot(charges.getInteractionId());
      }

      if (interaction instanceof SpawnAbilityEntityInteraction spawn) {
         for (String rootId : spawn.getRepeatChainRootIds()) {
            this.walkRoot(rootId);
         }
      }

      return false;
   }

   public void start() {
   }

   public void into(@Nonnull InteractionContext context, @Nullable Interaction interaction) {
   }

   public void outof() {
   }

   public void finished() {
   }
}
