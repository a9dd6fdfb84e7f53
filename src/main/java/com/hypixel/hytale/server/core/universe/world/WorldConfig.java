/*
 * Holds one world's settings and ties each to a named key in CODEC. CODEC builds an instance with
 * the no-argument constructor, so the defaults below are the starting values, and each key's
 * lambda then writes its field. The storage and generator entries decode through their interfaces'
 * polymorphic codecs, and the static block adds the empty storage provider to the storage codec.
 * Only the two provider setters raise the volatile changed flag that a saver reads and clears
 * through consumeChanged. The transient flags and the chunk settings are not codec keys, so they
 * never reach the saved form.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.config.CrashRecoveryConfig;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The saved settings of one world (its config.json): seed, chunk storage and generator (each chosen by its codec id),
 * what ticks, saves and unloads, and the gameplay switches.
 */
public class WorldConfig {
   /**
    * The key names are the saved format, and several differ from their fields: IsSavingChunks
    * writes canSaveChunks and IsUnloadingChunks writes canUnloadChunks. A field can be renamed
    * freely, but renaming a key changes which stored value decodes into it.
    */
   @Nonnull
   public static final BuilderCodec<WorldConfig> CODEC = BuilderCodec.builder(WorldConfig.class, WorldConfig::new)
      .append(new KeyedCodec<>("DisplayName", Codec.STRING), (o, v) -> o.displayName = v, o -> o.displayName)
      .add()
      .append(new KeyedCodec<>("Seed", Codec.LONG), (o, v) -> o.seed = v, o -> o.seed)
      .add()
      .append(new KeyedCodec<>("ChunkStorage", IChunkStorageProvider.CODEC), (o, v) -> o.chunkStorageProvider = v, o -> o.chunkStorageProvider)
      .add()
      .append(new KeyedCodec<>("WorldGen", IWorldGenProvider.CODEC), (o, v) -> o.worldGenProvider = v, o -> o.worldGenProvider)
      .add()
      .append(new KeyedCodec<>("CrashRecovery", CrashRecoveryConfig.CODEC), (o, v) -> o.crashRecovery = v, o -> o.crashRecovery)
      .add()
      .append(new KeyedCodec<>("IsTicking", Codec.BOOLEAN), (o, v) -> o.ticking = v, o -> o.ticking)
      .add()
      .append(new KeyedCodec<>("IsBlockTicking", Codec.BOOLEAN), (o, v) -> o.blockTicking = v, o -> o.blockTicking)
      .add()
      .append(new KeyedCodec<>("IsPvpEnabled", Codec.BOOLEAN), (o, v) -> o.pvpEnabled = v, o -> o.pvpEnabled)
      .add()
      .append(new KeyedCodec<>("IsGameTimePaused", Codec.BOOLEAN), (o, v) -> o.gameTimePaused = v, o -> o.gameTimePaused)
      .add()
      .append(new KeyedCodec<>("IsSpawningNPC", Codec.BOOLEAN), (o, v) -> o.spawningNPC = v, o -> o.spawningNPC)
      .add()
      .append(new KeyedCodec<>("IsSpawnMarkersEnabled", Codec.BOOLEAN), (o, v) -> o.spawnMarkersEnabled = v, o -> o.spawnMarkersEnabled)
      .add()
      .append(new KeyedCodec<>("IsAllNPCFrozen", Codec.BOOLEAN), (o, v) -> o.allNPCFrozen = v, o -> o.allNPCFrozen)
      .add()
      .append(new KeyedCodec<>("IsSavingPlayers", Codec.BOOLEAN), (o, v) -> o.savingPlayers = v, o -> o.savingPlayers)
      .add()
      .append(new KeyedCodec<>("IsSavingChunks", Codec.BOOLEAN), (o, v) -> o.canSaveChunks = v, o -> o.canSaveChunks)
      .add()
      .append(new KeyedCodec<>("SaveNewChunks", Codec.BOOLEAN), (o, v) -> o.saveNewChunks = v, o -> o.saveNewChunks)
      .add()
      .append(new KeyedCodec<>("IsUnloadingChunks", Codec.BOOLEAN), (o, v) -> o.canUnloadChunks = v, o -> o.canUnloadChunks)
      .add()
      .append(new KeyedCodec<>("DeleteOnRemove", Codec.BOOLEAN), (o, v) -> o.deleteOnRemove = v, o -> o.deleteOnRemove)
      .add()
      .append(new KeyedCodec<>("GameMode", new EnumCodec<>(GameMode.class)), (o, v) -> o.gameMode = v, o -> o.gameMode)
      .add()
      .append(new KeyedCodec<>("GameplayConfig", Codec.STRING), (o, v) -> o.gameplayConfig = v, o -> o.gameplayConfig)
      .add()
      .append(new KeyedCodec<>("SeasonalModelAttachments", Codec.BOOLEAN), (o, v) -> o.seasonalModelAttachments = v, o -> o.seasonalModelAttachments)
      .add()
      .build();

