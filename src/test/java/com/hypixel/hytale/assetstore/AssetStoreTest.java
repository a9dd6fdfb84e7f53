/*
 * Checks an asset store's index map, its removal events, inline child assets, tag expansion and
 * key collisions when a directory is loaded. Every test builds its stores through TestStore, so
 * their events reach this test's own bus rather than the server's. Rune is a minimal asset holding
 * an id, its extra data and the key of an inline mask.
 */
package com.hypixel.hytale.assetstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.event.RemovedAssetsEvent;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.event.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetStoreTest {
   /**
    * JUnit creates a new instance for each test, so each test gets a fresh bus and never sees
    * listeners from another test.
    */
   private final EventBus bus = new EventBus();

   @Test
   void indexesStayWithTheirKeysAndRemovalIsAnnounced() {
      IndexedLookupTableAssetMap<String, Rune> map = new IndexedLookupTableAssetMap<>(Rune[]::new);
      AssetStore<?, ?, ?> store = new TestStore.Builder(Rune.class, map, this.bus).setCodec(Rune.CODEC).setKeyFunction(Rune::getId).build();
      List<Set<?>> removed = new ArrayList<>();
      this.bus.<RemovedAssetsEvent<?, ?, ?>>register(RemovedAssetsEvent.class, Rune.class, event -> removed.add(event.getRemovedAssets()));
      // This listener is keyed by BlockMask, so it must never fire here; the single-entry list
      // asserted below shows that events reach only listeners of the removed asset's class.
      this.bus.<RemovedAssetsEvent<?, ?, ?>>register(RemovedAssetsEvent.class, BlockMask.class, event -> removed.add(Set.of("wrong key")));
      Rune fire = new Rune("Fire");
      Rune ice = new Rune("Ice");
      ((TestStore<String, Rune, ?>)store).loadAssets("pack", List.of(fire, ice));

      // Fire was loaded first and got index 0, and Ice got index 1; the lowercase lookup still
      // finds Ice, so key lookups ignore case.
      assertEquals(1, map.getIndex("ice"));
      assertSame(ice, map.getAsset(1));
      assertEquals("pack", map.getAssetPack("Fire"));
      // An unknown key gives Integer.MIN_VALUE as its index and null as its asset.
      assertEquals(Integer.MIN_VALUE, map.getIndex("Water"));
      assertNull(map.getAsset("Water"));
      ((TestStore<String, Rune, ?>)store).removeAssets(List.of("fire"));
      // Removal was requested as "fire", yet the event carries the stored key "Fire".
      assertEquals(List.of(Set.of("Fire")), removed);
      assertEquals(Integer.MIN_VALUE, map.getIndex("Fire"));
      assertNull(map.getAsset(0));
      // Freeing index 0 neither shifts Ice down nor lowers the next index, which stays at 2.
      assertEquals(2, map.getNextIndex());
   }

   @Test
   void inlineAssetJoinsItsStoreAndTagsExpand(@TempDir Path folder) throws Exception {
      BlockMask.registerCodecs();
      AssetStore<?, ?, ?> masks = new TestStore.Builder(BlockMask.class, BlockMask.ASSET_MAP, this.bus).setCodec(BlockMask.CODEC)
         .setKeyFunction(BlockMask::getId)
         .build();
      IndexedLookupTableAssetMap<String, Rune> runes = new IndexedLookupTableAssetMap<>(Rune[]::new);
      AssetStore<?, ?, ?> store = new TestStore.Builder(Rune.class, runes, this.bus).setCodec(Rune.CODEC).setKeyFunction(Rune::getId).build();
      Files.writeString(
         folder.resolve("Blade.json"), "{\"Tags\": {\"Family\": [\"Sword\"]}, \"Mask\": {\"Type\": \"Blocks\", \"Blocks\": [{\"Fluid\": \"Water\"}]}}"
      );
      // The Blade file's inline mask ends up in the mask store. That store is registered globally
      // only for the load and is always unregistered afterwards.
      AssetRegistry.register(masks);

      try {
         store.loadAssetsFromDirectory("pack", folder);
      } finally {
         AssetRegistry.unregister(masks);
      }

      Rune blade = runes.getAsset("Blade");
      // The inline mask is keyed by its parent's key plus "#" and the field name, which gives
      // "Blade#Mask" here; Rune keeps only that key.
      assertEquals("Blade#Mask", blade.mask);
      assertInstanceOf(BlockMask.Blocks.class, BlockMask.ASSET_MAP.getAsset("Blade#Mask"));
      // The inline mask came from no file of its own, so it has no path.
      assertNull(BlockMask.ASSET_MAP.getPath("Blade#Mask"));
      // The tag Family: [Sword] expands to both "Family=Sword" and a plain "Sword";
      // getOrCreateTagIndex gives each string's index so they can be compared.
      assertTrue(blade.data.getExpandedTagIndexes().contains(AssetRegistry.getOrCreateTagIndex("Family=Sword")));
      assertTrue(blade.data.getExpandedTagIndexes().contains(AssetRegistry.getOrCreateTagIndex("Sword")));
   }

   @Test
   void keysDifferingOnlyInCaseAreOneKeyWhileThePackLoads(@TempDir Path folder) throws Exception {
      IndexedLookupTableAssetMap<String, Rune> runes = new IndexedLookupTableAssetMap<>(Rune[]::new);
      AssetStore<?, ?, ?> store = new TestStore.Builder(Rune.class, runes, this.bus).setCodec(Rune.CODEC).setKeyFunction(Rune::getId).build();
      Files.writeString(folder.resolve("Stone.json"), "{}");
      Files.writeString(folder.resolve("STONE.json"), "{}");
      Files.writeString(folder.resolve("Flower.json"), "{}");
      Files.writeString(folder.resolve("Pot.json"), "{\"Parent\": \"FLOWER\"}");

      AssetStore.LoadResult<?, ?> result = store.loadAssetsFromDirectory("pack", folder);
      // Stone.json and STONE.json collide, so only three of the four files load and exactly one,
      // Stone.json, fails.
      assertEquals(3, result.loadedAssets().size());
      assertEquals(List.of(folder.resolve("Stone.json")), List.copyOf(result.failures().keySet()));
      // The failures map's text serves as the assertion message, so a wrong reason shows up in the
      // report.
      assertTrue(result.failures().values().iterator().next().startsWith("Another file has the same key"), result.failures()::toString);
      // The parent key is kept as written, FLOWER, even though the file is named Flower.json.
      assertEquals("FLOWER", runes.getAsset("Pot").data.getParentKey());
   }

   static final class Rune implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Rune>> {
      /**
       * Rune::new, together with the id and data setters, fills a Rune from JSON. The Mask field
       * goes through BlockMask.CHILD_ASSET_CODEC, which leaves the child's key in mask.
       */
      static final AssetBuilderCodec<String, Rune> CODEC = AssetBuilderCodec.builder(
            Rune.class, Rune::new, Codec.STRING, (rune, id) -> rune.id = id, rune -> rune.id, (rune, data) -> rune.data = data, rune -> rune.data
         )
         .append(new KeyedCodec<>("Mask", BlockMask.CHILD_ASSET_CODEC), (rune, mask) -> rune.mask = mask, rune -> rune.mask)
         .add()
         .build();
      private String id;
      private AssetExtraInfo.Data data;
      private String mask;

      Rune() {
      }

      Rune(String id) {
         this.id = id;
      }

      @Override
      public String getId() {
         return this.id;
      }
   }

   /**
    * A store whose events go to the test's own bus instead of the server's.
    */
   static final class TestStore<K, T extends JsonAssetWithMap<K, M>, M extends AssetMap<K, T>> extends AssetStore<K, T, M> {
      private final EventBus bus;

      TestStore(TestStore.Builder builder) {
         super(builder);
         this.bus = builder.bus;
      }

      @Override
      protected EventBus getEventBus() {
         // Every event this store posts, RemovedAssetsEvent included, goes to the bus passed to
         // its builder.
         return this.bus;
      }

      static final class Builder extends AssetStore.Builder {
         private final EventBus bus;

         Builder(Class<?> assetClass, AssetMap<?, ?> assetMap, EventBus bus) {
            super(assetClass, assetMap);
            this.bus = bus;
         }

         @Override
         public AssetStore<?, ?, ?> build() {
            // build returns a TestStore, so the bus carried by this builder reaches getEventBus.
            return new TestStore<>(this);
         }
      }
   }
}
