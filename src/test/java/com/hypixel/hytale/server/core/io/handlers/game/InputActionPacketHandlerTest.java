/*
 * The first test builds the server, world and player entity by hand, loads a Throw action from the
 * temporary directory, and dispatches PlayerConnectEvent. It then checks that the first packet
 * sent carries the action's name key, and feeds ClientInputAction packets while recording the
 * events they raise. The second test uses a BuiltinTestServer with a joined player and checks that
 * loading or removing actions afterwards sends AddOrUpdate and Remove updates keyed by asset
 * index. send() encodes each packet, hands its bytes to the connection and drains the world's task
 * queue, so events are dispatched before the assertions run.
 */
package com.hypixel.hytale.server.core.io.handlers.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.protocol.InputActionTrigger;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.UpdateType;
import com.hypixel.hytale.protocol.packets.assets.UpdateInputActionConfigs;
import com.hypixel.hytale.protocol.packets.player.ClientInputAction;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionDefinition;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputActionPacketHandlerTest {
   @TempDir
   Path dir;

   @Test
   void inputActionsAreSentOnConnectAndTheirPacketsBecomeEventsOnlyAfterAnAcceptedStart() throws Exception {
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      // Shut down in the finally block so the modules do not outlive the test.
      plugins.setup(List.of(EntityModule.class, InteractionModule.class));
      try {
         Files.createDirectories(this.dir.resolve("InputActions"));
         Files.writeString(this.dir.resolve("InputActions/Throw.json"), "{\"Name\": \"server.throw.name\"}");
         InputActionDefinition.getAssetStore().loadAssetsFromDirectory("test", this.dir.resolve("InputActions"));
         World world = new World("test", this.dir, new WorldConfig());
         List<Packet> sent = new ArrayList<>();
         PacketHandler connection = new PacketHandler(sent::add);
         PlayerRef playerRef = new PlayerRef(UUID.randomUUID(), "tester", connection);
         // The link runs both ways: the PlayerRef holds the connection, and the connection holds
         // the PlayerRef.
         connection.setPlayerRef(playerRef);
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.ensureComponent(Player.getComponentType());
         holder.addComponent(PlayerRef.getComponentType(), playerRef);
         Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
         playerRef.setReference(ref);
         EventBus bus = server.getEventBus();
         // Dispatched directly, with no real join, so the input-action configs are the first
         // packet in sent.
         bus.<PlayerConnectEvent, PlayerConnectEvent>dispatchFor(PlayerConnectEvent.class).dispatch(new PlayerConnectEvent(playerRef));
         // The inputActions map is keyed by the asset's index, not by its name.
         assertEquals("server.throw.name", ((UpdateInputActionConfigs)sent.getFirst()).inputActions.get(InputActionDefinition.getAssetMap().getIndex("Throw")).settingNameLocKey);

         List<PlayerInputActionEvent> events = new ArrayList<>();
         // Each event type is registered separately under the key "Throw", so events for other
         // actions never arrive.
         bus.register(PlayerInputActionEvent.Started.class, "Throw", events::add);
         bus.register(PlayerInputActionEvent.Completed.class, "Throw", events::add);
         bus.register(PlayerInputActionEvent.Canceled.class, "Throw", events::add);
         // Trace: Completed with no start raises nothing; Unknown raises nothing; the first Throw
         // Started raises Started; a second Started raises nothing; Canceled raises Canceled;
         // Completed after the cancel raises nothing.
         send(connection, world, "Throw", InputActionTrigger.Completed);
         send(connection, world, "Unknown", InputActionTrigger.Started);
         send(connection, world, "Throw", InputActionTrigger.Started);
         send(connection, world, "Throw", InputActionTrigger.Started);
         send(connection, world, "Throw", InputActionTrigger.Canceled);
         send(connection, world, "Throw", InputActionTrigger.Completed);

         assertEquals(List.of(InputActionTrigger.Started, InputActionTrigger.Canceled), events.stream().map(PlayerInputActionEvent::getTrigger).toList());
         // The event carries the same PlayerRef that was registered on the entity.
         assertSame(playerRef, events.getFirst().getPlayerRefComponent());
      } finally {
         plugins.shutdown();
      }
   }

   @Test
   void inputActionsLoadedOrRemovedAfterTheJoinReachThePlayer() throws Exception {
      Path actions = Files.createDirectories(this.dir.resolve("InputActions"));
      // try-with-resources closes the server even when an assertion fails.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, InteractionModule.class)) {
         Files.writeString(actions.resolve("Wave.json"), "{\"Name\": \"server.wave.name\"}");
         InputActionDefinition.getAssetStore().loadAssetsFromDirectory("test", actions);
         int index = InputActionDefinition.getAssetMap().getIndex("Wave");
         // Loading after the join sends the update to the player at once, so it is the last packet
         // recorded.
         UpdateInputActionConfigs update = (UpdateInputActionConfigs)server.sent.getLast();
         assertEquals(UpdateType.AddOrUpdate, update.type);
         assertEquals("server.wave.name", update.inputActions.get(index).settingNameLocKey);

         InputActionDefinition.getAssetStore().removeAssets(List.of("Wave"));
         UpdateInputActionConfigs remove = (UpdateInputActionConfigs)server.sent.getLast();
         assertEquals(UpdateType.Remove, remove.type);
         // The Remove update uses the same asset index as the key it removed.
         assertEquals(Set.of(index), remove.inputActions.keySet());
      }
   }

   /**
    * Encodes the packet, hands its bytes to the connection as received, then runs the world's queue.
    */
   private static void send(PacketHandler connection, World world, String actionId, InputActionTrigger trigger) {
      ClientInputAction packet = new ClientInputAction(actionId, trigger);
      // Arena.ofAuto leaves freeing the segment to the garbage collector.
      MemorySegment body = Arena.ofAuto().allocate(packet.computeSize());
      packet.serialize(body, 0);
      connection.handle(ClientInputAction.PACKET_ID, body);
      // Runs, on this thread, the tasks that handle queued; this world is never started.
      world.consumeTaskQueue();
   }
}
