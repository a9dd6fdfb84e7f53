/*
 * Tests RocksDbChunkStorageProvider through its own initialize, saver, loader and close calls, and
 * through full World start and stop cycles. store() builds the server, modules and world that each
 * test needs, and the AfterEach stops whichever world the field holds last. The helpers build
 * block sections with one marked block, columns holding a single section, and lists of table, blob
 * and backup files. Tests either save and reopen the database, overwrite its files to force
 * recovery, or start a world whose config names a different storage to force a migration with a
 * backup.
 */
package com.hypixel.hytale.server.core.universe.world.storage.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.meta.state.RespawnBlock;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RocksDB chunk storage keeps a world's columns, sections, entities, block components and heightmaps across a
 * restart, serves what it can from an old copy of a damaged database (a world started with --recovery-mode), and a
 * migration to or from it, when a world's config names another storage, backs the world up first.
 */
class RocksDbChunkStorageProviderTest {
   /**
    * Block id 0 maps to class 0 and any other id to collides plus opaque, so every non-empty block
    * counts as solid for the heightmap.
    */
   private static final IntUnaryOperator SOLID = id -> id == 0 ? 0 : HeightmapColumn.CLASS_COLLIDES | HeightmapColumn.CLASS_OPAQUE;
   @TempDir
   Path dir;
   /**
    * Set up in store() and shut down after each test.
    */
   private final PluginManager plugins = new PluginManager();
   /**
    * Tests replace this on restart; the AfterEach stops only the latest one.
    */
   private World world;