   static {
      // Runs during class initialization, after CODEC above is assigned; the ChunkStorage key
      // refers to the same IChunkStorageProvider.CODEC object that receives this registration, so
      // an entry naming this id decodes to the empty provider.
      IChunkStorageProvider.CODEC.register(EmptyChunkStorageProvider.ID, EmptyChunkStorageProvider.class, EmptyChunkStorageProvider.CODEC);
   }

   @Nullable
   private String displayName;
   /**
    * Starts as the clock time in milliseconds at construction, so configs built without a decoded
    * Seed get different seeds unless they are built in the same millisecond.
    */
   private long seed = System.currentTimeMillis();
   @Nullable
   private IChunkStorageProvider<?> chunkStorageProvider;
   @Nullable
   private IWorldGenProvider worldGenProvider;
   @Nullable
   private CrashRecoveryConfig crashRecovery;
   private boolean ticking = true;
   private boolean blockTicking = true;
   private boolean pvpEnabled;
   private boolean gameTimePaused;
   private boolean spawningNPC = true;
   private boolean spawnMarkersEnabled = true;
   private boolean allNPCFrozen;
   private boolean savingPlayers = true;
   private boolean canSaveChunks = true;
   private boolean saveNewChunks = true;
   private boolean canUnloadChunks = true;
   private boolean deleteOnRemove;
   @Nonnull
   private GameMode gameMode = GameMode.Adventure;
   @Nullable
   private String gameplayConfig;
   private boolean seasonalModelAttachments = true;
   /**
    * Final and created with each config, so getChunkConfig never returns null; it is not a codec
    * key, so its region is neither read from nor written to the saved settings.
    */
   private final WorldConfig.ChunkConfig chunkConfig = new WorldConfig.ChunkConfig();
   /**
    * Both transient flags are outside CODEC and live only in memory; savingConfig starts true and
    * changed starts false.
    */
   private transient boolean savingConfig = true;
   /**
    * Volatile, so a flag raised by markChanged on one thread is visible to the thread that calls
    * consumeChanged.
    */
   private transient volatile boolean changed;

   /**
    * "my_world" becomes "My World".
    */
   @Nonnull
   public static String formatDisplayName(@Nonnull String name) {
      // The output has exactly one character per input character, because separators become single
      // spaces and are never removed or merged, so the builder is sized to the input.
      StringBuilder out = new StringBuilder(name.length());
      // Starts true so the first character is capitalized; each separator sets it again and any
      // other character clears it, so only the first letter after a separator changes case, e.g.
      // "myWORLD" becomes "MyWORLD" and "a--b" becomes "A  B".
      boolean upper = true;

      for (char c : name.toCharArray()) {
         if (c == '_' || c == '-' || c == ' ') {
            out.append(' ');
            upper = true;
         } else {
            out.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
         }
      }

      // An empty name gives an empty string, and a leading separator gives a leading space, e.g.
      // "_x" becomes " X".
      return out.toString();
   }

   @Nullable
   public String getDisplayName() {
      return this.displayName;
   }

   public long getSeed() {
      return this.seed;
   }

   @Nullable
   public IChunkStorageProvider<?> getChunkStorageProvider() {
      return this.chunkStorageProvider;
   }

   public void setChunkStorageProvider(@Nullable IChunkStorageProvider<?> chunkStorageProvider) {
      this.chunkStorageProvider = chunkStorageProvider;
      // Unlike the boolean setters, this raises the changed flag, so the next consumeChanged
      // reports the new provider.
      this.markChanged();
   }

   @Nullable
   public IWorldGenProvider getWorldGenProvider() {
      return this.worldGenProvider;
   }

