/*
 * Loads an asset pack from a temp directory through AssetModule, with stores built on a private
 * event bus, and checks load order, parent inheritance, broken files and cross-store key
 * references. Each test registers its stores in the global AssetRegistry and a handler on the
 * AssetStore logger, then removes both in a finally block so later tests see neither. TestStore
 * and its Builder route a store's events to the given bus; Note and Link are minimal assets whose
 * one string field names an asset of the other store, checked by a late key validator.
 */
package com.hypixel.hytale.server.core.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.event.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetModuleTest {
   @Test
   void loadsEveryStoreInOrderWithParentsAndReportsBrokenFiles(@TempDir Path pack) throws Exception {
      // Base is a Blocks mask; Child lives in a subfolder and takes its fields from Base through
      // Parent.
      write(pack, "Server/Masks/Base.json", "{\"Type\": \"Blocks\", \"Blocks\": [{\"Block\": \"Stone\"}]}");
      write(pack, "Server/Masks/sub/Child.json", "{\"Parent\": \"Base\"}");
      // Blocks is a number instead of a list, so this file fails to decode.
      write(pack, "Server/Masks/Broken.json", "{\"Type\": \"Blocks\", \"Blocks\": 5}");
      write(pack, "Server/Notes/Hello.json", "{}");
      EventBus bus = new EventBus();
      // Registers the mask codecs before the mask store is built on BlockMask.CODEC.
      BlockMask.registerCodecs();
      // Alphabetically BlockMask comes first; loadsAfter must put the notes before it.
      AssetStore<?, ?, ?> masks = new TestStore.Builder(BlockMask.class, BlockMask.ASSET_MAP, bus).setCodec(BlockMask.CODEC)
         .setPath("Masks")
         .setKeyFunction(BlockMask::getId)
         .loadsAfter(Note.class)
         .build();
      AssetStore<?, ?, ?> notes = new TestStore.Builder(Note.class, new DefaultAssetMap<String, Note>(), bus).setCodec(Note.CODEC)
         .setPath("Notes")
         .setKeyFunction(Note::getId)
         .build();
      List<Class<?>> loadOrder = new ArrayList<>();
      List<LoadedAssetsEvent<?, ?, ?>> noteEvents = new ArrayList<>();
      // Records the class of the first asset in each loaded event, so the list shows which store
      // loaded in what order.
      bus.<LoadedAssetsEvent<?, ?, ?>>register(LoadedAssetsEvent.class, event -> loadOrder.add(event.getLoadedAssets().values().iterator().next().getClass()));
      // Listens only for Note events, to count how many times the notes store reports loading.
      bus.register(LoadedAssetsEvent.class, Note.class, noteEvents::add);
      // Every LoadAssetEvent is failed with shutdown requested, so the returned event must carry
      // this reason.
      bus.<LoadAssetEvent>register(LoadAssetEvent.class, event -> event.failed(true, "audit failed"));
      List<String> severe = new ArrayList<>();
      // Collects every message the AssetStore logger publishes, so broken-file reports can be
      // searched.
      Handler handler = new Handler() {
         @Override
         public void publish(LogRecord record) {
            severe.add(record.getMessage());
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      };
      Logger.getLogger(AssetStore.class.getName()).addHandler(handler);
      // The registry is global, so registration here must be undone in the finally block.
      AssetRegistry.register(masks);
      AssetRegistry.register(notes);

      try {
         LoadAssetEvent event = new AssetModule(bus).loadAssetPack(pack);

         // distinct collapses repeat events from one store; notes come first because of
         // loadsAfter.
         assertEquals(List.of(Note.class, BlockMask.Blocks.class), loadOrder.stream().distinct().toList());
         // A single event holds only Hello.
         assertEquals(1, noteEvents.size());
         assertEquals(List.of("Hello"), List.copyOf(noteEvents.get(0).getLoadedAssets().keySet()));
         // The child inherits Blocks from its parent and is found whatever the case of its key.
         BlockMask.Blocks child = (BlockMask.Blocks)BlockMask.ASSET_MAP.getAsset("child");
         assertEquals("Stone", child.blocks().get(0).block());
         assertEquals("Base", BlockMask.CODEC.getData(child).getParentKey());
         // The broken file is left out of the map and reported with its key and its full path.
         assertNull(BlockMask.ASSET_MAP.getAsset("Broken"));
         assertTrue(severe.stream().anyMatch(m -> m.contains("'Broken'") && m.contains(pack.resolve("Server/Masks/Broken.json").toString())), severe::toString);
         assertTrue(event.isShouldShutdown());
         assertEquals(List.of("audit failed"), event.getFailureReasons());
         // get returns one shared instance.
         assertSame(AssetModule.get(), AssetModule.get());
      } finally {
         Logger.getLogger(AssetStore.class.getName()).removeHandler(handler);
         AssetRegistry.unregister(masks);
         AssetRegistry.unregister(notes);
      }
   }

   @Test
   void referencesBetweenStoresLoadOnTheFirstPassAndMissingOnesAreRefused(@TempDir Path pack) throws Exception {
      // Links load before notes, so Up names a note of a later store and Hello a link of an earlier one.
      write(pack, "Server/Links/Up.json", "{\"Note\": \"Hello\"}");
      // Lost names a note that no file defines, so its validation must fail.
      write(pack, "Server/Links/Lost.json", "{\"Note\": \"Nowhere\"}");
      write(pack, "Server/Notes/Hello.json", "{\"Link\": \"Up\"}");
      EventBus bus = new EventBus();
      DefaultAssetMap<String, Link> linkMap = new DefaultAssetMap<>();
      DefaultAssetMap<String, Note> noteMap = new DefaultAssetMap<>();
      AssetStore<?, ?, ?> links = new TestStore.Builder(Link.class, linkMap, bus).setCodec(Link.CODEC).setPath("Links").setKeyFunction(Link::getId).build();
      AssetStore<?, ?, ?> notes = new TestStore.Builder(Note.class, noteMap, bus).setCodec(Note.CODEC).setPath("Notes").setKeyFunction(Note::getId).build();
      List<String> severe = new ArrayList<>();
      Handler handler = new Handler() {
         @Override
         public void publish(LogRecord record) {
            severe.add(record.getMessage());
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      };
      Logger.getLogger(AssetStore.class.getName()).addHandler(handler);
      AssetRegistry.register(links);
      AssetRegistry.register(notes);

      try {
         new AssetModule(bus).loadAssetPack(pack);

         // References both forward and back across stores are accepted within the one load of the
         // pack.
         assertNotNull(linkMap.getAsset("Up"));
         assertNotNull(noteMap.getAsset("Hello"));
         assertNull(linkMap.getAsset("Lost"));
         // The log line names the refused key, the field and the missing target key.
         assertTrue(severe.stream().anyMatch(m -> m.contains("'Lost'") && m.contains("Note: Note asset 'Nowhere' does not exist")), severe::toString);
      } finally {
         Logger.getLogger(AssetStore.class.getName()).removeHandler(handler);
         AssetRegistry.unregister(links);
         AssetRegistry.unregister(notes);
      }
   }

   /**
    * Writes one JSON file under the pack root, creating its folders first.
    */
   private static void write(Path root, String path, String json) throws Exception {
      Path file = root.resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }

   static final class Note implements JsonAssetWithMap<String, DefaultAssetMap<String, Note>> {
      /**
       * The builder takes the key codec and the id and data accessors; the Link field is checked
       * late against the Link store, looked up through a supplier so the store is resolved when
       * validation runs rather than when this class loads.
       */
      static final AssetBuilderCodec<String, Note> CODEC = AssetBuilderCodec.builder(
            Note.class, Note::new, Codec.STRING, (note, id) -> note.id = id, note -> note.id, (note, data) -> note.data = data, note -> note.data
         )
         .append(new KeyedCodec<>("Link", Codec.STRING), (note, link) -> note.link = link, note -> note.link)
         .addValidatorLate(() -> new AssetKeyValidator<String>(() -> AssetRegistry.getAssetStore(Link.class)).late())
         .add()
         .build();
      private String id;
      private AssetExtraInfo.Data data;
      private String link;

      @Override
      public String getId() {
         return this.id;
      }
   }

   static final class Link implements JsonAssetWithMap<String, DefaultAssetMap<String, Link>> {
      /**
       * Mirrors Note's codec, with the Note field checked late against the Note store.
       */
      static final AssetBuilderCodec<String, Link> CODEC = AssetBuilderCodec.builder(
            Link.class, Link::new, Codec.STRING, (link, id) -> link.id = id, link -> link.id, (link, data) -> link.data = data, link -> link.data
         )
         .append(new KeyedCodec<>("Note", Codec.STRING), (link, note) -> link.note = note, link -> link.note)
         .addValidatorLate(() -> new AssetKeyValidator<String>(() -> AssetRegistry.getAssetStore(Note.class)).late())
         .add()
         .build();
      private String id;
      private AssetExtraInfo.Data data;
      private String note;

      @Override
      public String getId() {
         return this.id;
      }
   }

   /**
    * A store whose events go to the test's own bus instead of the server's.
    */
   static final class TestStore<K, T extends JsonAssetWithMap<K, M>, M extends AssetMap<K, T>> extends AssetStore<K, T, M> {
      /**
       * The bus this store's events go to, in place of the server's.
       */
      private final EventBus bus;

      TestStore(TestStore.Builder builder) {
         super(builder);
         this.bus = builder.bus;
      }

      @Override
      protected EventBus getEventBus() {
         return this.bus;
      }

      static final class Builder extends AssetStore.Builder {
         private final EventBus bus;

         /**
          * Keeps the bus so build can hand it to the store.
          */
         Builder(Class<?> assetClass, AssetMap<?, ?> assetMap, EventBus bus) {
            super(assetClass, assetMap);
            this.bus = bus;
         }

         @Override
         public AssetStore<?, ?, ?> build() {
            // build must return TestStore so the overridden bus is used; a plain AssetStore would
            // publish elsewhere.
            return new TestStore<>(this);
         }
      }
   }
}
