package com.hypixel.hytale.server.core.universe.world.storage.provider;

import static com.hypixel.hytale.server.core.util.io.MemorySegmentUtil.INT_BE;
import static com.hypixel.hytale.server.core.util.io.MemorySegmentUtil.LONG_BE;
import static com.hypixel.hytale.server.core.util.io.MemorySegmentUtil.SHORT_BE;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;

import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.bson.io.BasicOutputBuffer;

public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
    @Nonnull
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * 29 bytes: one more than the longest key under a section prefix, which is the 28-byte entity
     * member key.
     */
    static final int SECTION_END_KEY_BYTES = Math.max(14, 28) + 1;
    static final int COLUMN_RANGE_END_KEY_MAX_BYTES = Math.max(Math.max(14, 13), 28) + 1;

    static void forEachKey(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
        @Nonnull MemorySegment column,
        int keyBytes,
        @Nonnull String columnName,
        @Nonnull BigInteger from,
        @Nonnull BigInteger to,
        @Nonnull Consumer<MemorySegment> consumer
    ) {
        MemorySegment readOptions = RocksDbNative.readoptionsCreate();

        try (Arena arena = Arena.ofConfined()) {
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            // A bound of 2^(8 * keyBytes) or more cannot be written in keyBytes bytes, so the scan
            // runs to the end of the column. With keyBytes 8, for example, to = 2^64 means
            // unbounded.
            boolean bounded = to.compareTo(BigInteger.ONE.shiftLeft(8 * keyBytes)) < 0;
            if (bounded) {
                MemorySegment upperBound = arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(to, keyBytes));
                RocksDbNative.readoptionsSetIterateUpperBound(readOptions, upperBound, keyBytes);
            }

            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment seekBuffer = null;
            byte[] last = null;
            int lastLength = 0;
            int unreadable = 0;

            while (true) {
                MemorySegment iter = RocksDbNative.createIteratorCf(db.db, readOptions, column);

                String error;
                try {
                    // First pass only. A zero start seeks to the first row, and any other start
                    // seeks to the fixed-length encoding of from.
                    if (last == null && from.signum() == 0) {
                        RocksDbNative.iterSeekToFirst(iter);
                    } else if (last == null) {
                        RocksDbNative.iterSeek(iter, arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(from, keyBytes)), keyBytes);
                    } else {
                        // The seek key needs lastLength + 1 bytes, so the buffer also grows when
                        // it is exactly lastLength long.
                        if (seekBuffer == null || seekBuffer.byteSize() <= lastLength) {
                            seekBuffer = arena.allocate(lastLength + 1L);
                        }

                        // The last key followed by one 00 byte is the smallest key strictly
                        // greater than it. Each retry resumes without delivering that row again.
                        MemorySegment.copy(last, 0, seekBuffer, JAVA_BYTE, 0L, lastLength);
                        seekBuffer.set(JAVA_BYTE, lastLength, (byte)0);
                        RocksDbNative.iterSeek(iter, seekBuffer, lastLength + 1L);
                    }

                    while (RocksDbNative.iterValid(iter)) {
                        MemorySegment keyPtr = RocksDbNative.iterKey(iter, keyLen);
                        int len = (int)RocksDbNative.getSizeT(keyLen, 0L);
                        MemorySegment key = keyPtr.reinterpret(len);
                        // A key of the wrong length is not passed on, but it still becomes the
                        // resume point.
                        if (len == keyBytes) {
                            // keyPtr points into iterator memory that changes on iterNext, so a
                            // consumer that keeps the key must copy it.
                            consumer.accept(key);
                        } else {
                            LOGGER.at(Level.WARNING).log("Skipping corrupted key in %s column: %d bytes (expected %d)", columnName, len, keyBytes);
                        }

                        if (last == null || last.length < len) {
                            last = new byte[len];
                        }

                        MemorySegment.copy(key, JAVA_BYTE, 0L, last, 0, len);
                        lastLength = len;
                        RocksDbNative.iterNext(iter);
                    }

                    // The error slot is cleared so a stale pointer from an earlier pass is not
                    // read as a new error.
                    errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
                    RocksDbNative.iterGetError(iter, errPtr);
                    error = RocksDbNative.consumeError(errPtr);
                } finally {
                    RocksDbNative.iterDestroy(iter);
                }

                if (error == null) {
                    if (unreadable > 16) {
                        LOGGER.at(Level.WARNING)
                            .log("Found %d unreadable rows in %s column, the first %d are logged above", unreadable, columnName, 16);
                    }
                    break;
                }

                // Upper limit on recovery: the scan gives up after 1048576 unreadable rows.
                if (unreadable == 1048576) {
                    throw new RocksDbChunkStorageProvider.RocksDbException(
                        "Gave up on the " + columnName + " column after " + unreadable + " unreadable rows: " + error
                    );
                }

                // Null means the failing row cannot be located, and the original iterator error is
                // thrown.
                byte[] unreadableKey = findUnreadableKey(db, column, keyBytes, last, lastLength, from, to);
                if (unreadableKey == null) {
                    throw new RocksDbChunkStorageProvider.RocksDbException(error);
                }

                // Only the first 16 unreadable rows are logged one by one. The total is reported
                // when the scan ends.
                if (++unreadable <= 16) {
                    LOGGER.at(Level.WARNING)
                        .log("Found an unreadable row in %s column at key %s: %s", columnName, HexFormat.of().formatHex(unreadableKey), error);
                }

                // The unreadable key is also passed to the consumer, as a heap segment. The next
                // pass resumes after it.
                consumer.accept(MemorySegment.ofArray(unreadableKey));
                last = unreadableKey;
                lastLength = keyBytes;
            }
        } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
        }
    }

    @Nullable
    private static byte[] findUnreadableKey(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
        @Nonnull MemorySegment column,
        int keyBytes,
        @Nullable byte[] after,
        int afterLength,
        @Nonnull BigInteger from,
        @Nonnull BigInteger to
    ) {
        // A last key of the wrong length has no numeric successor in the key space, so the search
        // is not attempted.
        if (after != null && afterLength != keyBytes) {
            return null;
        }

        BigInteger keySpace = BigInteger.ONE.shiftLeft(8 * keyBytes);
        // Resume point is the key just after the last one delivered, read as an unsigned
        // big-endian number. For example, a last key ending 00 FF resumes at the key ending 01 00.
        BigInteger seekFrom = after == null ? from : new BigInteger(1, Arrays.copyOf(after, keyBytes)).add(BigInteger.ONE);
        // Nothing is left to search when seekFrom reaches to. If a seek over the rest of the range
        // succeeds, the error cannot be reproduced, and null makes the caller throw it.
        if (seekFrom.compareTo(to) >= 0
            || !seekFails(db, column, keyBytes, seekFrom, to.compareTo(keySpace) < 0 ? to : null)) {
            return null;
        }

        BigInteger passingBound = seekFrom;
        BigInteger failingBound = to;

        // Bisect for the smallest upper bound at which seeking from seekFrom fails
        while (failingBound.subtract(passingBound).compareTo(BigInteger.ONE) > 0) {
            BigInteger middle = passingBound.add(failingBound).shiftRight(1);
            if (seekFails(db, column, keyBytes, seekFrom, middle)) {
                failingBound = middle;
            } else {
                passingBound = middle;
            }
        }

        byte[] key = toFixedLengthKey(failingBound.subtract(BigInteger.ONE), keyBytes);
        // A point read confirms the row. A key found by bisection that reads without error returns
        // null instead.
        return isUnreadable(db, column, key) ? key : null;
    }

    private static boolean seekFails(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
        @Nonnull MemorySegment column,
        int keyBytes,
        @Nonnull BigInteger from,
        @Nullable BigInteger bound
    ) {
        MemorySegment readOptions = RocksDbNative.readoptionsCreate();

        try (Arena arena = Arena.ofConfined()) {
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            if (bound != null) {
                MemorySegment boundKey = arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(bound, keyBytes));
                RocksDbNative.readoptionsSetIterateUpperBound(readOptions, boundKey, keyBytes);
            }

            MemorySegment target = arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(from, keyBytes));
            MemorySegment iter = RocksDbNative.createIteratorCf(db.db, readOptions, column);

            try {
                RocksDbNative.iterSeek(iter, target, keyBytes);
                // A valid position means a row was read. An invalid position without an error
                // means the range is empty, and neither counts as failing.
                if (RocksDbNative.iterValid(iter)) {
                    return false;
                } else {
                    MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
                    errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
                    RocksDbNative.iterGetError(iter, errPtr);
                    return RocksDbNative.consumeError(errPtr) != null;
                }
            } finally {
                RocksDbNative.iterDestroy(iter);
            }
        } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
        }
    }

    private static boolean isUnreadable(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db, @Nonnull MemorySegment column, @Nonnull byte[] key
    ) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nativeKey = arena.allocateFrom(JAVA_BYTE, key);
            MemorySegment valueLength = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
            MemorySegment value = RocksDbNative.getCf(db.db, db.readOptions, column, nativeKey, key.length, valueLength, errPtr);
            // Only the error matters here. Any returned value is released at once.
            if (!value.equals(MemorySegment.NULL)) {
                RocksDbNative.free(value);
            }

            // A missing key gives no error, so it is not unreadable.
            return RocksDbNative.consumeError(errPtr) != null;
        }
    }

    @Nonnull
    private static byte[] toFixedLengthKey(@Nonnull BigInteger value, int keyBytes) {
        // toByteArray is two's complement and may carry a leading 00 sign byte. Only the low
        // keyBytes bytes are kept, left-padded with zeros. For example, 255 with keyBytes 2 gives
        // 00 FF, and 65536 gives 00 00.
        byte[] raw = value.toByteArray();
        byte[] key = new byte[keyBytes];
        int length = Math.min(raw.length, keyBytes);
        System.arraycopy(raw, raw.length - length, key, keyBytes - length, length);
        return key;
    }

    static void putChunkKey(@Nonnull MemorySegment segment, long offset, int x, int z) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
    }

    /**
     * Order is x, z, y, so all sections of one column are adjacent and ordered by y within it.
     */
    static void putSectionKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
        segment.set(INT_BE, offset + 8L, y);
    }

    static void putBlockComponentKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z, short index) {
        putSectionKey(segment, offset, x, y, z);
        segment.set(SHORT_BE, offset + 12L, index);
    }

    private static void putUuidKey(@Nonnull MemorySegment segment, long offset, long msb, long lsb) {
        segment.set(LONG_BE, offset, msb);
        segment.set(LONG_BE, offset + 8L, lsb);
    }

    static void putEntityMemberKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z, @Nonnull UUID uuid) {
        putSectionKey(segment, offset, x, y, z);
        putUuidKey(segment, offset + 12L, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    record EntityMemberRow(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, int x, int y, int z) {
    }

    @Nullable
    static RocksDbChunkStorageProvider.EntityMemberRow memberRowIn(
        @Nullable Object storageState, @Nonnull RocksDbChunkStorageProvider.RocksDbResource db
    ) {
        // Only a row recorded for this same resource instance counts. A row from another resource
        // is treated as absent.
        return storageState instanceof RocksDbChunkStorageProvider.EntityMemberRow row && row.db() == db ? row : null;
    }

    static void stageMembership(
        @Nonnull MemorySegment batch,
        @Nonnull MemorySegment column,
        @Nonnull MemorySegment key,
        @Nonnull MemorySegment emptyValue,
        @Nonnull UUID uuid,
        @Nullable RocksDbChunkStorageProvider.EntityMemberRow previous,
        @Nonnull RocksDbChunkStorageProvider.EntityMemberRow target
    ) {
        // An unchanged row needs no writes. When previous is non-null, its old member row is
        // deleted before the new one is put with an empty value.
        if (target.equals(previous)) {
            return;
        }

        if (previous != null) {
            putEntityMemberKey(key, 0L, previous.x(), previous.y(), previous.z(), uuid);
            // The key buffer must hold 28 bytes, the entity member key length.
            RocksDbNative.writebatchDeleteCf(batch, column, key, 28L);
        }

        putEntityMemberKey(key, 0L, target.x(), target.y(), target.z(), uuid);
        RocksDbNative.writebatchPutCf(batch, column, key, 28L, emptyValue, 0L);
    }

    static void stageMemberDeletes(
        @Nonnull MemorySegment batch,
        @Nonnull MemorySegment column,
        @Nonnull MemorySegment key,
        @Nonnull RocksDbChunkStorageProvider.EntityMemberRow row,
        @Nonnull List<UUID> uuids
    ) {
        for (int i = 0; i < uuids.size(); i++) {
            putEntityMemberKey(key, 0L, row.x(), row.y(), row.z(), uuids.get(i));
            RocksDbNative.writebatchDeleteCf(batch, column, key, 28L);
        }
    }

    static void putHeightmapLeafKey(@Nonnull MemorySegment segment, long offset, int x, int z, int slabY) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
        segment.set(INT_BE, offset + 8L, slabY);
    }

    static void putHeightmapInternalKey(@Nonnull MemorySegment segment, long offset, int x, int z, int depth, int prefix) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
        segment.set(JAVA_BYTE, offset + 8L, (byte)depth);
        segment.set(INT_BE, offset + 9L, prefix);
    }

    static long putColumnRangeEndKey(@Nonnull MemorySegment segment, long offset, int x, int z) {
        // For column (-1, -1) the prefix is all FF and adding one would wrap to zero. Instead, 29
        // bytes of FF are written, longer than any key.
        if (x == -1 && z == -1) {
            segment.asSlice(offset, COLUMN_RANGE_END_KEY_MAX_BYTES).fill((byte)-1);
            return COLUMN_RANGE_END_KEY_MAX_BYTES;
        } else {
            // The 8-byte column prefix plus one is the next column's prefix, so it sorts after
            // every key of column x, z. z is masked to prevent sign extension. For example, x = 1,
            // z = -1 gives 0x00000001FFFFFFFF + 1 = 0x0000000200000000.
            segment.set(LONG_BE, offset, (((long)x << 32) | ((long)z & 4294967295L)) + 1L);
            return 8L;
        }
    }

    /**
     * The section prefix followed by 17 FF bytes makes a 29-byte key. Every 12, 14 or 28 byte key
     * of that section sorts before it. The segment must hold 29 bytes from offset.
     */
    static void putSectionEndKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z) {
        putSectionKey(segment, offset, x, y, z);
        segment.asSlice(offset + 12L, SECTION_END_KEY_BYTES - 12).fill((byte)-1);
    }

    /**
     * Layout: tag byte 1, child mask big-endian, then optional section mask as big-endian shorts.
     * The length 2051 = 3 + 1024 * 2 assumes a 1024-entry section mask, the only size
     * parseInternalRow accepts. The value must hold that many bytes.
     */
    static int writeHeightmapInternalValue(@Nonnull MemorySegment value, short childMask, @Nullable short[] sectionMask) {
        value.set(JAVA_BYTE, 0L, (byte)1);
        value.set(JAVA_BYTE, 1L, (byte)(childMask >>> 8));
        value.set(JAVA_BYTE, 2L, (byte)childMask);
        if (sectionMask == null) {
            return 3;
        } else {
            for (int i = 0; i < sectionMask.length; i++) {
                value.set(SHORT_BE, 3 + i * 2L, sectionMask[i]);
            }

            return 2051;
        }
    }

    @Nullable
    static TreeHeightmap.InternalData parseInternalRow(@Nonnull MemorySegment value, long length, int depth, int prefix) {
        // A null result marks the row as corrupt. This covers a length other than 3 or 2051, a tag
        // other than 1, or a key TreeHeightmap rejects for the presence or absence of a section
        // mask.
        if (length != 3L && length != 2051L) {
            return null;
        } else if (value.get(JAVA_BYTE, 0L) != 1) {
            return null;
        } else if (!TreeHeightmap.isValidInternalKey(depth, prefix, length == 2051L)) {
            return null;
        } else {
            short childMask = (short)((value.get(JAVA_BYTE, 1L) & 255) << 8 | value.get(JAVA_BYTE, 2L) & 255);
            short[] sectionMask = null;
            if (length == 2051L) {
                sectionMask = new short[1024];

                for (int i = 0; i < sectionMask.length; i++) {
                    sectionMask[i] = value.get(SHORT_BE, 3 + i * 2L);
                }
            }

            return new TreeHeightmap.InternalData(depth, prefix, childMask, sectionMask);
        }
    }

    @Nonnull
    static RocksDbChunkStorageProvider.SkeletonScan scanHeightmapSkeleton(@Nonnull MemorySegment db, @Nonnull MemorySegment cf, int x, int z) {
        ArrayList<TreeHeightmap.InternalData> result = new ArrayList<>();
        boolean complete = true;
        int skipped = 0;
        MemorySegment readOptions = RocksDbNative.readoptionsCreate();

        try (Arena arena = Arena.ofConfined()) {
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            MemorySegment bound = arena.allocate(COLUMN_RANGE_END_KEY_MAX_BYTES);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, bound, putColumnRangeEndKey(bound, 0L, x, z));
            MemorySegment seek = arena.allocate(13L);
            // The scan starts at depth 0, prefix 0 for this column and stops at the column end key
            // set above.
            putHeightmapInternalKey(seek, 0L, x, z, 0, 0);
            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment valLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment iter = RocksDbNative.createIteratorCf(db, readOptions, cf);

            try {
                RocksDbNative.iterSeek(iter, seek, 13L);

                while (RocksDbNative.iterValid(iter)) {
                    MemorySegment keyPtr = RocksDbNative.iterKey(iter, keyLen);
                    long klen = RocksDbNative.getSizeT(keyLen, 0L);
                    // Any key that is not 13 bytes, or more than 4096 rows, ends the scan with
                    // complete false. A corrupt row is skipped and the scan continues, but
                    // complete is still false.
                    if (klen != 13L) {
                        LOGGER.at(Level.WARNING)
                            .log("Aborting heightmap skeleton scan for (%d, %d) on a key of %d bytes (expected %d)", x, z, klen, 13);
                        complete = false;
                        break;
                    }

                    MemorySegment keySegment = keyPtr.reinterpret(klen);
                    if (result.size() >= 4096) {
                        LOGGER.at(Level.WARNING).log("Aborting heightmap skeleton scan for (%d, %d): more than %d rows", x, z, 4096);
                        complete = false;
                        break;
                    }

                    int depth = keySegment.get(JAVA_BYTE, 8L) & 255;
                    int prefix = keySegment.get(INT_BE, 9L);
                    MemorySegment valPtr = RocksDbNative.iterValue(iter, valLen);
                    long vlen = RocksDbNative.getSizeT(valLen, 0L);
                    TreeHeightmap.InternalData data = parseInternalRow(valPtr.reinterpret(vlen), vlen, depth, prefix);
                    if (data == null) {
                        skipped++;
                        complete = false;
                    } else {
                        result.add(data);
                    }

                    RocksDbNative.iterNext(iter);
                }

                // Arena allocations are zero-filled, so the error slot starts out NULL.
                MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
                RocksDbNative.iterGetError(iter, errPtr);
                checkError(errPtr);
            } finally {
                RocksDbNative.iterDestroy(iter);
            }
        } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
        }

        if (skipped > 0) {
            LOGGER.at(Level.WARNING)
                .log("Skipped %d corrupted heightmap_internals rows for (%d, %d); skeleton stays unpromoted", skipped, x, z);
        }

        return new RocksDbChunkStorageProvider.SkeletonScan(result, complete);
    }

    public static class RocksDbException extends RuntimeException {
        public RocksDbException(@Nonnull String message) {
            super(message);
        }

        public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
            super(message, cause);
        }

        public boolean isNoSpace() {
            // Matches the message prefix of a disk-full IO error.
            return this.getMessage().startsWith("IO error: No space left on device");
        }
    }

    record SkeletonScan(@Nonnull List<TreeHeightmap.InternalData> internals, boolean complete) {
    }

    /**
     * Reusable native buffers. Each grows to at least the requested size, usually doubling, and
     * never shrinks. Contents are not kept when a buffer grows. Old segments are freed by their
     * auto arenas once unreachable.
     */
    private static final class Scratch {
        private final MemorySegment errPtr = Arena.ofAuto().allocate(RocksDbNative.C_POINTER);
        private MemorySegment keys = Arena.ofAuto().allocate(256L);
        private MemorySegment value = Arena.ofAuto().allocate(8192L);
        private MemorySegment cfPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private MemorySegment keyPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private MemorySegment keyLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, 8L);
        private MemorySegment valuePtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private MemorySegment valueLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, 8L);
        private MemorySegment errs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private int arrayCapacity = 8;
        private final BasicOutputBuffer bson = new BasicOutputBuffer();
        private MemorySegment writeBatch;

        private MemorySegment clearErrPtr() {
            this.errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
            return this.errPtr;
        }

        private MemorySegment keys(int bytes) {
            if (bytes < 0) {
                throw new IllegalArgumentException("negative key scratch size: " + bytes);
            } else {
                if (this.keys.byteSize() < bytes) {
                    this.keys = Arena.ofAuto().allocate(Math.max((long)bytes, this.keys.byteSize() * 2L));
                }

                return this.keys;
            }
        }

        private MemorySegment value(int bytes) {
            if (bytes < 0) {
                throw new IllegalArgumentException("negative value scratch size: " + bytes);
            } else {
                if (this.value.byteSize() < bytes) {
                    this.value = Arena.ofAuto().allocate(Math.max((long)bytes, this.value.byteSize() * 2L));
                }

                return this.value;
            }
        }

        /**
         * All six multiGet arrays are reallocated together, so they always share arrayCapacity.
         */
        private void ensureArrays(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("negative multiGet count: " + count);
            } else if (this.arrayCapacity >= count) {
                return;
            } else {
                int cap = Math.max(count, this.arrayCapacity * 2);
                this.cfPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.keyPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.keyLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, cap);
                this.valuePtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.valueLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, cap);
                this.errs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.arrayCapacity = cap;
            }
        }

        /**
         * Reuse clears the batch, so any operations staged earlier are discarded.
         */
        private MemorySegment writeBatch() {
            if (this.writeBatch == null) {
                this.writeBatch = RocksDbNative.writebatchCreate();
            } else {
                RocksDbNative.writebatchClear(this.writeBatch);
            }

            return this.writeBatch;
        }

        /**
         * Only the write batch needs explicit release. The other segments belong to auto arenas.
         */
        private void destroy() {
            if (this.writeBatch != null) {
                RocksDbNative.writebatchDestroy(this.writeBatch);
                this.writeBatch = null;
            }
        }
    }
}
