package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.fastutil.ints.Int2ObjectConcurrentHashMap;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ShutdownReason;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.ChunkMigrations;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.util.backup.WorldBackup;
import com.hypixel.hytale.sneakythrow.SneakyThrow;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Moves the chunks of a world from one chunk storage provider to another, and runs the pending chunk migrations on
 * the way.
 *
 * <p>The pipeline per column is:
 * <ol>
 *   <li>Read the column from the old storage.</li>
 *   <li>Migrate the column and take its section holders out of it.</li>
 *   <li>Load the stored sections that the column needs, or all of them for a legacy destination.</li>
 *   <li>Split the column into its sections and migrate the sections.</li>
 *   <li>Write the column and its sections to the new storage.</li>
 * </ol>
 */
public final class ChunkStorageMigration {
    private ChunkStorageMigration() {
    }

    /**
     * Backs up the world, then migrates its chunks from {@code from} to {@code to}.
     *
     * <p>If the backup fails, the migration does not run.
     *
     * @param store   store of the chunk data
     * @param from    provider of the old storage
     * @param to      provider of the new storage
     * @param commit  passed on to {@code to}, to record the new storage
     * @return the result of the migration of {@code to}
     * @throws ChunkStorageMigrationException if the backup or the migration fails
     */
    @Nonnull
    public static Object migrate(
            @Nonnull Store<ChunkStore> store,
            @Nonnull IChunkStorageProvider<?> from,
            @Nonnull IChunkStorageProvider<?> to,
            @Nonnull Runnable commit) throws ChunkStorageMigrationException {
        World world = store.getExternalData().getWorld();
        if (Constants.SINGLEPLAYER) {
            HytaleServer.get().reportSingleplayerStatus(
                    Message.translation("client.gameLoadingView.status.backingUpWorld").param("name", world.getName()));
        }
        Path backup;
        try {
            // The backup runs before any chunk is touched. If it fails, migrateFrom is never
            // called.
            backup = WorldBackup.createStorageMigrationBackup(world, from);
        } catch (IOException | RuntimeException e) {
            throw new ChunkStorageMigrationException(
                    ChunkStorageMigrationException.Reason.BACKUP,
                    "Failed to back up the world before the chunk storage migration",
                    e
            );
        }
        world.getLogger().atInfo().log(
                "Backed up the world to %s before migrating its chunk storage from %s to %s",
                backup, nameOf(from), nameOf(to)
        );

        return to.migrateFrom(store, from, commit);
    }

    /**
     * Records that a world keeps its previous chunk storage, because its storage migration failed, and saves that in
     * the world config if the world saves its config.
     *
     * <p>In single player, shuts down the server with a message that explains the failure.
     *
     * @param world   world that keeps its previous chunk storage
     * @param from    previous chunk storage that the world keeps
     * @param to      chunk storage that the migration could not reach
     * @param failure failure that aborted the migration
     */
    public static void keepPreviousStorage(
            @Nonnull World world,
            @Nonnull IChunkStorageProvider<?> from,
            @Nonnull IChunkStorageProvider<?> to,
            @Nonnull ChunkStorageMigrationException failure) {
        HytaleLogger logger = world.getLogger();
        logger.atWarning().withCause(failure).log(
                "Could not migrate the chunk storage of world %s from %s to %s. The world keeps its unchanged %s"
                        + " chunk storage. %s",
                world.getName(),
                nameOf(from),
                nameOf(to),
                nameOf(from),
                adviceFor(failure.getReason())
        );

        // The in-memory config falls back to the old storage even when the config is not saved or
        // the save fails.
        world.getWorldConfig().setChunkStorageProvider(from);
        if (world.getWorldConfig().isSavingConfig()) {
            try {
                Universe.get().getWorldConfigProvider()
                        .save(world.getSavePath(), world.getWorldConfig(), world)
                        .join();
            } catch (RuntimeException e) {
                logger.atWarning().withCause(e).log(
                        "Failed to save the config of world %s with its previous chunk storage",
                        world.getName()
                );
            }
        }

        if (Constants.SINGLEPLAYER) {
            String displayName = world.getWorldConfig().getDisplayName();
            Message message = Message.translation(messageKeyFor(failure.getReason()))
                    .param("world", displayName != null ? Message.translation(displayName) : Message.raw(WorldConfig.formatDisplayName(world.getName())))
                    .param("detail", detailOf(failure));
            HytaleServer.get().shutdownServer(ShutdownReason.STORAGE_MIGRATION_ERROR.withMessage(message));
        }
    }

    /**
     * Returns the message of a migration failure, followed by the message of its root cause when that adds anything.
     *
     * <p>The walk to the root cause stops at a cause that refers to itself.
     *
     * @param failure failure that aborted the migration
     */
    @Nonnull
    static String detailOf(@Nonnull Throwable failure) {
        Throwable root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }

