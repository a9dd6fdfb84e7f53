/*
 * Abstract base for generator buffers: each one reports its BufferSignature, opens Access objects
 * over a region given in container-grid bounds, can close every access it has handed out, and
 * reports its memory use as a MemInstrument report and as a BufferBank memory-report entry.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffer;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.Access;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.BufferBank;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype.BufferSignature;
import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import javax.annotation.Nonnull;

public abstract class Buffer<Content> implements MemInstrument {

   @Nonnull
   public abstract BufferSignature getBufferType();

   @Nonnull
   public abstract Access openAccess(@Nonnull Bounds3i bounds_containerGrid);

   public abstract void closeAllAccesses();

   @Nonnull
   public abstract BufferBank.MemoryReport.Entry getMemoryReport();
}
