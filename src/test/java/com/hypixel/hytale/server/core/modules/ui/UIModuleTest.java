/*
 * Drives the server-side UI module. Plugins' view-model types reach online and connecting players
 * and are withdrawn when the plugin stops, and the uidemo command opens pages and HUD widgets
 * whose packets are inspected. Player-sent UI packets are routed back to the open page. Two setups
 * are used: a bare server with a World whose queued tasks the test runs itself through
 * consumeTaskQueue, and BuiltinTestServer, where work is asynchronous and tests await packets in
 * server.sent. The helpers filter sent packets by type in send order, simulate a connecting player
 * through PlayerConnectEvent and pull type names out of InitViewModelTypes.
 */
package com.hypixel.hytale.server.core.modules.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.packets.interface_.ApplyServersideUICommands;
import com.hypixel.hytale.protocol.packets.interface_.CloseServersideUISurface;
import com.hypixel.hytale.protocol.packets.interface_.HudWidgetSlot;
import com.hypixel.hytale.protocol.packets.interface_.InitViewModelTypes;
import com.hypixel.hytale.protocol.packets.interface_.InsertCollectionItemServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.InvokeServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.NotifyServersideUIPropertyChanged;
import com.hypixel.hytale.protocol.packets.interface_.OpenServersideUIPage;
import com.hypixel.hytale.protocol.packets.interface_.RegisterServersideGlobalResources;
import com.hypixel.hytale.protocol.packets.interface_.RegisterServersideHudWidget;
import com.hypixel.hytale.protocol.packets.interface_.ServersidePageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.SetPropertyServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.SetServersideHudWidgetVisible;
import com.hypixel.hytale.protocol.packets.interface_.UIFormattedMessageDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIIntDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIStringDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UISurfaceKind;
import com.hypixel.hytale.protocol.packets.interface_.ViewModelClassDefinition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIModuleTest {
   static {
      // Read once, when UIModule is initialised.
      System.setProperty("hytale.serverside_ui_preview", "true");
   }

   /**
    * Defines one view-model class with an INT32 Count property during setup; because the plugin
    * registers it, stopping the plugin's manager withdraws it.
    */
   public static class TypesPlugin extends JavaPlugin {
      public TypesPlugin(JavaPluginInit init) {
         super(init);
      }

      @Override
      protected void setup() {
         this.getUITypeRegistry().defineClass("Server.Test.Thing").prop("Count", UITypes.INT32).register();
      }
   }

   @TempDir
   Path dir;

   @Test
   void typesReachConnectingPlayersAndAPluginsTypesGoWhenItStops() throws Exception {
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      new Universe(this.dir);
      PluginManager ui = new PluginManager();
      PluginManager plugin = new PluginManager();
      ui.setup(List.of(UIModule.class));
      try {
         List<Packet> online = new ArrayList<>();
         // The player is added before the plugin sets up, so it receives the broadcast of the
         // plugin's new type.
         Universe.get().addPlayer(new PlayerRef(UUID.randomUUID(), "online", new PacketHandler(online::add)));
         plugin.setup(List.of(TypesPlugin.class));
         // Broadcast to the players already there, one definition per packet.
         assertEquals(List.of("Server.Test.Thing"), typeNames((InitViewModelTypes)online.getLast()));

         List<Packet> joined = connect(server);
         // A connecting player gets the full type list first, including the demo and plugin types,
         // and the global resource paths in the next packet.
         assertTrue(typeNames((InitViewModelTypes)joined.get(0)).containsAll(List.of("Server.Hytale.Demo.GameState", "Server.Test.Thing")));
         assertArrayEquals(new String[]{"UI/Noesis/Demo/Resources.xaml"}, ((RegisterServersideGlobalResources)joined.get(1)).filePaths);

         plugin.shutdown();
         // A player connecting after the plugin stopped gets a type list without the plugin's
         // type, while the module's own demo type remains.
         List<String> afterStop = typeNames((InitViewModelTypes)connect(server).get(0));
         assertFalse(afterStop.contains("Server.Test.Thing"));
         assertTrue(afterStop.contains("Server.Hytale.Demo.GameState"));
      } finally {
         plugin.shutdown();
         ui.shutdown();
      }
   }

   @Test
   void uidemoPagesAndHudSendTheirCommandsAndTakeThePlayersPropertyChanges() throws Exception {
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, UIModule.class));
      try {
         World world = new World("test", this.dir, new WorldConfig());
         List<Packet> sent = new ArrayList<>();
         PacketHandler packetHandler = new PacketHandler(sent::add);
         PlayerRef playerRef = new PlayerRef(UUID.randomUUID(), "steve", packetHandler);
         // Links the handler back to its player so that incoming packets handled here are
         // attributed to steve.
         packetHandler.setPlayerRef(playerRef);
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), playerRef);
         holder.addComponent(Player.getComponentType(), new Player());
         Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
         playerRef.setReference(ref);

         server.getCommandManager().handleCommand(playerRef, "uidemo bindings");
         // The command's effects are queued on the world and only run when the test drains the
         // queue on its own thread.
         world.consumeTaskQueue();
         // A player-side change of the Int32 property to 7 on the bindings page; the page answers
         // with one command that sets Feedback to a formatted message whose value parameter is
         // "7".
         packetHandler.handle(new NotifyServersideUIPropertyChanged(UISurfaceKind.Page, "Hytale.TwoWayPage", "Int32", "bindings", new UIIntDataValue(7)));
         world.consumeTaskQueue();
         ApplyServersideUICommands echo = (ApplyServersideUICommands)sent.getLast();
         assertEquals(UISurfaceKind.Page, echo.kind);
         assertEquals("Hytale.TwoWayPage", echo.id);
         SetPropertyServersideUICommand feedback = (SetPropertyServersideUICommand)echo.commands[0];
         assertEquals("Feedback", feedback.path);
         assertEquals("7", ((UIFormattedMessageDataValue)feedback.value).value.stringParams.get("value"));

         // Each demo HUD label rewrites its subtitle when shown.
         server.getCommandManager().handleCommand(playerRef, "uidemo hud");
         world.consumeTaskQueue();
         // The HUD command is expected to send at least one command batch to the quest label in
         // the top-left HUD slot.
         assertTrue(sent.stream().anyMatch(p -> p instanceof ApplyServersideUICommands c && c.kind == UISurfaceKind.Hud && c.id.equals("Hytale.demo.topleft.quest")));
      } finally {
         plugins.shutdown();
      }
   }

   @Test
   void pagesOpenWithTheirDataContextTakeThePlayersCommandsAndCloseWhenReplaced() throws Exception {
      // The BuiltinTestServer runs asynchronously, so every step waits on packets in server.sent
      // before asserting.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, UIModule.class)) {
         HytaleServer.get().getCommandManager().handleCommand(server.player, "uidemo form");
         BuiltinTestServer.await(() -> !packets(server, OpenServersideUIPage.class).isEmpty());
         // The invoke packet is encoded with RoundTrip and handled by packet id, so it goes
         // through the same decoding as a packet from a client.
         server.player.getPacketHandler()
            .handle(InvokeServersideUICommand.PACKET_ID, RoundTrip.encode(new InvokeServersideUICommand(UISurfaceKind.Page, "Hytale.FormPage", "AddEntryCommand", null)));
         // The form's AddEntryCommand is answered with a command batch whose first command inserts
         // a collection item, expected at Form.Input.
         BuiltinTestServer.await(() -> packets(server, ApplyServersideUICommands.class).stream().anyMatch(apply -> apply.commands[0] instanceof InsertCollectionItemServersideUICommand));
         assertTrue(packets(server, ApplyServersideUICommands.class).stream().anyMatch(apply -> apply.commands[0] instanceof InsertCollectionItemServersideUICommand insert && insert.path.equals("Form.Input")));

         HytaleServer.get().getCommandManager().handleCommand(server.player, "uidemo worldsettings");
         // Opening a second page replaces the form: a close for the form page must be sent before
         // the open of the world settings page.
         BuiltinTestServer.await(() -> packets(server, OpenServersideUIPage.class).size() == 2);
         CloseServersideUISurface closed = packets(server, CloseServersideUISurface.class).getFirst();
         assertEquals(UISurfaceKind.Page, closed.kind);
         assertEquals("Hytale.FormPage", closed.id);
         OpenServersideUIPage opened = packets(server, OpenServersideUIPage.class).getLast();
         assertEquals("Hytale.WorldSettingsPage", opened.id);
         assertEquals(ServersidePageLifetime.CanDismiss, opened.lifetime);
         assertEquals("Server.Hytale.Demo.WorldSettingsState", opened.dataContext.typeName);
         assertEquals("default", ((UIStringDataValue)opened.dataContext.properties.get("WorldName")).value);
         assertTrue(server.sent.indexOf(closed) < server.sent.indexOf(opened));
      }
   }

   @Test
   void hudWidgetsAreRegisteredWithSlotAndOrderShownAndRemoved() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, UIModule.class)) {
         HytaleServer.get().getCommandManager().handleCommand(server.player, "uidemo hud");
         // The HUD demo is taken as complete once ten widgets have been made visible.
         BuiltinTestServer.await(() -> packets(server, SetServersideHudWidgetVisible.class).size() == 10);
         // The second registered widget is the top-left zone label, with order 10 and the
         // HudLabelState data context.
         RegisterServersideHudWidget zone = packets(server, RegisterServersideHudWidget.class).get(1);
         assertEquals("Hytale.demo.topleft.zone", zone.id);
         assertEquals(HudWidgetSlot.TopLeft, zone.slot);
         assertEquals(10, zone.order);
         assertEquals("Server.Hytale.Demo.HudLabelState", zone.dataContext.typeName);
         assertTrue(packets(server, SetServersideHudWidgetVisible.class).stream().allMatch(visible -> visible.visible));

         HytaleServer.get().getCommandManager().handleCommand(server.player, "uidemo hud --close");
         // Closing the HUD sends one close per widget, ten in all, including the zone label.
         BuiltinTestServer.await(() -> packets(server, CloseServersideUISurface.class).size() == 10);
         assertTrue(packets(server, CloseServersideUISurface.class).stream().anyMatch(closed -> closed.kind == UISurfaceKind.Hud && closed.id.equals(zone.id)));
      }
   }

   private static <T extends Packet> List<T> packets(BuiltinTestServer server, Class<T> type) {
      // Keeps the send order of server.sent and returns a new list, so later packets do not change
      // a list already taken.
      return server.sent.stream().filter(type::isInstance).map(type::cast).toList();
   }

   /**
    * Simulates a connection without adding the player to the Universe: only PlayerConnectEvent is
    * dispatched, and the returned list holds what the new player was sent.
    */
   private static List<Packet> connect(HytaleServer server) {
      List<Packet> sent = new ArrayList<>();
      PlayerRef playerRef = new PlayerRef(UUID.randomUUID(), "joiner", new PacketHandler(sent::add));
      server.getEventBus().<PlayerConnectEvent, PlayerConnectEvent>dispatchFor(PlayerConnectEvent.class).dispatch(new PlayerConnectEvent(playerRef));
      return sent;
   }

   private static List<String> typeNames(InitViewModelTypes packet) {
      // Returns the type names in the order the packet lists its definitions.
      return Arrays.stream(packet.typeDefinitions).map(def -> def.typeName).toList();
   }
}
