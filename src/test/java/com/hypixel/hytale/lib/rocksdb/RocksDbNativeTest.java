package com.hypixel.hytale.lib.rocksdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RocksDbNativeTest {
   @Test
   void putGetInColumnFamilyAndPauseBackgroundWork(@TempDir Path dir) {
      try (Arena arena = Arena.ofConfined()) {
         MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
         MemorySegment options = RocksDbNative.optionsCreate();
         RocksDbNative.optionsSetCreateIfMissing(options, true);
         RocksDbNative.optionsSetCreateMissingColumnFamilies(options, true);
         MemorySegment names = arena.allocate(RocksDbNative.C_POINTER, 2);
         MemorySegment columnOptions = arena.allocate(RocksDbNative.C_POINTER, 2);
         MemorySegment handles = arena.allocate(RocksDbNative.C_POINTER, 2);
         names.setAtIndex(RocksDbNative.C_POINTER, 0, arena.allocateFrom("default"));
         names.setAtIndex(RocksDbNative.C_POINTER, 1, arena.allocateFrom("chunks"));
         columnOptions.setAtIndex(RocksDbNative.C_POINTER, 0, options);
         columnOptions.setAtIndex(RocksDbNative.C_POINTER, 1, options);
         MemorySegment db = RocksDbNative.openColumnFamilies(
            options, arena.allocateFrom(dir.resolve("db").toString()), 2, names, columnOptions, handles, errPtr
         );
         assertNull(RocksDbNative.consumeError(errPtr));
         MemorySegment chunks = handles.getAtIndex(RocksDbNative.C_POINTER, 1);

         MemorySegment key = arena.allocateFrom(ValueLayout.JAVA_BYTE, new byte[]{0, 0, 0, 1, 0, 0, 0, 2});
         MemorySegment value = arena.allocateFrom(ValueLayout.JAVA_BYTE, new byte[]{42, 43, 44});
         MemorySegment batch = RocksDbNative.writebatchCreate();
         RocksDbNative.writebatchPutCf(batch, chunks, key, key.byteSize(), value, value.byteSize());
         MemorySegment writeOptions = RocksDbNative.writeoptionsCreate();
         RocksDbNative.write(db, writeOptions, batch, errPtr);
         assertNull(RocksDbNative.consumeError(errPtr));

         RocksDbNative.pauseBackgroundWork(db, errPtr);
         assertNull(RocksDbNative.consumeError(errPtr));
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();
         MemorySegment length = arena.allocate(RocksDbNative.C_SIZE_T);
         MemorySegment read = RocksDbNative.getCf(db, readOptions, chunks, key, key.byteSize(), length, errPtr);
         assertNull(RocksDbNative.consumeError(errPtr));
         assertEquals(3L, RocksDbNative.getSizeT(length, 0L));
         assertEquals(44, read.reinterpret(3L).get(ValueLayout.JAVA_BYTE, 2L));
         RocksDbNative.free(read);
         RocksDbNative.continueBackgroundWork(db, errPtr);
         assertNull(RocksDbNative.consumeError(errPtr));

         RocksDbNative.writebatchDestroy(batch);
         RocksDbNative.writeoptionsDestroy(writeOptions);
         RocksDbNative.readoptionsDestroy(readOptions);
         RocksDbNative.columnFamilyHandleDestroy(handles.getAtIndex(RocksDbNative.C_POINTER, 0));
         RocksDbNative.columnFamilyHandleDestroy(chunks);
         RocksDbNative.close(db);
         RocksDbNative.optionsDestroy(options);
      }
   }
}
