/*
 * Tests DirectBufferPool and ZstdCompressorPool. Both are static and keep global state, so each
 * test clears its pool first and compares counts against the state it found. Buffers are rounded
 * up to a size class, and a pooled buffer serves any request in its class, with the limit set to
 * the requested size. Compression contexts are reused whatever level is asked for, unless they are
 * released as failed.
 */
package com.hypixel.hytale.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdCompressCtx;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The storage pools hand out sized buffers and compressors and take back only what they can reuse.
 */
class StoragePoolsTest {
   @Test
   void directBuffersArePooledBySizeClassAndOversizedOnesFreed() {
      DirectBufferPool.clear();
      // This count is recorded so the end can check that nothing leaked, whatever earlier tests
      // left behind.
      int outstanding = DirectBufferPool.outstandingAllocations();
      ByteBuffer buffer = DirectBufferPool.acquire(5000);
      // 5000 rounds up to the 8192 class, and the limit marks the 5000 actually requested.
      assertEquals(8192, buffer.capacity());
      assertEquals(5000, buffer.limit());
      DirectBufferPool.release(buffer);
      assertEquals(8192, DirectBufferPool.retainedBytes());
      // 6000 falls in the same 8192 class, so the released buffer comes back with its limit reset
      // to 6000, and the pool holds no bytes.
      ByteBuffer again = DirectBufferPool.acquire(6000);
      assertSame(buffer, again);
      assertEquals(6000, again.limit());
      assertEquals(0, DirectBufferPool.retainedBytes());

      // A request just over 16 MiB is allocated at exactly the size asked for. It is freed on
      // release rather than kept.
      ByteBuffer large = DirectBufferPool.acquire(16 * 1024 * 1024 + 1);
      assertEquals(16 * 1024 * 1024 + 1, large.capacity());
      DirectBufferPool.release(large);
      assertEquals(0, DirectBufferPool.retainedBytes());
      DirectBufferPool.release(again);
      DirectBufferPool.clear();
      assertEquals(0, DirectBufferPool.retainedBytes());
      assertEquals(outstanding, DirectBufferPool.outstandingAllocations());
   }

   @Test
   void compressorsAreReusedUnlessTheirOperationFailed() {
      ZstdCompressorPool.clear();
      byte[] data = "chunk chunk chunk chunk chunk chunk".repeat(20).getBytes(StandardCharsets.UTF_8);
      ZstdCompressCtx ctx = ZstdCompressorPool.acquire(3);
      byte[] compressed = ctx.compress(data);
      assertArrayEquals(data, Zstd.decompress(compressed, data.length));
      ZstdCompressorPool.release(ctx, false);
      assertEquals(1, ZstdCompressorPool.retained());
      // A context made at level 3 is handed out for a level 9 request, and the pool is left empty.
      assertSame(ctx, ZstdCompressorPool.acquire(9));
      assertEquals(0, ZstdCompressorPool.retained());

      // A context released as failed is discarded, so the next acquire builds a new one.
      ZstdCompressorPool.release(ctx, true);
      assertEquals(0, ZstdCompressorPool.retained());
      ZstdCompressCtx fresh = ZstdCompressorPool.acquire(3);
      assertNotSame(ctx, fresh);
      // fresh is closed directly instead of being released, so the pool stays empty for other
      // tests.
      fresh.close();
   }
}