   public void setWorldGenProvider(@Nullable IWorldGenProvider worldGenProvider) {
      this.worldGenProvider = worldGenProvider;
      // Raises the changed flag for the same reason as setChunkStorageProvider.
      this.markChanged();
   }

   @Nullable
   public CrashRecoveryConfig getCrashRecovery() {
      return this.crashRecovery;
   }

   @Nonnull
   public WorldConfig.ChunkConfig getChunkConfig() {
      return this.chunkConfig;
   }

   public boolean isTicking() {
      return this.ticking;
   }

   /**
    * The boolean, game mode and gameplay setters write only their field and never call
    * markChanged, so consumeChanged does not report these changes.
    */
   public void setTicking(boolean ticking) {
      this.ticking = ticking;
   }

   public boolean isBlockTicking() {
      return this.blockTicking;
   }

   public void setBlockTicking(boolean blockTicking) {
      this.blockTicking = blockTicking;
   }

   public boolean isPvpEnabled() {
      return this.pvpEnabled;
   }

   public void setPvpEnabled(boolean pvpEnabled) {
      this.pvpEnabled = pvpEnabled;
   }

   public boolean isGameTimePaused() {
      return this.gameTimePaused;
   }

   public void setGameTimePaused(boolean gameTimePaused) {
      this.gameTimePaused = gameTimePaused;
   }

   public boolean isSpawningNPC() {
      return this.spawningNPC;
   }

   public void setSpawningNPC(boolean spawningNPC) {
      this.spawningNPC = spawningNPC;
   }

   public boolean isSpawnMarkersEnabled() {
      return this.spawnMarkersEnabled;
   }

   public void setIsSpawnMarkersEnabled(boolean spawnMarkersEnabled) {
      this.spawnMarkersEnabled = spawnMarkersEnabled;
   }

   public boolean isAllNPCFrozen() {
      return this.allNPCFrozen;
   }

   public void setIsAllNPCFrozen(boolean allNPCFrozen) {
      this.allNPCFrozen = allNPCFrozen;
   }

   public boolean isSavingPlayers() {
      return this.savingPlayers;
   }

   public void setSavingPlayers(boolean savingPlayers) {
      this.savingPlayers = savingPlayers;
   }

   public boolean canSaveChunks() {
      return this.canSaveChunks;
   }

   public void setCanSaveChunks(boolean canSaveChunks) {
      this.canSaveChunks = canSaveChunks;
   }

   /**
    * No setter writes this flag; it comes only from the SaveNewChunks key or the default true.
    */
   public boolean shouldSaveNewChunks() {
      return this.saveNewChunks;
   }

   public boolean canUnloadChunks() {
      return this.canUnloadChunks;
   }

   public void setCanUnloadChunks(boolean canUnloadChunks) {
      this.canUnloadChunks = canUnloadChunks;
   }

   /**
    * Like shouldSaveNewChunks, this comes only from its key, DeleteOnRemove, or the false default.
    */
   public boolean isDeleteOnRemove() {
      return this.deleteOnRemove;
   }

   @Nonnull
   public GameMode getGameMode() {
      return this.gameMode;
   }

   public void setGameMode(@Nonnull GameMode gameMode) {
      this.gameMode = gameMode;
   }

   @Nullable
   public String getGameplayConfig() {
      return this.gameplayConfig;
   }

   public void setGameplayConfig(@Nullable String gameplayConfig) {
      this.gameplayConfig = gameplayConfig;
   }

   public boolean isSeasonalModelAttachmentsEnabled() {
      return this.seasonalModelAttachments;
   }

   /**
    * False for a world whose config lives only in memory.
    */
   public boolean isSavingConfig() {
      return this.savingConfig;
   }

   public void markChanged() {
      this.changed = true;
   }

   /**
    * True once after each change, so the caller saves the config once.
    */
   public boolean consumeChanged() {
      // Reads the flag, then clears it: after two markChanged calls the first consume returns true
      // and the next returns false until markChanged runs again.
      boolean was = this.changed;
      this.changed = false;
      return was;
   }

   /**
    * Chunk settings: a region (block coordinates) whose sections never unload.
    */
   public static class ChunkConfig {
      /**
       * Starts null and no method here assigns it, so getKeepLoadedRegion returns null for the
       * ChunkConfig that WorldConfig creates.
       */
      @Nullable
      private Box keepLoadedRegion;

      @Nullable
      public Box getKeepLoadedRegion() {
         return this.keepLoadedRegion;
      }
   }
}
