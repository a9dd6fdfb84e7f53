/*
 * Decoding picks a page supplier kind from PAGE_CODEC, where plugins add kinds; registerSimple
 * adds the settings-free kind. On the interaction's first run, firstRun checks the entity, the
 * command buffer and the supplier. It then reads the Player and PlayerRef components and asks the
 * supplier for a page. Any page it gets is handed to the player's page manager.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Opens a custom UI page for the player running the interaction. The page comes from its "Page" supplier, whose kind
 * is chosen by "Type" in {@link #PAGE_CODEC}; a supplier that makes no page opens nothing.
 */
public class OpenCustomUIInteraction extends SimpleInstantInteraction {
   /**
    * Starts with no kinds; each plugin adds kinds through its codec registry for this codec, as
    * registerSimple does.
    */
   public static final CodecMapCodec<OpenCustomUIInteraction.CustomPageSupplier> PAGE_CODEC = new CodecMapCodec<>("Type");
   /**
    * Extends the base instant interaction codec with one key, Page, which must decode to a
    * non-null supplier; the getter lets the supplier be encoded back.
    */
   public static final BuilderCodec<OpenCustomUIInteraction> CODEC = BuilderCodec.builder(
         OpenCustomUIInteraction.class, OpenCustomUIInteraction::new, SimpleInstantInteraction.CODEC
      )
      .append(new KeyedCodec<>("Page", PAGE_CODEC), (interaction, page) -> interaction.pageSupplier = page, interaction -> interaction.pageSupplier)
      .addValidator(Validators.nonNull())
      .add()
      .build();
   /**
    * Set only by CODEC, so firstRun still checks it for null.
    */
   protected OpenCustomUIInteraction.CustomPageSupplier pageSupplier;

   /**
    * Each early return opens nothing and raises no error: a missing or invalid entity, no command
    * buffer, no supplier, or an entity lacking the Player or PlayerRef component, such as a
    * non-player.
    */
   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      Ref<EntityStore> ref = context.getEntity();
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      if (ref == null || !ref.isValid() || commandBuffer == null || this.pageSupplier == null) {
         return;
      }

      Player player = commandBuffer.getComponent(ref, Player.getComponentType());
      PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
      if (player == null || playerRef == null) {
         return;
      }

      // The command buffer is passed as the supplier's component accessor, so suppliers read
      // components the same way as the checks above.
      CustomUIPage page = this.pageSupplier.tryCreate(ref, commandBuffer, playerRef, context);
      if (page != null) {
         player.getPageManager().openCustomPage(page);
      }
   }

   /**
    * Registers under the id a page kind with no settings, whose page the factory makes for the
    * player.
    */
   public static <P extends CustomUIPage> void registerSimple(
      @Nonnull PluginBase plugin, @Nonnull Class<P> pageClass, @Nonnull String id, @Nonnull Function<PlayerRef, P> factory
   ) {
      // The codec reads no keys, and every decode of this kind builds a new SimplePageSupplier
      // that shares the one factory.
      plugin.getCodecRegistry(PAGE_CODEC)
         .register(id, SimplePageSupplier.class, BuilderCodec.builder(SimplePageSupplier.class, () -> new SimplePageSupplier(factory)).build());
   }

   /**
    * Makes the page to open, or null when it cannot be opened for this player and context.
    */
   public interface CustomPageSupplier {
      /**
       * Gets the interacting entity, an accessor to read its components, that entity's PlayerRef
       * and the interaction context.
       */
      @Nullable
      CustomUIPage tryCreate(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull ComponentAccessor<EntityStore> componentAccessor,
         @Nonnull PlayerRef playerRef,
         @Nonnull InteractionContext context
      );
   }

   /**
    * The kind registerSimple adds: it ignores every argument but the PlayerRef and always returns
    * what the factory makes for it.
    */
   private record SimplePageSupplier(@Nonnull Function<PlayerRef, ? extends CustomUIPage> factory) implements OpenCustomUIInteraction.CustomPageSupplier {
      @Nonnull
      @Override
      public CustomUIPage tryCreate(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull ComponentAccessor<EntityStore> componentAccessor,
         @Nonnull PlayerRef playerRef,
         @Nonnull InteractionContext context
      ) {
         return this.factory.apply(playerRef);
      }
   }
}
