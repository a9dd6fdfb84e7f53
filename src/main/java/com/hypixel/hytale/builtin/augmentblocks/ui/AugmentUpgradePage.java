/*
 * Custom UI page where a player pays materials to move an augment block to its next level, plus
 * the Supplier that opens it for a targeted block. build renders one of two views. A block with a
 * next level gets a cost list and an Upgrade button. A block with no next level gets a repaired
 * view with a Close button. handleDataEvent runs the upgrade, may send a trigger-volume signal,
 * and then either closes the page or stores a status message and rebuilds. pendingStatus is the
 * state the two share: handleDataEvent sets it and the next build consumes and clears it, so each
 * message shows once.
 */
package com.hypixel.hytale.builtin.augmentblocks.ui;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksUtils;
import com.hypixel.hytale.builtin.augmentblocks.AugmentUpgrades;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.augmentblocks.config.TriggerVolumeSignal;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class AugmentUpgradePage extends InteractiveCustomUIPage<AugmentUpgradePage.PageData> {
   private static final String PAGE_UI = "Pages/AugmentUpgradePage.ui";
   /**
    * Both colors are named references resolved from the page's own UI file, not literal values.
    */
   private static final Value<String> SATISFIED_QUANTITY_COLOR = Value.ref("Pages/AugmentUpgradePage.ui", "SatisfiedQuantityColor");
   private static final Value<String> UNSATISFIED_QUANTITY_COLOR = Value.ref("Pages/AugmentUpgradePage.ui", "UnsatisfiedQuantityColor");
   @Nonnull
   private final Ref<ChunkStore> blockRef;
   @Nonnull
   private final AugmentBlock block;
   @Nonnull
   private final AugmentUpgradePage.Supplier config;
   /**
    * One-shot message from the last action. It is cleared on read in build, so a later rebuild
    * without a new action drops it.
    */
   @Nullable
   private Message pendingStatus;

   private AugmentUpgradePage(
      @Nonnull PlayerRef playerRef,
      @Nonnull Ref<ChunkStore> blockRef,
      @Nonnull AugmentBlock block,
      @Nonnull AugmentUpgradePage.Supplier config
   ) {
      super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, AugmentUpgradePage.PageData.CODEC);
      this.blockRef = blockRef;
      this.block = block;
      this.config = config;
   }

   @Override
   public void build(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull UICommandBuilder commandBuilder,
      @Nonnull UIEventBuilder eventBuilder,
      @Nonnull Store<EntityStore> store
   ) {
      commandBuilder.append("Pages/AugmentUpgradePage.ui");
      // The next level is the current level plus one. When the block defines no such level,
      // getLevel gives null and the page treats the block as repaired, for example current level 2
      // with no level 3.
      AugmentBlockUpgradeLevel next = this.block.getLevel(this.block.getCurrentLevel() + 1);
      boolean repaired = next == null;
      commandBuilder.set(
         "#State.Text", Message.translation(repaired ? "server.customUI.augmentable.repaired" : "server.customUI.augmentable.broken")
      );
      // When neither a block type nor its item resolves, a generic title is shown and the
      // description is hidden.
      BlockType blockType = AugmentBlocksUtils.currentBlockType(this.blockRef.getStore(), this.blockRef);
      Item item = blockType != null ? blockType.getItem() : null;
      if (item != null) {
         commandBuilder.set("#Title.Text", item.getTranslationMessage());
         commandBuilder.set("#Description.TextSpans", item.getDescriptionTranslationMessage());
      } else {
         commandBuilder.set("#Title.Text", Message.translation("server.customUI.augmentable.title"));
         commandBuilder.set("#Description.Visible", false);
      }

      // The short-circuit keeps requirementsMet from being called with a null next level. Repaired
      // blocks therefore count as not meeting requirements, but the status check below also tests
      // repaired.
      boolean requirementsMet = !repaired && AugmentUpgrades.requirementsMet(this.blockRef, this.block, next);
      // Clearing first keeps rebuilds from piling duplicate cost rows onto the list.
      commandBuilder.clear("#CostList");
      if (repaired) {
         commandBuilder.set("#CostRow.Visible", false);
         if (item != null) {
            commandBuilder.set(
               "#RepairedMessage.TextSpans",
               Message.translation("server.customUI.augmentable.repairedMessage").param("device", item.getTranslationMessage())
            );
            commandBuilder.set("#RepairedMessage.Visible", true);
         }

         commandBuilder.set("#UpgradeButton.Text", Message.translation("server.customUI.augmentable.close"));
         eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#UpgradeButton",
            new EventData().append("Action", AugmentUpgradePage.Action.Close.name())
         );
      } else {
         // Counts and removability checks run against the player's combined containers, ordered
         // hotbar first.
         CombinedItemContainer inventory = InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST);
         MaterialQuantity[] cost = next.getCost();

         // Each cost entry gets a slot template appended and is then addressed by index, for
         // example #CostList[0] for the first material.
         for (int i = 0; i < cost.length; i++) {
            commandBuilder.append("#CostList", "Pages/AugmentCostSlot.ui");
            buildCostSlot(commandBuilder, "#CostList[" + i + "]", inventory, cost[i]);
         }

         // Affordability is checked against the whole cost list at once, not per slot. The Upgrade
         // binding is still added when the button is disabled.
         boolean canPay = inventory.canRemoveMaterials(List.of(cost), true, true);
         boolean canRepair = requirementsMet && canPay;
         commandBuilder.set("#UpgradeButton.Disabled", !canRepair);
         eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#UpgradeButton",
            new EventData().append("Action", AugmentUpgradePage.Action.Upgrade.name())
         );
      }

      Message status = this.pendingStatus;
      this.pendingStatus = null;
      // A message from the last action takes precedence. The requiresOnline notice appears only
      // when nothing is pending, the block is not repaired, and its requirements are unmet.
      if (status == null && !repaired && !requirementsMet) {
         status = Message.translation("server.customUI.augmentable.requiresOnline");
      }

      commandBuilder.set("#PendingStatus.Visible", status != null);
      if (status != null) {
         commandBuilder.set("#PendingStatus.Text", status);
      }
   }

   /**
    * Fills one cost slot. The item icon is set only when the material names an item id. For
    * example, have 3 and need 5 render with the unsatisfied color and show the invalid marker.
    */
   private static void buildCostSlot(@Nonnull UICommandBuilder commandBuilder, @Nonnull String selector, @Nonnull ItemContainer inventory, @Nonnull MaterialQuantity cost) {
      if (cost.getItemId() != null) {
         commandBuilder.set(selector + " #Item.ItemId", cost.getItemId());
      }

      int have = inventory.countRemovableMaterial(cost, true);
      int need = cost.getQuantity();
      boolean satisfied = have >= need;
      commandBuilder.set(
         selector + " #Quantity.Text", Message.translation("server.customUI.augmentable.costCount").param("have", have).param("need", need)
      );
      commandBuilder.set(selector + " #Quantity.Style.TextColor", satisfied ? SATISFIED_QUANTITY_COLOR : UNSATISFIED_QUANTITY_COLOR);
      commandBuilder.set(selector + " #SlotValid.Visible", satisfied);
      commandBuilder.set(selector + " #SlotInvalid.Visible", !satisfied);
   }

   @Nullable
   public static Message statusOf(@Nonnull AugmentUpgrades.Result result, int reachedLevel) {
      return switch (result) {
         case Upgraded -> Message.translation("server.customUI.augmentable.upgraded").param("level", reachedLevel);
         case FullyUpgraded -> null;
         case Replaced -> null;
         case RequirementsNotMet -> Message.translation("server.customUI.augmentable.locked");
         case MissingMaterials -> Message.translation("server.customUI.augmentable.notEnoughMaterials");
         case Invalid -> null;
         default -> throw new MatchException(null, null);
      };
   }

   @Override
   public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull AugmentUpgradePage.PageData data) {
      if (data.action == AugmentUpgradePage.Action.Close) {
         this.close();
      } else if (data.action == AugmentUpgradePage.Action.Upgrade) {
         // The gated signal and the block position are both read before tryUpgrade runs. The game
         // flag is therefore tested against its state before the upgrade, and the position is not
         // re-read afterwards.
         TriggerVolumeSignal validationSignal = this.config.getTriggerVolumeUpgradeSignal();
         Vector3i blockPos = validationSignal != null ? AugmentBlocksUtils.worldPos(this.blockRef.getStore(), this.blockRef) : null;
         AugmentUpgrades.Result result = AugmentUpgrades.tryUpgrade(ref, store, this.blockRef, this.block);
         // The signal goes out only on Upgraded or Replaced, from the centre of the block (integer
         // position plus 0.5 on each axis).
         if (validationSignal != null && blockPos != null && (result == AugmentUpgrades.Result.Upgraded || result == AugmentUpgrades.Result.Replaced)) {
            validationSignal.send(store, ref, new Vector3d(blockPos).add(0.5, 0.5, 0.5));
         }

         // After a replacement or an invalid result the page closes rather than rebuilding around
         // this block.
         if (result == AugmentUpgrades.Result.Replaced || result == AugmentUpgrades.Result.Invalid) {
            this.close();
         } else {
            // A successful upgrade leaves no pending status. If the newly reached level's
            // requirements are unmet, build then falls back to the requiresOnline notice.
            this.pendingStatus = result == AugmentUpgrades.Result.Upgraded ? null : statusOf(result, this.block.getCurrentLevel());
            this.rebuild();
         }
      }
   }

   public enum Action {
      Upgrade,
      Close;
   }

   /**
    * Event payload decoded from the Action key. build sets that key to the enum constant's name.
    */
   public static class PageData {
      public static final BuilderCodec<AugmentUpgradePage.PageData> CODEC = BuilderCodec.builder(AugmentUpgradePage.PageData.class, AugmentUpgradePage.PageData::new)
         .append(new KeyedCodec<>("Action", new EnumCodec<>(AugmentUpgradePage.Action.class)), (data, v) -> data.action = v, data -> data.action)
         .add()
         .build();
      public AugmentUpgradePage.Action action;
   }

   public static class Supplier implements OpenCustomUIInteraction.CustomPageSupplier {
      public static final BuilderCodec<AugmentUpgradePage.Supplier> CODEC = BuilderCodec.builder(AugmentUpgradePage.Supplier.class, AugmentUpgradePage.Supplier::new)
         .append(
            new KeyedCodec<>("GameFlagIdForUpgradeSignal", Codec.STRING),
            (supplier, s) -> supplier.gameFlagIdForUpgradeSignal = s,
            supplier -> supplier.gameFlagIdForUpgradeSignal
         )
         .documentation(
            "Game flag to check before an upgrade. If it is not set, every successful upgrade sends the ValidationSignalToEmit."
         )
         .add()
         .append(
            new KeyedCodec<>("GameFlagLevelForUpgradeSignal", Codec.INTEGER),
            (supplier, i) -> supplier.gameFlagLevelForUpgradeSignal = i,
            supplier -> supplier.gameFlagLevelForUpgradeSignal
         )
         .documentation("Exact level that the GameFlagValidationId flag must have before the upgrade. Defaults to 0.")
         .add()
         .append(
            new KeyedCodec<>("TriggerVolumeUpgradeSignal", TriggerVolumeSignal.CODEC),
            (supplier, s) -> supplier.triggerVolumeUpgradeSignal = s,
            supplier -> supplier.triggerVolumeUpgradeSignal
         )
         .documentation(
            "Signal to send to the trigger volumes with a radius of the augment block after a successful upgrade (if the game flag condition is met)."
         )
         .add()
         .build();
      @Nullable
      private String gameFlagIdForUpgradeSignal;
      /**
       * Left at 0 when GameFlagLevelForUpgradeSignal is absent, so a configured flag must then be
       * at level 0 exactly.
       */
      private int gameFlagLevelForUpgradeSignal;
      @Nullable
      private TriggerVolumeSignal triggerVolumeUpgradeSignal;

      /**
       * Returns null, so no page opens, when there is no target block, no block entity at the
       * target, or no AugmentBlock component on that entity.
       */
      @Nullable
      @Override
      public CustomUIPage tryCreate(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull ComponentAccessor<EntityStore> componentAccessor,
         @Nonnull PlayerRef playerRef,
         @Nonnull InteractionContext context
      ) {
         BlockPosition targetBlock = context.getTargetBlock();
         if (targetBlock == null) {
            return null;
         }
         World world = componentAccessor.getExternalData().getWorld();
         Ref<ChunkStore> blockRef = BlockModule.getBlockEntity(world, targetBlock.x, targetBlock.y, targetBlock.z);
         if (blockRef == null) {
            return null;
         }
         AugmentBlock block = blockRef.getStore().getComponent(blockRef, AugmentBlock.getComponentType());
         return block != null ? new AugmentUpgradePage(playerRef, blockRef, block, this) : null;
      }

      @Nullable
      private TriggerVolumeSignal getTriggerVolumeUpgradeSignal() {
         if (this.triggerVolumeUpgradeSignal == null) {
            return null;
         }
         if (this.gameFlagIdForUpgradeSignal != null
            && GameFlagsResource.get().getLevel(this.gameFlagIdForUpgradeSignal) != this.gameFlagLevelForUpgradeSignal) {
            return null;
         }
         return this.triggerVolumeUpgradeSignal;
      }
   }
}
