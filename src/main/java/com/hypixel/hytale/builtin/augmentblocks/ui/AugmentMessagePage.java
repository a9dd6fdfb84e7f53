/*
 * Opens, through an OpenCustomUIInteraction, a custom page showing one translated title and
 * message. The Supplier is decoded from the interaction asset and creates a fresh page each time
 * the interaction opens it. build then loads the page layout and fills its title and message from
 * the supplier's keys.
 */
package com.hypixel.hytale.builtin.augmentblocks.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shows a fixed message about an augment block, such as why it cannot be upgraded yet. The player dismisses it.
 */
public class AugmentMessagePage extends CustomUIPage {
   @Nonnull
   private final AugmentMessagePage.Supplier config;

   private AugmentMessagePage(@Nonnull PlayerRef playerRef, @Nonnull AugmentMessagePage.Supplier config) {
      // This lifetime lets the player dismiss the page or close it through an interaction.
      super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction);
      this.config = config;
   }

   @Override
   public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
      // The layout file is appended before its #Title and #Message elements are set.
      commandBuilder.append("Pages/AugmentMessagePage.ui");
      // A missing TitleKey falls back to the generic augmentable title key.
      commandBuilder.set("#Title.Text", Message.translation(this.config.titleKey != null ? this.config.titleKey : "server.customUI.augmentable.title"));
      // messageKey is set here, since the codec's non-null validator rejects an asset without
      // MessageKey.
      commandBuilder.set("#Message.TextSpans", Message.translation(this.config.messageKey));
   }

   /**
    * Page configuration read from the interaction asset: the translation keys of the title and the message.
    */
   public static class Supplier implements OpenCustomUIInteraction.CustomPageSupplier {
      public static final BuilderCodec<AugmentMessagePage.Supplier> CODEC = BuilderCodec.builder(AugmentMessagePage.Supplier.class, AugmentMessagePage.Supplier::new)
         .append(new KeyedCodec<>("TitleKey", Codec.STRING), (supplier, key) -> supplier.titleKey = key, supplier -> supplier.titleKey)
         .documentation("Translation key of the title; absent uses the augment page's title.")
         .add()
         .append(new KeyedCodec<>("MessageKey", Codec.STRING), (supplier, key) -> supplier.messageKey = key, supplier -> supplier.messageKey)
         .addValidator(Validators.nonNull())
         .add()
         .build();
      /**
       * Null means the default title is used.
       */
      @Nullable
      private String titleKey;
      private String messageKey;

      @Nonnull
      @Override
      public CustomUIPage tryCreate(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull ComponentAccessor<EntityStore> componentAccessor,
         @Nonnull PlayerRef playerRef,
         @Nonnull InteractionContext context
      ) {
         // The page keeps this supplier and reads its keys when built; the accessor and context
         // are not used.
         return new AugmentMessagePage(playerRef, this);
      }
   }
}
