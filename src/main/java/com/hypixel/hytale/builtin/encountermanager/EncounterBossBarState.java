/*
 * Each tick, beginTick resolves the tracked boss to its network id and, when no name key is set,
 * to its display name. It rebuilds the packet only when the network id, name key, display name or
 * hard mode differ from the values behind the last packet. applyToPlayer sends that packet once
 * per player and hides the bar when there is no packet. revertPlayer hides the bar, and
 * forgetPlayer drops a player's record without sending anything. setTracked and clear change only
 * the inputs, so their effect reaches players after the next beginTick and applyToPlayer calls.
 */
package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.packets.interface_.UpdateBossBar;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.reference.PersistentRef;
import com.hypixel.hytale.server.core.modules.entity.component.DisplayNameComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * State for an encounter's boss bar. The boss entity is tracked through a persistent reference, the packet is rebuilt
 * when the resolved entity, name or mode changes, and it is written to players.
 *
 * <p>Writes are tracked per player by comparing the resolved packet instance.</p>
 */
public class EncounterBossBarState implements EncounterMemberConsumer {
   /**
    * Network id that marks a target that did not resolve or has no NetworkId component; beginTick
    * never builds a packet for it.
    */
   private static final int NO_ENTITY = 0;

   @Nonnull
   public static ComponentType<EntityStore, EncounterBossBarState> getComponentType() {
      return EncounterManagerPlugin.get().getEncounterBossBarStateComponentType();
   }

   @Nonnull
   private final PersistentRef target = new PersistentRef();
   @Nullable
   private String nameKey;
   private boolean hardMode;
   /**
    * The resolved fields hold the inputs the current packet was built from, and beginTick compares
    * against them; because this one starts at NO_ENTITY, a first tick with no entity keeps packet
    * null.
    */
   private int resolvedNetworkId = NO_ENTITY;
   @Nullable
   private String resolvedNameKey;
   @Nullable
   private FormattedMessage resolvedDisplayName;
   private boolean resolvedHardMode;
   @Nullable
   private UpdateBossBar packet;
   /**
    * Keys compare by reference identity, and each value is the exact packet instance last written
    * to that player; beginTick makes a new instance on every change, so an identity check is
    * enough to spot stale players.
    */
   @Nonnull
   private final Reference2ObjectOpenHashMap<Ref<EntityStore>, UpdateBossBar> lastSent = new Reference2ObjectOpenHashMap<>();

   /**
    * Only stores the inputs; the packet is rebuilt from them in the next beginTick.
    */
   public void setTracked(@Nonnull Ref<EntityStore> targetRef, @Nonnull UUID targetUuid, @Nullable String nameKey, boolean hardMode) {
      this.nameKey = nameKey;
      this.hardMode = hardMode;
      this.target.setEntity(targetRef, targetUuid);
   }

   /**
    * Leaves packet and lastSent untouched, so players keep their current bar until beginTick and
    * applyToPlayer run again.
    */
   public void clear() {
      this.target.clear();
      this.nameKey = null;
      this.hardMode = false;
   }

   @Override
   public void beginTick(@Nonnull ComponentAccessor<EntityStore> accessor) {
      Ref<EntityStore> targetRef = this.target.getEntity(accessor);
      NetworkId networkIdComponent = targetRef != null ? accessor.getComponent(targetRef, NetworkId.getComponentType()) : null;
      int networkId = networkIdComponent != null ? networkIdComponent.getId() : NO_ENTITY;
      // With a name key set, the translated key is the title and the entity's own name is never
      // read, so renaming the entity then causes no rebuild.
      FormattedMessage displayName = networkId != NO_ENTITY && this.nameKey == null ? displayNameOf(accessor, targetRef) : null;
      // Returning here keeps the same packet instance, which lets applyToPlayer skip players
      // already holding it.
      if (networkId == this.resolvedNetworkId
         && Objects.equals(this.nameKey, this.resolvedNameKey)
         && Objects.equals(displayName, this.resolvedDisplayName)
         && this.hardMode == this.resolvedHardMode) {
         return;
      }

      this.resolvedNetworkId = networkId;
      this.resolvedNameKey = this.nameKey;
      this.resolvedDisplayName = displayName;
      this.resolvedHardMode = this.hardMode;
      // A network id of NO_ENTITY gives a null packet, which makes applyToPlayer hide the bar;
      // otherwise the title is the translated key or the display name, which stays null if the
      // entity has no DisplayNameComponent or message.
      this.packet = networkId == NO_ENTITY
         ? null
         : new UpdateBossBar(
            networkId, this.nameKey != null ? translate(this.nameKey) : displayName, false, this.hardMode, null
         );
   }

   @Nullable
   private static FormattedMessage displayNameOf(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> targetRef) {
      DisplayNameComponent component = accessor.getComponent(targetRef, DisplayNameComponent.getComponentType());
      Message displayName = component != null ? component.getDisplayName() : null;
      return displayName != null ? displayName.getFormattedMessage() : null;
   }

   @Nonnull
   private static FormattedMessage translate(@Nonnull String nameKey) {
      return Message.translation(nameKey).getFormattedMessage();
   }

   @Override
   public void applyToPlayer(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> encounterRef, @Nonnull Ref<EntityStore> playerRef) {
      // The packet is read into a local once, so the null check, the identity check and the write
      // all use the same instance.
      UpdateBossBar current = this.packet;
      if (current == null) {
         this.hide(accessor, playerRef);
         return;
      }

      if (this.lastSent.get(playerRef) == current) {
         return;
      }

      // The packet is recorded only after a successful write; a player entity without PlayerRef
      // gets no record, so the next call tries again.
      if (write(accessor, playerRef, current)) {
         this.lastSent.put(playerRef, current);
      }
   }

   @Override
   public void revertPlayer(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> encounterRef, @Nonnull Ref<EntityStore> playerRef) {
      this.hide(accessor, playerRef);
   }

   @Override
   public void forgetPlayer(@Nonnull Ref<EntityStore> playerRef) {
      this.lastSent.remove(playerRef);
   }

   /**
    * Only players with a recorded packet get a hide packet, and removing the record first means
    * repeated hides send once; the last sent network id is reused because the current packet may
    * be null or may point to another entity.
    */
   private void hide(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> playerRef) {
      UpdateBossBar last = this.lastSent.remove(playerRef);
      if (last == null) {
         return;
      }

      write(accessor, playerRef, new UpdateBossBar(last.entityNetworkId, null, true, false, null));
   }

   /**
    * Returns false, without sending, when the entity has no PlayerRef component.
    */
   private static boolean write(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> playerRef, @Nonnull UpdateBossBar packet) {
      PlayerRef playerRefComponent = accessor.getComponent(playerRef, PlayerRef.getComponentType());
      if (playerRefComponent == null) {
         return false;
      }

      playerRefComponent.getPacketHandler().writeNoCache(packet);
      return true;
   }

   @Nonnull
   @Override
   public Component<EntityStore> clone() {
      return new EncounterBossBarState();
   }
}