        // A null message becomes the text "null". The root message is appended only when it
        // differs from the failure itself and is not already part of the message. For example,
        // "Failed to read column (1, 2)" with the root message "disk full" gives "Failed to read
        // column (1, 2): disk full".
        String message = String.valueOf(failure.getMessage());
        String rootMessage = root.getMessage();
        if (root != failure && rootMessage != null && !message.contains(rootMessage)) {
            return message + ": " + rootMessage;
        }
        return message;
    }

    @Nonnull
    private static String adviceFor(@Nonnull ChunkStorageMigrationException.Reason reason) {
        // The switch has no default, so adding a Reason breaks compilation here until that reason
        // has advice.
        return switch (reason) {
            case READ -> "Repair the world with --verify-worlds and --recovery-mode, or restore a backup, before you"
                    + " change its chunk storage again.";
            case WRITE -> "Check that the disk has free space and is writable before you change the chunk storage"
                    + " again.";
            case UNSUPPORTED -> "The new chunk storage cannot hold all of the world's chunks.";
            case BACKUP -> "Check that the backup directory is writable and that the disk has free space before you"
                    + " change the chunk storage again.";
        };
    }

    @Nonnull
    private static String messageKeyFor(@Nonnull ChunkStorageMigrationException.Reason reason) {
        // Same as adviceFor: every Reason needs its own message key.
        return switch (reason) {
            case READ -> "client.disconnection.shutdownReason.storageMigration.read";
            case WRITE -> "client.disconnection.shutdownReason.storageMigration.write";
            case UNSUPPORTED -> "client.disconnection.shutdownReason.storageMigration.unsupported";
            case BACKUP -> "client.disconnection.shutdownReason.storageMigration.backup";
        };
    }

    /**
     * Migrates all chunks from {@code from} to {@code to}, reporting the progress in single player.
     *
     * @param store   store of the chunk data
     * @param from    provider of the old storage
     * @param to      provider of the new storage
     * @param commit  runs once all chunks are copied, before the old storage is deleted
     * @param <From>  data of the old storage
     * @param <To>    data of the new storage
     * @return the data of the new storage
     * @throws ChunkStorageMigrationException if migrating the chunks fails
     */
    @Nonnull
    public static <From, To> To copy(
            @Nonnull Store<ChunkStore> store,
            @Nonnull IChunkStorageProvider<From> from,
            @Nonnull IChunkStorageProvider<To> to,
            @Nonnull Runnable commit) throws ChunkStorageMigrationException {
        World world = store.getExternalData().getWorld();
        // One snapshot of the migrations serves the whole copy.
        ChunkMigrator migrations = ChunkMigrator.of(ChunkMigrations.Snapshot.of(world));
        ProgressListener progress = (chunks, total) -> {
            if (!Constants.SINGLEPLAYER) {
                return;
            }
            HytaleServer.get().reportSingleplayerStatus(
                    Message.translation("client.gameLoadingView.status.migratingChunks").param("name", world.getName()),
                    MathUtil.round((double) chunks / Math.max(1, total), 2) * 100D
            );
        };
        return copy(store, world.getLogger(), from, to, commit, (loader, saver, replaceColumns) ->
                new Copy(world.getLogger(), migrations, loader, saver, nameOf(to), replaceColumns, progress).run()
        );
    }

    /**
     * Migrates all chunks of the world's current chunk storage in place, then flushes and compacts the storage.
     *
     * @param world    world to migrate
     * @param progress progress of the migration
     * @return the number of migrated chunks
     * @throws ChunkStorageMigrationException if migrating the chunks fails
     * @throws IllegalStateException          if the chunk storage is not open
     */
    public static int migrateInPlace(@Nonnull World world, @Nonnull ProgressListener progress) throws ChunkStorageMigrationException {
        ChunkStore chunkStore = world.getChunkStore();
        IChunkLoader loader = chunkStore.getLoader();
        IChunkSaver saver = chunkStore.getSaver();
        if (loader == null || saver == null) {
            throw new IllegalStateException("The chunk storage of world " + world.getName() + " is not open");
        }

        String storageName = nameOf(world.getWorldConfig().getChunkStorageProvider());
        ChunkMigrator migrations = ChunkMigrator.of(ChunkMigrations.Snapshot.of(world));
        // Reads and writes the same storage, so no columns are removed first and replaceColumns is
        // false.
        int columns = new Copy(world.getLogger(), migrations, loader, saver, storageName, false, progress).run();
        try {
            // Flushed before the compaction, so the compaction sees every written chunk.
            saver.flush();
        } catch (IOException | RuntimeException e) {
            throw new ChunkStorageMigrationException(
                    ChunkStorageMigrationException.Reason.WRITE,
                    "Failed to flush the " + storageName + " chunk storage",
                    e
            );
        }
        // Returns the count even when the compaction fails, because that failure is only logged.
        compact(world);
        return columns;
    }

    /**
     * Compacts the chunk storage of a world and waits for it. A failure is only logged.
     *
     * @param world world to compact
     */
    public static void compact(@Nonnull World world) {
        IChunkSaver saver = world.getChunkStore().getSaver();
        if (saver == null) {
            return;
        }
        try {
            // Blocks until the compaction ends.
            saver.compact(null).join();
        } catch (RuntimeException e) {
            world.getLogger().atWarning().withCause(e).log(
                    "Failed to compact the chunk storage of world %s",
                    world.getName()
            );
        }
    }

    /**
     * Copies all chunks from {@code from} to {@code to} with {@code copier}.
     *
     * <p>Opens both storages, checks whether the destination already holds chunks, copies and flushes, then runs
     * {@code commit}. If any of that fails, the destination is deleted when it held no chunks before and closed
     * otherwise, the old storage is closed, and the failure propagates.
     *
     * <p>After a successful copy, the migration of the destination is finished, the old storage is deleted, and the
     * destination is compacted in the background.
     *
     * @param store    store of the chunk data
     * @param logger   logger of the migration
     * @param from     provider of the old storage
     * @param to       provider of the new storage
     * @param commit   runs once all chunks are copied, before the old storage is deleted
     * @param copier   copies the chunks from a loader of the old storage to a saver of the new one
     * @param <From>   data of the old storage
     * @param <To>     data of the new storage
     * @return the data of the new storage
     * @throws ChunkStorageMigrationException if migrating the chunks fails
     */
    @Nonnull
    static <From, To> To copy(
            @Nonnull Store<ChunkStore> store,
            @Nonnull HytaleLogger logger,
            @Nonnull IChunkStorageProvider<From> from,
            @Nonnull IChunkStorageProvider<To> to,
            @Nonnull Runnable commit,
            @Nonnull ChunkCopier copier) throws ChunkStorageMigrationException {
        // Checked before either storage is opened, and reported as an IllegalArgumentException
        // rather than a migration failure.
        if (IChunkStorageProvider.sameStorage(from, to)) {
            throw new IllegalArgumentException("A switch from the " + nameOf(from) + " to the " + nameOf(to)
                    + " chunk storage needs no migration");
        }

        From fromData;
        try {
            fromData = from.initializeForMigration(store);
        } catch (IOException | RuntimeException | LinkageError e) {
            throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.READ, "Failed to open the " + nameOf(from) + " chunk storage", e);
        }

        To toData;
        try {
            toData = to.initializeForMigration(store);
        } catch (IOException | RuntimeException | LinkageError e) {
            // The old storage is already open at this point and must be closed before the failure
            // propagates.
            closeQuietly(logger, from, fromData, store);
            throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.WRITE, "Failed to open the " + nameOf(to) + " chunk storage", e);
        }

        // Stays UNKNOWN if checking the destination fails, so that a failure never deletes a destination that may
        // have held chunks.
        DestinationContents destination = DestinationContents.UNKNOWN;
        // Picks the reason for a throwable that is not already a ChunkStorageMigrationException.
        // Before the flush succeeds such a failure counts as READ, and after it, for example when
        // closing the saver throws, it counts as WRITE.
        boolean copied = false;
        try {
            destination = holdsNoChunks(to, toData, store) ? DestinationContents.EMPTY : DestinationContents.HELD_CHUNKS;
            if (destination == DestinationContents.HELD_CHUNKS) {
                logger.atWarning().log(
                        "The %s chunk storage already holds chunks. The migration replaces the columns"
                                + " that %s also has, and keeps the others.",
                        nameOf(to), nameOf(from)
                );
            }
            // The loader and saver are closed before commit runs. A failure while closing them
            // lands in the catch below like any other copy failure.
            try (IChunkLoader loader = from.getLoader(fromData, store);
                 IChunkSaver saver = openSaver(to, toData, store)) {
                // Columns are replaced only when the destination is known to have held chunks.
                // UNKNOWN cannot reach this line, because the check has already thrown.
                copier.copy(loader, saver, destination == DestinationContents.HELD_CHUNKS);
                try {
                    saver.flush();
                    copied = true;
                } catch (IOException | RuntimeException e) {
                    throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.WRITE, "Failed to flush the " + nameOf(to) + " chunk storage", e);
                }
            }
            try {
                commit.run();
            } catch (RuntimeException e) {
                throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.WRITE, "Failed to record that the world uses the " + nameOf(to) + " chunk storage", e);
            }
        } catch (Throwable t) {
            discardMigrationOutput(logger, to, toData, store, destination, t);
            closeQuietly(logger, from, fromData, store);
            if (t instanceof VirtualMachineError error) {
                throw error;
            }
            throw asFailure(t, copied ? ChunkStorageMigrationException.Reason.WRITE : ChunkStorageMigrationException.Reason.READ);
        }

        // The copy is complete, flushed and committed.
        to.finishMigration(toData, store);

        try {
            // The world already uses the new storage here, so a failed delete is only logged and
            // the migration still succeeds.
            from.delete(fromData, store);
        } catch (IOException | RuntimeException e) {
            logger.atWarning().withCause(e).log(
                    "Failed to delete the previous %s chunk storage. Its files stay on disk.",
                    nameOf(from)
            );
        }

        // The compaction runs in the background with its own saver, which is closed once the compaction ends.
        try {
            // This saver is not closed by try-with-resources. The completion callback below closes
            // it once the compaction ends.
            IChunkSaver saver = to.getSaver(toData, store);
            CompletableFuture<Void> compaction;
            try {
                compaction = saver.compact(null);
            } catch (RuntimeException e) {
                // A compaction that throws on start still reaches the callback, so its saver is
                // still closed.
                compaction = CompletableFuture.failedFuture(e);
            }
            compaction.whenComplete((v, t) -> {
                if (t != null) {
                    logger.atWarning().withCause(t).log("Final compaction of the migrated chunk storage failed");
                } else {
                    logger.atInfo().log("Compaction of the migrated chunk storage complete");
                }
                try {
                    saver.close();
                } catch (IOException e) {
                    logger.atWarning().withCause(e).log("Failed to close the saver of the final compaction");
                }
            });
        } catch (IOException | RuntimeException e) {
            logger.atWarning().withCause(e).log("Failed to start the compaction of the migrated chunk storage");
        }
        // Returns without waiting for the compaction to finish.
        return toData;
    }

    /**
     * Opens the saver of the destination storage. A failure is a write failure of the migration.
     */
    @Nonnull
    private static <To> IChunkSaver openSaver(
            @Nonnull IChunkStorageProvider<To> to,
            @Nonnull To toData,
            @Nonnull Store<ChunkStore> store) throws ChunkStorageMigrationException {
        try {
            return to.getSaver(toData, store);
        } catch (IOException | RuntimeException e) {
            throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.WRITE, "Failed to open the " + nameOf(to) + " chunk storage for writing", e);
        }
    }

    /**
     * Whether the destination storage holds no chunks, judged by its stored columns and, for a cubic storage, its
     * stored sections.
     */
    private static <To> boolean holdsNoChunks(
            @Nonnull IChunkStorageProvider<To> to,
            @Nonnull To toData,
            @Nonnull Store<ChunkStore> store) throws ChunkStorageMigrationException {
        try (IChunkLoader loader = to.getLoader(toData, store)) {
            if (!loader.getIndexes().isEmpty()) {
                return false;
            }
            if (loader instanceof IChunkLoader.Cubic cubic) {
                // A one-element array, because the lambda cannot assign a local variable.
                boolean[] hasSections = {false};
                cubic.forEachSection((x, y, z) -> hasSections[0] = true);
                return !hasSections[0];
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // A failure to read the destination is reported as WRITE, because it concerns the
            // destination.
            throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.WRITE, "Failed to read the " + nameOf(to) + " chunk storage", e);
        }
    }

    /**
     * Deals with the destination storage after a failed copy: deletes it if it held no chunks before the copy, and
     * otherwise keeps and closes it. Failures here are logged and added to the suppressed exceptions of
     * {@code failure}.
     *
     * @param destination what was known about the destination before the copy
     */
    private static <To> void discardMigrationOutput(
            @Nonnull HytaleLogger logger,
            @Nonnull IChunkStorageProvider<To> to,
            @Nonnull To toData,
            @Nonnull Store<ChunkStore> store,
            @Nonnull DestinationContents destination,
            @Nonnull Throwable failure) {
        switch (destination) {
            // A destination that held no chunks is deleted and not closed. Only a kept destination
            // is closed.
            case EMPTY -> {
                try {
                    to.delete(toData, store);
                } catch (IOException | RuntimeException e) {
                    logger.atWarning().withCause(e).log(
                            "Failed to delete the partly written %s chunk storage",
                            nameOf(to)
                    );
                    // Cleanup failures travel with the original failure instead of replacing it.
                    failure.addSuppressed(e);
                }
                return;
            }
            case HELD_CHUNKS -> logger.atWarning().log(
                    "Kept the %s chunk storage, because it held chunks before the migration",
                    nameOf(to)
            );
            case UNKNOWN -> logger.atWarning().log(
                    "Kept the %s chunk storage, because the migration could not check whether it held chunks",
                    nameOf(to)
            );
        }
        try {
            to.close(toData, store);
        } catch (IOException | RuntimeException e) {
            logger.atWarning().withCause(e).log("Failed to close the %s chunk storage", nameOf(to));
            failure.addSuppressed(e);
        }
    }

    @Nonnull
    private static String nameOf(@Nonnull IChunkStorageProvider<?> provider) {
        // Falls back to the class's simple name when the codec has no id registered for the
        // provider's class.
        String id = IChunkStorageProvider.CODEC.getIdFor(provider.getClass());
        return id != null ? id : provider.getClass().getSimpleName();
    }

    private static <Data> void closeQuietly(
            @Nonnull HytaleLogger logger,
            @Nonnull IChunkStorageProvider<Data> provider,
            @Nonnull Data data,
            @Nonnull Store<ChunkStore> store) {
        try {
            provider.close(data, store);
        } catch (IOException | RuntimeException e) {
            logger.atWarning().withCause(e).log("Failed to close the %s chunk storage", nameOf(provider));
        }
    }

    /**
     * Strips the {@link CompletionException} and {@link ExecutionException} wrappers around a throwable.
     */
    @Nonnull
    private static Throwable unwrap(@Nonnull Throwable t) {
        Throwable cause = t;
        // Stops at a wrapper that has no cause and returns that wrapper itself.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Turns a throwable caught from migrating the chunks into a {@link ChunkStorageMigrationException}. A wrapped
     * {@link ChunkStorageMigrationException} is returned as it is, keeping its reason.
     */
    @Nonnull
    private static ChunkStorageMigrationException asFailure(
            @Nonnull Throwable t,
            @Nonnull ChunkStorageMigrationException.Reason reason) {
        Throwable cause = unwrap(t);
        if (cause instanceof ChunkStorageMigrationException failure) {
            return failure;
        }
        // String.valueOf turns a null message into the text "null" rather than throwing.
        return new ChunkStorageMigrationException(reason, String.valueOf(cause.getMessage()), cause);
    }

    /**
     * Throws a {@link ChunkStorageMigrationException} for a failure inside a copy stage. A wrapped
     * {@link ChunkStorageMigrationException} is thrown as it is, so that it is not wrapped again.
     */
    @Nonnull
    private static RuntimeException fail(
            @Nonnull ChunkStorageMigrationException.Reason reason,
            @Nonnull String message,
            @Nullable Throwable cause) {
        // Declared to return a RuntimeException but never returns. Callers write "throw fail(...)"
        // so the compiler sees the path end. SneakyThrow lets the checked exception leave lambdas
        // that cannot declare it.
        Throwable root = cause != null ? unwrap(cause) : null;
        if (root instanceof ChunkStorageMigrationException failure) {
            // A failure that a stage has already built is thrown as it is, so its reason and
            // message survive any number of stage wrappers.
            throw SneakyThrow.sneakyThrow(failure);
        }
        throw SneakyThrow.sneakyThrow(new ChunkStorageMigrationException(reason, message, root));
    }

    /**
     * Starts a stage of the copy, and turns a failure of it, whether thrown on start or completed exceptionally,
     * into a {@link ChunkStorageMigrationException} of the given reason and message.
     */
    @Nonnull
    private static <T> CompletableFuture<T> stage(
            @Nonnull ChunkStorageMigrationException.Reason reason,
            @Nonnull String message,
            @Nonnull Supplier<CompletableFuture<T>> start) {
        CompletableFuture<T> future;
        try {
            // A supplier that throws before it returns a future is turned into a failed future, so
            // both kinds of failure get the same reason and message.
            future = start.get();
        } catch (Throwable t) {
            future = CompletableFuture.failedFuture(t);
        }
        // A function passed to handle that throws completes the returned future exceptionally with
        // the exception wrapped in a CompletionException. That is why fail and asFailure unwrap
        // before they check for a ChunkStorageMigrationException.
        return future.handle((value, cause) -> {
            if (cause != null) {
                throw fail(reason, message, cause);
            }
            return value;
        });
    }

    /**
     * Receives the progress of a migration.
     */
    @FunctionalInterface
    public interface ProgressListener {
        /**
         * Called at the start and after every hundred started chunks.
         *
         * @param converted chunks started so far
         * @param total     chunks to migrate, including the ones with only sections
         */
        void onProgress(int converted, int total);
    }

    /**
     * The chunk migrations that run while the chunks are copied.
     */
    interface ChunkMigrator {
        /**
         * Runs the column migrations.
         */
        void migrateColumn(@Nonnull Holder<ChunkStore> column);

        /**
         * Calls {@code requireSection} for every section y that the migrations of the given column need loaded
         * before {@link #splitColumn} runs.
         */
        void requiredSections(@Nonnull Holder<ChunkStore> column, @Nonnull IntConsumer requireSection);

        /**
         * Splits the column into its sections, which {@code getSection} returns by section y.
         */
        void splitColumn(@Nonnull Holder<ChunkStore> column, @Nonnull IntFunction<Holder<ChunkStore>> getSection);

        /**
         * Runs the section migrations.
         */
        void migrateSections(@Nonnull Collection<Holder<ChunkStore>> sections);

        @Nonnull
        static ChunkMigrator of(@Nonnull ChunkMigrations.Snapshot snapshot) {
            return new ChunkMigrator() {
                @Override
                public void migrateColumn(@Nonnull Holder<ChunkStore> column) {
                    snapshot.migrateColumn(column);
                }

                @Override
                public void requiredSections(@Nonnull Holder<ChunkStore> column, @Nonnull IntConsumer requireSection) {
                    snapshot.requiredSections(column, requireSection);
                }

                @Override
                public void splitColumn(@Nonnull Holder<ChunkStore> column, @Nonnull IntFunction<Holder<ChunkStore>> getSection) {
                    snapshot.splitColumn(column, getSection);
                }

                @Override
                public void migrateSections(@Nonnull Collection<Holder<ChunkStore>> sections) {
                    snapshot.migrateSections(sections);
                }
            };
        }
    }

    /**
     * What was known about the destination storage before the copy, which decides whether a failed copy may delete
     * it.
     */
    private enum DestinationContents {
        /**
         * The destination held no chunks.
         */
        EMPTY,
        /**
         * The destination already held chunks.
         */
        HELD_CHUNKS,
        /**
         * The check of the destination did not finish.
         */
        UNKNOWN
    }

    /**
     * Copies the chunks of an opened loader of the old storage into an opened saver of the new storage.
     */
    @FunctionalInterface
    interface ChunkCopier {
        /**
         * @param replaceColumns whether the destination already held chunks, whose columns the copy replaces
         * @throws ChunkStorageMigrationException if a chunk cannot be read or written
         */
        void copy(
                @Nonnull IChunkLoader loader,
                @Nonnull IChunkSaver saver,
                boolean replaceColumns) throws ChunkStorageMigrationException;
    }

    static final class Copy {
        /**
         * Sections of one column that are copied at the same time.
         */
        private static final int SECTIONS_IN_FLIGHT_PER_COLUMN = 16;

        @Nonnull
        private final HytaleLogger logger;
        @Nonnull
        private final IChunkLoader loader;
        @Nonnull
        private final IChunkSaver saver;
        @Nullable
        private final IChunkLoader.Cubic cubicLoader;
        @Nullable
        private final IChunkSaver.Cubic cubicSaver;
        @Nonnull
        private final String destinationName;
        private final boolean replaceColumns;
        @Nonnull
        private final ChunkMigrator migrations;
        @Nonnull
        private final ProgressListener progress;
        // First failure of any stage; once set, no further work is started.
        private final AtomicReference<ChunkStorageMigrationException> failure = new AtomicReference<>();
        private final AtomicInteger copiedSections = new AtomicInteger();
        private final AtomicInteger copiedEntities = new AtomicInteger();
        private final AtomicInteger copiedBlockEntities = new AtomicInteger();

        Copy(
                @Nonnull HytaleLogger logger,
                @Nonnull ChunkMigrator migrations,
                @Nonnull IChunkLoader loader,
                @Nonnull IChunkSaver saver,
                @Nonnull String destinationName,
                boolean replaceColumns,
                @Nonnull ProgressListener progress) {
            this.logger = logger;
            this.migrations = migrations;
            this.progress = progress;
            this.loader = loader;
            this.saver = saver;
            // A null cubic loader or saver marks a legacy storage, and several steps branch on
            // that.
            this.cubicLoader = loader instanceof IChunkLoader.Cubic cubic ? cubic : null;
            this.cubicSaver = saver instanceof IChunkSaver.Cubic cubic ? cubic : null;
            this.destinationName = destinationName;
            this.replaceColumns = replaceColumns;
        }

        int run() throws ChunkStorageMigrationException {
            LongList columns;
            try {
                columns = loader.getIndexes();
            } catch (IOException | RuntimeException e) {
                throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.READ, "Failed to list the stored columns", e);
            }

            // Only a cubic loader can hold sections whose column is not stored; these are copied on their own.
            LongOpenHashSet withoutColumn = new LongOpenHashSet();
            if (cubicLoader != null) {
                LongOpenHashSet columnSet = new LongOpenHashSet(columns);
                try {
                    // The set removes duplicates, because every section of a column without a
                    // stored column reports the same column index.
                    cubicLoader.forEachSection((x, y, z) -> {
                        long columnIndex = ChunkUtil.indexChunk(x, z);
                        if (!columnSet.contains(columnIndex)) {
                            withoutColumn.add(columnIndex);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.READ, "Failed to list the stored sections", e);
                }
            }
            LongArrayList sectionsOnly = new LongArrayList(withoutColumn);
            // Counts a column with only sections once, however many sections it has.
            int total = columns.size() + sectionsOnly.size();

            // A cubic destination that already held chunks first loses the columns that the copy writes, so that
            // none of their old sections remain next to the copied ones.
            if (replaceColumns && cubicSaver != null) {
                // Runs before any copy starts, so the removals cannot delete sections that this
                // copy has just written.
                removeStaleColumns(columns, sectionsOnly);
            }

            logger.atInfo().log("Migrating %d chunks", total);
            // Reports 0 first, so the listener sees the total before any chunk is copied.
            progress.onProgress(0, total);
            List<CompletableFuture<Void>> inFlight = new ArrayList<>();
            // Stops starting new columns once any stage has failed. Columns already in flight
            // still finish before awaitAll throws.
            for (int i = 0; i < total && failure.get() == null; i++) {
                boolean hasColumn = i < columns.size();
                // Indexes below columns.size() are stored columns, and the rest are section-only
                // columns. For example, with 10 columns and 3 section-only ones, total is 13 and i
                // = 11 reads sectionsOnly[1].
                long index = hasColumn ? columns.getLong(i) : sectionsOnly.getLong(i - columns.size());
                track(inFlight, copyColumn(ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index), hasColumn));

                // Counts started columns, not finished ones. With total 250, the loop reports 100
                // and 200, and no report is made for the last 50.
                if ((i + 1) % 100 == 0) {
                    logger.atInfo().log("Migrated %d/%d chunks", i + 1, total);
                    progress.onProgress(i + 1, total);
                }
            }
            awaitAll(inFlight);

            // Checks that every copied column reached the destination.
            LongOpenHashSet written;
            int missing = 0;
            try {
                // Only stored columns are checked. Columns that have only sections are never
                // written as columns to a cubic destination, so they are not expected in this
                // listing.
                written = new LongOpenHashSet(saver.getIndexes());
            } catch (IOException | RuntimeException e) {
                throw new ChunkStorageMigrationException(ChunkStorageMigrationException.Reason.WRITE, "Failed to list the columns of the " + destinationName + " chunk storage", e);
            }
            for (int i = 0; i < columns.size(); i++) {
                if (!written.contains(columns.getLong(i))) {
                    missing++;
                }
            }
            if (missing > 0) {
                throw new ChunkStorageMigrationException(
                        ChunkStorageMigrationException.Reason.WRITE,
                        "The " + destinationName + " chunk storage is missing " + missing + " of the "
                                + columns.size() + " copied columns",
                        null
                );
            }

            logger.atInfo().log(
                    "Finished migrating %d chunks with %d sections, %d entities and %d block entities",
                    total, copiedSections.get(), copiedEntities.get(), copiedBlockEntities.get()
            );

            // Rows that the loader could not decode were left out of the copy; this only warns about them.
            long unreadableRows = cubicLoader != null ? cubicLoader.getUnreadableRowCount() : 0L;
            if (unreadableRows > 0L) {
                logger.atWarning().log(
                        "%d stored entity and block entity rows could not be decoded, so the migration left them out,"
                                + " as a normal load does. The warnings above name each one.",
                        unreadableRows
                );
            }
            // Includes the section-only columns.
            return total;
        }

        /**
         * Removes the columns that the given listings cover from the destination, before the copy writes into it.
         */
        private void removeStaleColumns(@Nonnull LongList columns, @Nonnull LongList sectionsOnly) throws ChunkStorageMigrationException {
            logger.atInfo().log(
                    "Removing the %d columns that the migration replaces in the %s chunk storage",
                    columns.size() + sectionsOnly.size(), destinationName
            );
            List<CompletableFuture<Void>> inFlight = new ArrayList<>();
            // Section-only columns are removed too, so their old sections in the destination do
            // not mix with the copied ones.
            for (LongList indexes : List.of(columns, sectionsOnly)) {
                for (int i = 0; i < indexes.size() && failure.get() == null; i++) {
                    int x = ChunkUtil.xOfChunkIndex(indexes.getLong(i));
                    int z = ChunkUtil.zOfChunkIndex(indexes.getLong(i));
                    // stage already reports the failure as WRITE. track keeps that reason, because
                    // asFailure returns an existing failure unchanged.
                    track(inFlight, stage(ChunkStorageMigrationException.Reason.WRITE, "Failed to replace column (" + x + ", " + z + ")", () -> saver.removeHolder(x, z)));
                }
            }
            awaitAll(inFlight);
        }

        /**
         * Bounds the work in flight to the common pool's parallelism and blocks the calling thread
         * until a slot frees. Each tracked future records its failure in the shared field and then
         * completes normally, so later joins on it never throw and the failure is only read back
         * in awaitAll.
         */
        private void track(@Nonnull List<CompletableFuture<Void>> inFlight, @Nonnull CompletableFuture<Void> future) {
            inFlight.add(future.exceptionally(t -> {
                failure.compareAndSet(null, asFailure(t, ChunkStorageMigrationException.Reason.READ));
                return null;
            }));
            inFlight.removeIf(CompletableFuture::isDone);
            if (inFlight.size() >= ForkJoinPool.getCommonPoolParallelism()) {
                CompletableFuture.anyOf(inFlight.toArray(CompletableFuture[]::new)).join();
                inFlight.removeIf(CompletableFuture::isDone);
            }
        }

        private void awaitAll(@Nonnull List<CompletableFuture<Void>> inFlight) throws ChunkStorageMigrationException {
            CompletableFuture.allOf(inFlight.toArray(CompletableFuture[]::new)).join();
            ChunkStorageMigrationException firstFailure = failure.get();
            if (firstFailure != null) {
                throw firstFailure;
            }
        }

        /**
         * Copies the column, and all the sections of it.
         */
        @Nonnull
        private CompletableFuture<Void> copyColumn(int x, int z, boolean hasColumn) {
            CompletableFuture<Holder<ChunkStore>> columnLoad = hasColumn
                    ? stage(ChunkStorageMigrationException.Reason.READ, "Failed to read column (" + x + ", " + z + ")", () -> loader.loadHolder(x, z))
                    : CompletableFuture.completedFuture(null);

            return columnLoad.thenCompose(column -> {
                // A column listed as stored but loaded as null counts as a read failure rather
                // than being skipped.
                if (hasColumn && column == null) {
                    throw fail(ChunkStorageMigrationException.Reason.READ, "Column (" + x + ", " + z + ") is stored but could not be read", null);
                }

                // Keyed by the section y; concurrent because the section loads fill it from other threads.
                Int2ObjectConcurrentHashMap<Holder<ChunkStore>> sections = new Int2ObjectConcurrentHashMap<>(true, Integer.MIN_VALUE);
                IntOpenHashSet neededBySplitters = new IntOpenHashSet();
                if (column != null) {
                    try {
                        // The column migrations run while the column still holds its section
                        // holders. Only afterwards are the holders moved into the map.
                        migrations.migrateColumn(column);

                        ChunkColumn chunkColumn = column.getComponent(ChunkColumn.getComponentType());
                        Holder<ChunkStore>[] stash = chunkColumn != null ? chunkColumn.getSectionHolders() : null;
                        if (stash != null) {
                            for (int y = 0; y < stash.length; y++) {
                                if (stash[y] != null) {
                                    sections.put(y, stash[y]);
                                }
                            }
                            // The sections are now held in the map and written from there.
                            chunkColumn.putSectionHolders(null);
                        }
                        // Asked after migrateColumn, so the answer reflects the migrated column.
                        migrations.requiredSections(column, neededBySplitters::add);
                    } catch (RuntimeException e) {
                        throw convertFailure(x, z, e);
                    }
                }

                // For a cubic destination, the column gets a tree heightmap that each section updates once it is
                // resident.
                HeightmapColumn heightmap = cubicSaver != null && column != null ? replaceWithTreeHeightmap(column) : null;

                IntArrayList storedYs = storedSectionYs(x, z);
                // Stored sections that no splitter needs are copied on their own after the column's sections, so
                // only the sections that take part in the split are held in memory.
                IntArrayList copiedAlone = new IntArrayList();
                List<CompletableFuture<Void>> loads = new ArrayList<>();
                for (int i = 0; i < storedYs.size(); i++) {
                    int y = storedYs.getInt(i);
                    // A section taken from the column's own holders wins over a stored section
                    // with the same y, which is then neither loaded nor copied.
                    if (!sections.containsKey(y)) {
                        // A legacy destination must hold every section inside the column, so it
                        // loads them all into memory. A cubic destination loads only what the
                        // splitters need.
                        if (cubicSaver != null && !neededBySplitters.contains(y)) {
                            copiedAlone.add(y);
                        } else {
                            // The map is filled from the threads that complete the loads.
                            loads.add(loadSection(x, y, z).thenAccept(section -> sections.put(y, section)));
                        }
                    }
                }

                        // Any failed load fails allOf, so the split and the writes for this column
                        // never run.
                        return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new))
                        // The split runs once every needed section is loaded.
                        .thenCompose(v -> {
                            if (column != null) {
                                try {
                                    migrations.splitColumn(column, sections::get);
                                } catch (RuntimeException e) {
                                    throw convertFailure(x, z, e);
                                }
                            }

                            migrateSections(x, z, sections.values());

                            if (cubicSaver == null) {
                                return writeLegacyColumn(x, z, column, sections);
                            }

                            // The heightmap is fed every section before any of them is written.
                            sections.forEach((y, section) -> addToHeightmap(heightmap, y, section));
                            // Order per cubic column: the held sections are written first, then
                            // the stored sections copied alone, in batches, and the column itself
                            // last. The column is skipped once any failure has been recorded.
                            return writeSections(x, z, sections)
                                    .thenCompose(v2 -> copySections(x, z, copiedAlone, 0, heightmap))
                                    .thenCompose(v2 -> writeCubicColumn(x, z, column));
                        });
            });
        }

        /**
         * Replaces the heightmap of the column with a tree heightmap.
         *
         * @return the column's heightmap component, or null when the column has none
         */
        @Nullable
        private static HeightmapColumn replaceWithTreeHeightmap(@Nonnull Holder<ChunkStore> column) {
            HeightmapColumn heightmap = column.getComponent(HeightmapColumn.getComponentType());
            if (heightmap == null) {
                return null;
            }

            // Drops the old heightmap data, which is rebuilt from each section as it passes
            // through addToHeightmap.
            heightmap.setHeightmap(new TreeHeightmap());
            return heightmap;
        }

        private static void addToHeightmap(@Nullable HeightmapColumn heightmap, int y, @Nonnull Holder<ChunkStore> section) {
            if (heightmap == null) {
                return;
            }

            BlockSection blocks = section.getComponent(BlockSection.getComponentType());
            if (blocks != null) {
                heightmap.onSectionResident(y, blocks, false);
            }
        }

        /**
         * Loads, migrates and writes the given stored sections of a cubic column, {@link #SECTIONS_IN_FLIGHT_PER_COLUMN}
         * at a time, adding each to the heightmap of the column.
         */
        @Nonnull
        private CompletableFuture<Void> copySections(int x, int z, @Nonnull IntList ys, int from, @Nullable HeightmapColumn heightmap) {
            // Ends the recursion at the end of the list. After any recorded failure it returns
            // without starting the remaining batches.
            if (from >= ys.size() || failure.get() != null) {
                return CompletableFuture.completedFuture(null);
            }

            IChunkSaver.Cubic cubic = cubicSaver;
            assert cubic != null;
            // Batches of SECTIONS_IN_FLIGHT_PER_COLUMN. With 40 sections and a size of 16, the
            // batches are 0 to 15, 16 to 31 and 32 to 39.
            int to = Math.min(ys.size(), from + SECTIONS_IN_FLIGHT_PER_COLUMN);
            CompletableFuture<?>[] copies = new CompletableFuture[to - from];
            for (int i = from; i < to; i++) {
                int y = ys.getInt(i);
                copies[i - from] = loadSection(x, y, z)
                        .thenCompose(section -> {
                            migrateSections(x, z, List.of(section));
                            addToHeightmap(heightmap, y, section);
                            return stage(ChunkStorageMigrationException.Reason.WRITE, "Failed to write section (" + x + ", " + y + ", " + z + ")",
                                    () -> cubic.saveSectionHolder(x, y, z, section));
                        });
            }
            // The next batch starts only after every copy of this batch has completed. A failed
            // copy fails allOf, so no further batch starts.
            return CompletableFuture.allOf(copies).thenCompose(v -> copySections(x, z, ys, to, heightmap));
        }

        @Nonnull
        private IntArrayList storedSectionYs(int x, int z) {
            IntArrayList ys = new IntArrayList();
            // A legacy loader has no separate sections, so only the column's own holders are
            // copied.
            if (cubicLoader == null) {
                return ys;
            }

            try {
                cubicLoader.forEachSectionY(x, z, ys::add);
            } catch (IOException | RuntimeException e) {
                // Thrown inside the column's composed future, so it fails only that future, which
                // track records.
                throw fail(ChunkStorageMigrationException.Reason.READ, "Failed to list the sections of column (" + x + ", " + z + ")", e);
            }
            return ys;
        }

        @Nonnull
        private CompletableFuture<Holder<ChunkStore>> loadSection(int x, int y, int z) {
            IChunkLoader.Cubic cubic = cubicLoader;
            assert cubic != null;
            return stage(ChunkStorageMigrationException.Reason.READ, "Failed to read section (" + x + ", " + y + ", " + z + ")", () -> cubic.loadSectionHolder(x, y, z))
                    .thenApply(section -> {
                        // Same rule for sections: a listed section that loads as null fails the
                        // copy.
                        if (section == null) {
                            throw fail(ChunkStorageMigrationException.Reason.READ, "Section (" + x + ", " + y + ", " + z + ") is stored but could not be read", null);
                        }
                        return section;
                    });
        }

        private void migrateSections(int x, int z, @Nonnull Collection<Holder<ChunkStore>> sections) {
            try {
                migrations.migrateSections(sections);
                // Counted only after the migrations succeed, so the totals in the final log cover
                // only migrated sections.
                copiedSections.addAndGet(sections.size());
                for (Holder<ChunkStore> section : sections) {
                    BlockComponentSection blockComponentSection = section.getComponent(BlockComponentSection.getComponentType());
                    if (blockComponentSection != null) {
                        copiedBlockEntities.addAndGet(blockComponentSection.getBlockHolders().size());
                    }

                    EntitySection entitySection = section.getComponent(EntitySection.getComponentType());
                    if (entitySection != null) {
                        // Gives every copied entity a UUID.
                        for (Holder<EntityStore> entity : entitySection.getEntityHolders()) {
                            EntityModule.LegacyUUIDSystem.ensureUuid(entity);
                        }
                        copiedEntities.addAndGet(entitySection.getEntityHolders().size());
                    }
                }
            } catch (RuntimeException e) {
                throw convertFailure(x, z, e);
            }
        }

        /**
         * A failure while migrating a column, reported as a read failure.
         */
        @Nonnull
        private static RuntimeException convertFailure(int x, int z, @Nonnull RuntimeException cause) {
            // Conversion failures are reported as READ, so the advice points to repairing the
            // world or restoring a backup.
            return fail(ChunkStorageMigrationException.Reason.READ, "Failed to convert column (" + x + ", " + z + ")", cause);
        }

        /**
         * Writes all the given sections of a column to the cubic destination at once.
         */
        @Nonnull
        private CompletableFuture<Void> writeSections(int x, int z, @Nonnull Int2ObjectConcurrentHashMap<Holder<ChunkStore>> sections) {
            IChunkSaver.Cubic cubic = cubicSaver;
            assert cubic != null;
            List<CompletableFuture<Void>> writes = new ArrayList<>(sections.size());
            // Writes all held sections at once, without the per-column limit that copySections
            // keeps. These sections are already in memory.
            sections.forEach((y, section) -> writes.add(stage(ChunkStorageMigrationException.Reason.WRITE, "Failed to write section (" + x + ", " + y + ", " + z + ")",
                    () -> cubic.saveSectionHolder(x, y, z, section))));
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        }

        @Nonnull
        private CompletableFuture<Void> writeCubicColumn(int x, int z, @Nullable Holder<ChunkStore> column) {
            // A section-only column has no column to write, so only its sections reach a cubic
            // destination.
            if (column == null || failure.get() != null) {
                return CompletableFuture.completedFuture(null);
            }

            return stage(ChunkStorageMigrationException.Reason.WRITE, "Failed to write column (" + x + ", " + z + ")", () -> saver.saveHolder(x, z, column));
        }

        /**
         * Writes a column with all its sections to a legacy destination, which stores the sections inside the column.
         * A column without a stored column, or with a section below y 0, cannot be stored there.
         */
        @Nonnull
        private CompletableFuture<Void> writeLegacyColumn(
                int x,
                int z,
                @Nullable Holder<ChunkStore> column,
                @Nonnull Int2ObjectConcurrentHashMap<Holder<ChunkStore>> sections) {
            String message = "Failed to write column (" + x + ", " + z + ")";
            // Throws while the returned future is being composed, which fails the column's future
            // with UNSUPPORTED.
            if (column == null) {
                throw fail(
                        ChunkStorageMigrationException.Reason.UNSUPPORTED,
                        "Column (" + x + ", " + z + ") has sections but no column, which the " + destinationName
                                + " chunk storage cannot store",
                        null
                );
            }

            // The section array reaches up to the highest section.
            int length = 0;
            for (IntIterator it = sections.keySet().iterator(); it.hasNext(); ) {
                int y = it.nextInt();
                // The section array is indexed by y, so a negative y has no slot.
                if (y < 0) {
                    throw fail(
                            ChunkStorageMigrationException.Reason.UNSUPPORTED,
                            "Section (" + x + ", " + y + ", " + z + ") is below the lowest section that the "
                                    + destinationName + " chunk storage can store",
                            null
                    );
                }
                // Sections at y 0, 3 and 7 give a length of 8. The slots in between stay null.
                length = Math.max(length, y + 1);
            }

            @SuppressWarnings("unchecked")
            Holder<ChunkStore>[] stash = new Holder[length];
            sections.forEach((y, section) -> stash[y] = section);
            // Adds a ChunkColumn component when the column has none, so the sections always have a
            // place to go.
            column.ensureAndGetComponent(ChunkColumn.getComponentType()).putSectionHolders(stash);
            return stage(ChunkStorageMigrationException.Reason.WRITE, message, () -> saver.saveHolder(x, z, column));
        }
    }
}
