/*
 * Checks PluginManager: plugins set up in dependency order before any start, and on shutdown their
 * event listeners, scheduled tasks and codec registrations are undone. Dependencies are declared
 * through each plugin class's static MANIFEST field. The static LOG, pendingTask and TYPES fields
 * are written by the plugin callbacks and read back by the test. A missing dependency and a
 * self-dependency are both refused with a ModLoadOrderException of the matching type.
 */
package com.hypixel.hytale.server.core.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.common.plugin.ModLoadOrderException;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.HytaleServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {
   /**
    * Records plugin callbacks and event deliveries in the order they happen, so the test can
    * compare the sequence.
    */
   static final List<String> LOG = new ArrayList<>();
   /**
    * Holds the task Base schedules on start; it is set an hour ahead so it cannot finish before
    * shutdown cancels it.
    */
   static ScheduledFuture<?> pendingTask;
   /**
    * A codec map keyed by the "Type" field; Base registers "Text" in it, and shutdown must remove
    * that entry.
    */
   static final CodecMapCodec<Object> TYPES = new CodecMapCodec<>("Type");

   record Ping() implements IEvent<Void> {
   }

   public static class Base extends JavaPlugin {
      public Base(JavaPluginInit init) {
         super(init);
      }

      @Override
      protected void setup() {
         LOG.add("setup Base");
         this.getEventRegistry().register(Ping.class, ping -> LOG.add("ping"));
         this.getCodecRegistry(TYPES).register("Text", String.class, Codec.STRING);
      }

      @Override
      protected void start() {
         LOG.add("start Base");
         pendingTask = this.getTaskRegistry().schedule(() -> {}, 1L, TimeUnit.HOURS);
      }
   }

   public static class Dependent extends JavaPlugin {
      /**
       * Dependent depends on Base, so Base must be set up first even though the test lists
       * Dependent first.
       */
      public static final PluginManifest MANIFEST = PluginManifest.corePlugin(Dependent.class).depends(Base.class).build();

      public Dependent(JavaPluginInit init) {
         super(init);
      }

      @Override
      protected void setup() {
         LOG.add("setup Dependent");
      }
   }

   public static class Cyclic extends JavaPlugin {
      /**
       * Depends on itself, the smallest possible cycle.
       */
      public static final PluginManifest MANIFEST = PluginManifest.corePlugin(Cyclic.class).depends(Cyclic.class).build();

      public Cyclic(JavaPluginInit init) {
         super(init);
      }
   }

   @TempDir
   Path dir;

   @Test
   void pluginsStartInDependencyOrderAndTheirRegistrationsAreUndone() throws Exception {
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      PluginManager manager = new PluginManager();
      manager.setup(List.of(Dependent.class, Base.class));
      manager.start();
      // Both setups run before any start, and only Base logs a start because Dependent does not
      // override start.
      assertEquals(List.of("setup Base", "setup Dependent", "start Base"), LOG);

      assertTrue(server.getEventBus().dispatchFor(Ping.class).hasListener());
      assertNotNull(TYPES.getCodecFor("Text"));
      server.getEventBus().dispatchFor(Ping.class).dispatch(new Ping());
      assertEquals("ping", LOG.getLast());

      // Shutdown must undo all three kinds of registration Base made: the listener, the scheduled
      // task and the codec.
      manager.shutdown();
      assertFalse(server.getEventBus().dispatchFor(Ping.class).hasListener());
      assertTrue(pendingTask.isCancelled());
      assertNull(TYPES.getCodecFor("Text"));
   }

   @Test
   void missingAndCyclicDependenciesAreRefused() {
      // Dependent without Base fails on the missing dependency, and the message names both
      // plugins.
      ModLoadOrderException missing = assertThrows(ModLoadOrderException.class, () -> new PluginManager().setup(List.of(Dependent.class)));
      assertEquals(ModLoadOrderException.Type.MISSING_DEPENDENCY, missing.getType());
      assertTrue(missing.getMessage().contains("Core:Dependent requires: [Core:Base]"), missing.getMessage());
      ModLoadOrderException cyclic = assertThrows(ModLoadOrderException.class, () -> new PluginManager().setup(List.of(Cyclic.class)));
      assertEquals(ModLoadOrderException.Type.CYCLIC_DEPENDENCY, cyclic.getType());
   }
}