   @AfterEach
   void stop() {
      // Null when a test fails before calling store().
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   /**
    * Order matters: server, then modules, then the world, whose save path under
    * universe/worlds/test is what the backup zips list as "worlds/test/...".
    */
   private Store<ChunkStore> store() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class));
      this.world = new World("test", this.dir.resolve("universe/worlds/test"), new WorldConfig());
      return this.world.getChunkStore().getStore();
   }

   /**
    * The index packs y, z and x into 5-bit-wide fields: (1, 30, 2) gives 30 * 1024 + 2 * 32 + 1 =
    * 30785; only that block holds id 1.
    */
   private static BlockSection single(int x, int y, int z) {
      int[] blocks = new int[BlockSection.VOLUME];
      blocks[y << 10 | z << 5 | x] = 1;
      return new BlockSection(blocks, null, null);
   }

   /** Block 1 at (x, y, z); the other blocks are noise, so the section is stored as a blob. */
   private static BlockSection blocks(int x, int y, int z) {
      // Seeded from x and z, so equal arguments give equal sections; ids drawn from 2 to 999 never
      // equal 0 or the marker 1.
      int[] blocks = new Random(x * 31 + z).ints(BlockSection.VOLUME, 2, 1000).toArray();
      for (int i = 0; i < blocks.length; i++) {
         // Every even index is cleared to 0 and the odd ones keep their noise.
         blocks[i] = (i & 1) == 0 ? 0 : blocks[i];
      }
      // Written after the noise so the marker block is always 1.
      blocks[y << 10 | z << 5 | x] = 1;
      return new BlockSection(blocks, null, null);
   }

   @SuppressWarnings("unchecked")
   private static Holder<ChunkStore> column(Holder<ChunkStore> section, int sectionY) {
      Holder<ChunkStore>[] sections = new Holder[10];
      sections[sectionY] = section;
      Holder<ChunkStore> column = ChunkStore.REGISTRY.newHolder();
      column.putComponent(ChunkColumn.getComponentType(), new ChunkColumn(sections));
      column.putComponent(WorldChunk.getComponentType(), new WorldChunk());
      return column;
   }

   private static Holder<ChunkStore> section(BlockSection blocks) {
      Holder<ChunkStore> section = ChunkStore.REGISTRY.newHolder();
      section.putComponent(BlockSection.getComponentType(), blocks);
      return section;
   }

   @Test
   void storesAColumnWithItsSectionEntitiesBlockComponentsAndHeightmapAcrossAReopen() throws Exception {
      Store<ChunkStore> store = this.store();
      RocksDbChunkStorageProvider provider = new RocksDbChunkStorageProvider();
      RocksDbChunkStorageProvider.RocksDbResource db = provider.initialize(store);
      UUID entity = UUID.randomUUID();
      UUID owner = UUID.randomUUID();
      // Marker at (4, 3, 7), index 3 * 1024 + 7 * 32 + 4 = 3300.
      Holder<ChunkStore> section = section(blocks(4, 3, 7));
      Holder<EntityStore> entityHolder = EntityStore.REGISTRY.newHolder();
      entityHolder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(entity));
      entityHolder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(68.5, 40.0, -90.5), new Rotation3f(0.0F, 0.0F, 0.0F)));
      section.putComponent(EntitySection.getComponentType(), new EntitySection(new ArrayList<>(List.of(entityHolder)), new HashSet<>()));
      RespawnBlock bed = new RespawnBlock();
      bed.setOwnerUUID(owner);
      Holder<ChunkStore> bedHolder = ChunkStore.REGISTRY.newHolder();
      bedHolder.putComponent(RespawnBlock.getComponentType(), bed);
      BlockComponentSection blockComponents = new BlockComponentSection();
      // The same packing as the block index, so the bed holder sits on the marker block at index
      // 3300.
      blockComponents.addBlockHolder(3 << 10 | 7 << 5 | 4, bedHolder);
      section.putComponent(BlockComponentSection.getComponentType(), blockComponents);
      TreeHeightmap tree = new TreeHeightmap();
      // A block at height 30 in section 0 and at 9 in section 3; the expected height in that
      // column is 3 * 32 + 9 = 105.
      tree.onSectionGenerated(0, single(1, 30, 2), SOLID);
      tree.onSectionGenerated(3, single(9, 9, 9), SOLID);
      // The section goes into slot 1, which is why forEachSectionY later yields only 1.
      Holder<ChunkStore> column = column(section, 1);
      column.putComponent(HeightmapColumn.getComponentType(), new HeightmapColumn(tree));
      // Saved as column (2, -3) and closed, so the checks below read only what reached the
      // database.
      provider.getSaver(db, store).saveHolder(2, -3, column).join();
      provider.close(db, store);
      assertTrue(provider.hasStoredChunks(this.world.getSavePath()));

      // The same provider is reopened on the same store; the finally block closes it even if an
      // assertion fails.
      db = provider.initialize(store);
      try {
         IChunkLoader.Cubic loader = (IChunkLoader.Cubic)provider.getLoader(db, store);
         assertEquals(LongList.of(ChunkUtil.indexChunk(2, -3)), loader.getIndexes());
         List<Integer> sectionYs = new ArrayList<>();
         loader.forEachSectionY(2, -3, sectionYs::add);
         assertEquals(List.of(1), sectionYs);

         Holder<ChunkStore> loaded = loader.loadSectionHolder(2, 1, -3).join();
         assertEquals(1, loaded.getComponent(BlockSection.getComponentType()).get(4, 3, 7));
         Holder<EntityStore> loadedEntity = loaded.getComponent(EntitySection.getComponentType()).getEntityHolders().getFirst();
         assertEquals(entity, loadedEntity.getComponent(UUIDComponent.getComponentType()).getUuid());
         assertEquals(68.5, loadedEntity.getComponent(TransformComponent.getComponentType()).getPosition().x);
         Holder<ChunkStore> loadedBed = loaded.getComponent(BlockComponentSection.getComponentType()).getBlockHolder(3 << 10 | 7 << 5 | 4);
         assertEquals(owner, loadedBed.getComponent(RespawnBlock.getComponentType()).getOwnerUUID());

         // The lower section alone cannot tell its columns' tops; the stored heightmap nodes resolve them.
         TreeHeightmap loadedTree = (TreeHeightmap)loader.loadHolder(2, -3).join().getComponent(HeightmapColumn.getComponentType()).getHeightmap();
         // Only section 0 is given back, so the column topped by section 3 stays pending until the
         // stored nodes are read.
         loadedTree.onSectionLoaded(0, single(1, 30, 2), SOLID);
         assertTrue(loadedTree.pendingResolveCount() > 0);
         loader.resolveTreeHeightmapColumns(this.world.getChunkStore(), 2, -3, loadedTree).join();
         assertEquals(0, loadedTree.pendingResolveCount());
         assertEquals(30, loadedTree.getHeight(1, 2));
         // Height 105 can only come from the stored heightmap nodes, since section 3 was never
         // loaded here.
         assertEquals(3 * 32 + 9, loadedTree.getHeight(9, 9));
      } finally {
         provider.close(db, store);
      }
   }

   @Test
   void recoversWhatIsReadableFromAnOldCopyOfADamagedDatabase() throws Exception {
      Store<ChunkStore> store = this.store();
      Path savePath = this.world.getSavePath();
      RocksDbChunkStorageProvider provider = new RocksDbChunkStorageProvider();
      RocksDbChunkStorageProvider.RocksDbResource db = provider.initialize(store);
      IChunkSaver.Cubic saver = (IChunkSaver.Cubic)provider.getSaver(db, store);
      // Each flush writes one blob file, so the two sections land in different files.
      saver.saveHolder(5, 6, column(section(blocks(1, 1, 1)), 1)).join();
      saver.flush();
      saver.saveSectionHolder(5, 2, 6, section(blocks(2, 2, 2))).join();
      saver.flush();
      provider.close(db, store);
      List<Path> blobs;
      // Sorted by name, the first blob is the one damaged below; the later assertions expect
      // section 1 to be the unreadable one.
      try (Stream<Path> files = Files.list(savePath.resolve("db"))) {
         blobs = files.filter(p -> p.toString().endsWith(".blob")).sorted().toList();
      }
      assertEquals(2, blobs.size());
      try (RandomAccessFile file = new RandomAccessFile(blobs.getFirst().toFile(), "rw")) {
         // Everything except the first and last 100 bytes is overwritten with one fixed byte.
         byte[] garbage = new byte[(int)file.length() - 200];
         java.util.Arrays.fill(garbage, (byte)0x55);
         file.seek(100L);
         file.write(garbage);
      }

      Path recoveryPath = Files.createDirectories(this.dir.resolve("recovery"));
      provider.beginRecovery(savePath, recoveryPath);
      // After beginRecovery the save path holds no stored chunks, so the fresh database starts
      // empty and old rows come only from recoveryPath.
      assertFalse(provider.hasStoredChunks(savePath));
      db = provider.initialize(store);
      // The chunk store gets the new database's saver and loader before the recovery loader opens.
      this.world.getChunkStore().setSaver(provider.getSaver(db, store));
      this.world.getChunkStore().setLoader(provider.getLoader(db, store));
      try (IChunkLoader.Cubic recovery = (IChunkLoader.Cubic)provider.getRecoveryLoader(store, recoveryPath)) {
         assertEquals(LongList.of(ChunkUtil.indexChunk(5, 6)), recovery.getIndexes());
         assertNotNull(recovery.loadHolder(5, 6).join());
         // Section 1's blob was overwritten, so its load fails and join wraps the error in a
         // CompletionException.
         assertThrows(CompletionException.class, () -> recovery.loadSectionHolder(5, 1, 6).join());
         assertEquals(1, recovery.loadSectionHolder(5, 2, 6).join().getComponent(BlockSection.getComponentType()).get(2, 2, 2));
         // A column never saved loads as null rather than failing.
         assertNull(recovery.loadHolder(7, 7).join());
         // A copied column that is saved again keeps what was saved when it loads again.
         BlockSection changed = blocks(2, 2, 2);
         // Places block 1 at (3, 3, 3) so the reload below can tell the new save from the copied
         // one.
         changed.set(3, 3, 3, 1, 0, 0);
         ((IChunkSaver.Cubic)provider.getSaver(db, store)).saveSectionHolder(5, 2, 6, section(changed)).join();
         assertNotNull(recovery.loadHolder(5, 6).join());
         // The recovery loader returns the newly saved section, not the old copy.
         assertEquals(1, recovery.loadSectionHolder(5, 2, 6).join().getComponent(BlockSection.getComponentType()).get(3, 3, 3));
      }

      // The readable rows now live in the new database.
      IChunkLoader.Cubic loader = (IChunkLoader.Cubic)provider.getLoader(db, store);
      assertEquals(LongList.of(ChunkUtil.indexChunk(5, 6)), loader.getIndexes());
      assertEquals(1, loader.loadSectionHolder(5, 2, 6).join().getComponent(BlockSection.getComponentType()).get(2, 2, 2));
      provider.close(db, store);
   }

   @Test
   void migrationFromTheEmptyStorageBacksTheWorldUpFirst() throws Exception {
      Store<ChunkStore> store = this.store();
      new Universe(this.dir.resolve("universe"));
      // An unrelated file in the world folder proves the backup zips the folder as it stood.
      Files.writeString(Files.createDirectories(this.world.getSavePath()).resolve("notes.txt"), "kept");
      RocksDbChunkStorageProvider rocks = new RocksDbChunkStorageProvider();
      List<Path> backupsAtCommit = new ArrayList<>();
      Path backups = this.dir.resolve("backup/migration");

      // The callback runs at commit and snapshots the backup zips present at that moment.
      RocksDbChunkStorageProvider.RocksDbResource db = (RocksDbChunkStorageProvider.RocksDbResource)ChunkStorageMigration.migrate(
         store, new EmptyChunkStorageProvider(), rocks, () -> backupsAtCommit.addAll(list(backups))
      );
      rocks.close(db, store);

      // A single zip at commit means the backup was written before the migration committed.
      assertEquals(1, backupsAtCommit.size());
      assertTrue(rocks.hasStoredChunks(this.world.getSavePath()));
      try (ZipFile zip = new ZipFile(backupsAtCommit.getFirst().toFile())) {
         assertEquals("kept", new String(zip.getInputStream(zip.getEntry("worlds/test/notes.txt")).readAllBytes(), StandardCharsets.UTF_8));
         String config = new String(zip.getInputStream(zip.getEntry("worlds/test/config.json")).readAllBytes(), StandardCharsets.UTF_8);
         // Whitespace is stripped so only the JSON content is matched; the backed-up config still
         // names Empty.
         assertTrue(config.replaceAll("\\s", "").contains("\"ChunkStorage\":{\"Type\":\"Empty\"}"), config);
         // Taken before the new storage existed.
         assertTrue(zip.stream().map(ZipEntry::getName).noneMatch(name -> name.startsWith("worlds/test/db/")));
      }
   }

   @Test
   void theDefaultWorldReadsItsChunksBackAfterARestart() throws Exception {
      this.store();
      long index = ChunkUtil.indexChunk(2, -3);
      this.storeOneColumn();
      // A default WorldConfig put the column under the save path's db folder.
      assertTrue(Files.isDirectory(this.world.getSavePath().resolve("db")));

      // Restarted without a generator: the column can only come from storage.
      this.world = new World("test", this.world.getSavePath(), new WorldConfig());
      // The previous world was already stopped by storeOneColumn, so only this one is running.
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      assertNotNull(chunks.getChunkReferenceAsync(index).get(10L, TimeUnit.SECONDS));
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAsync(2, 0, -3).get(10L, TimeUnit.SECONDS);
      // The generator put block 1 at (5, 10, 6) of section (2, 0, -3); reading it back proves it
      // came from storage.
      assertEquals(1, chunks.getStore().getComponentConcurrent(sectionRef, BlockSection.getComponentType()).get(5, 10, 6));
   }

   @Test
   void aWorldWhoseConfigNamesAnotherStorageMigratesAfterABackupAndRecordsIt() throws Exception {
      this.store();
      new Universe(this.dir.resolve("universe"));
      this.storeOneColumn();
      Path savePath = this.world.getSavePath();
      WorldConfig empty = new WorldConfig();
      // The config names Empty while the stored data is RocksDB, so starting the world migrates
      // it.
      empty.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", savePath, empty);
      this.world.start().get(10L, TimeUnit.SECONDS);
      // Exactly one backup zip was written for this migration.
      assertEquals(1, list(this.dir.resolve("backup/migration")).size());
      assertInstanceOf(EmptyChunkStorageProvider.class, this.world.getChunkStore().loadRecordedStorage());
      this.world.stop().join();

      // A default config names RocksDB again, so this start migrates back, and the recorded
      // storage follows.
      this.world = new World("test", savePath, new WorldConfig());
      this.world.start().get(10L, TimeUnit.SECONDS);
      assertInstanceOf(RocksDbChunkStorageProvider.class, this.world.getChunkStore().loadRecordedStorage());
   }

   @Test
   void aFailedBackupKeepsThePreviousStorage() throws Exception {
      // A regular file stands where the backup folder should be, so the backup cannot be written.
      Path notAFolder = Files.writeString(this.dir.resolve("backups"), "");
      // Backslashes are doubled so a Windows path stays a valid JSON string; the file is written
      // before store() creates the server.
      Files.writeString(this.dir.resolve("config.json"), "{\"Backup\": {\"Directory\": \"" + notAFolder.toString().replace("\\", "\\\\") + "\"}}");
      this.store();
      new Universe(this.dir.resolve("universe"));
      this.storeOneColumn();
      WorldConfig empty = new WorldConfig();
      empty.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.world.getSavePath(), empty);
      this.world.start().get(10L, TimeUnit.SECONDS);

      // The config's provider is set back to RocksDB, and the column stored before still loads.
      assertInstanceOf(RocksDbChunkStorageProvider.class, empty.getChunkStorageProvider());
      assertInstanceOf(RocksDbChunkStorageProvider.class, this.world.getChunkStore().loadRecordedStorage());
      assertNotNull(this.world.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunk(2, -3)).get(10L, TimeUnit.SECONDS));
   }

   @Test
   void withRecoveryModeADamagedDatabaseStartsFreshWithTheColumnsStillReadable() throws Exception {
      Store<ChunkStore> store = this.store();
      Path savePath = this.world.getSavePath();
      RocksDbChunkStorageProvider provider = new RocksDbChunkStorageProvider();
      RocksDbChunkStorageProvider.RocksDbResource db = provider.initialize(store);
      IChunkSaver.Cubic saver = (IChunkSaver.Cubic)provider.getSaver(db, store);
      saver.saveHolder(5, 6, column(section(blocks(1, 1, 1)), 1)).join();
      saver.flush();
      // Table files from the first flush are kept as they are; only the ones from the later flush
      // get overwritten.
      List<Path> intact = tables(savePath.resolve("db"));
      saver.saveSectionHolder(0, 0, 0, section(blocks(3, 3, 3))).join();
      saver.saveSectionHolder(5, 2, 6, section(blocks(2, 2, 2))).join();
      saver.flush();
      provider.close(db, store);
      // Random bytes over the table file of the second flush, whose keys span the column (5, 6).
      for (Path table : tables(savePath.resolve("db"))) {
         if (!intact.contains(table)) {
            byte[] garbage = new byte[(int)Files.size(table)];
            // A fixed seed makes the overwritten bytes the same on every run.
            new Random(1L).nextBytes(garbage);
            Files.write(table, garbage);
         }
      }

      // Without the option, start fails and the cause's message names --recovery-mode.
      ExecutionException plain = assertThrows(ExecutionException.class, () -> new World("test", savePath, new WorldConfig()).start().get(10L, TimeUnit.SECONDS));
      assertTrue(plain.getCause().getMessage().contains("--recovery-mode"), plain.getCause().getMessage());
      // Options are global, so the finally block parses an empty list again to keep later tests
      // out of recovery mode.
      Options.parse("--recovery-mode");
      try {
         this.world = new World("test", savePath, new WorldConfig());
         this.world.start().get(10L, TimeUnit.SECONDS);
      } finally {
         Options.parse();
      }

      // The column is copied into the fresh storage as it loads; its section in the damaged file is lost.
      assertNotNull(this.world.getChunkStore().getLoader().loadHolder(5, 6).get(10L, TimeUnit.SECONDS));
      assertTrue(Files.isDirectory(savePath.resolve("db")));
   }

   /** Starts the world on RocksDB, generates and saves the column (2, -3), and stops the world. */
   private void storeOneColumn() throws Exception {
      // The generator is set after start; requesting section (2, 0, -3) generates it, and stopping
      // the world saves it.
      this.world.start().get(10L, TimeUnit.SECONDS);
      this.world.getChunkStore().setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      assertNotNull(this.world.getChunkStore().getChunkSectionReferenceAsync(2, 0, -3).get(10L, TimeUnit.SECONDS));
      this.world.stop().join();
   }

   private static List<Path> tables(Path directory) throws IOException {
      try (Stream<Path> files = Files.list(directory)) {
         return files.filter(p -> p.toString().endsWith(".sst")).toList();
      }
   }

   /**
    * An IOException, such as a folder that does not exist yet, gives an empty list, so a check
    * made before any backup counts 0.
    */
   private static List<Path> list(Path directory) {
      try (Stream<Path> files = Files.list(directory)) {
         return files.filter(p -> p.toString().endsWith(".zip")).toList();
      } catch (IOException e) {
         return List.of();
      }
   }
}
