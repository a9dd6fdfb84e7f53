/*
 * Holds at most one buffer per buffer signature and hands buffers back by signature, cast to that
 * signature's content type. It can close every buffer's accesses at once. It sums the buffers'
 * memory reports either as one byte total or as a MemoryReport with one entry per buffer.
 * MemoryReport's toString sorts its entries by signature index and prints a megabyte total,
 * followed by each entry indented one tab.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank;

import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffer.Buffer;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype.BufferSignature;
import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class BufferBank implements MemInstrument {
   @Nonnull
   private final Map<BufferSignature, Buffer<?>> bufferMap = new HashMap<>();

   public void addBuffer(@Nonnull Buffer<?> buffer) {
      BufferSignature<?> bufferSignature = buffer.getBufferType();
      // Adding a second buffer with the same signature fails this assertion; with assertions off,
      // put replaces the earlier buffer.
      assert !this.bufferMap.containsKey(bufferSignature);

      this.bufferMap.put(bufferSignature, buffer);
   }

   public void closeALlAccesses() {
      for (Buffer<?> buffer : this.bufferMap.values()) {
         buffer.closeAllAccesses();
      }
   }

   @Nonnull
   public <Content> Buffer<Content> getBuffer(@Nonnull BufferSignature<Content> contentType) {
      Buffer<?> buffer = this.bufferMap.get(contentType);
      // Asking for a signature that was never added fails this assertion; with assertions off, the
      // method returns null.
      assert buffer != null;

      // The unchecked cast holds because addBuffer keys each buffer by its own signature, so the
      // signature's Content matches the buffer's.
      return (Buffer<Content>) buffer;
   }

   @Override
   @Nonnull
   public MemInstrument.Report getMemoryUsage() {
      // Starts from a fixed 16-byte base for the bank itself, then adds each buffer's reported
      // bytes.
      long size_bytes = 16L;

      for (Map.Entry<BufferSignature, Buffer<?>> entry : this.bufferMap.entrySet()) {
         size_bytes += entry.getValue().getMemoryUsage().size_bytes();
      }

      return new MemInstrument.Report(size_bytes);
   }

   @Nonnull
   public MemoryReport createMemoryReport() {
      MemoryReport memoryReport = new MemoryReport();

      for (Buffer<?> buffer : this.bufferMap.values()) {
         // Each buffer supplies its own Entry, so how its lines print depends on that Entry's
         // subclass.
         memoryReport.gridEntries.add(buffer.getMemoryReport());
      }

      return memoryReport;
   }

   public static class MemoryReport {
      @Nonnull
      public final List<Entry> gridEntries = new ArrayList<>();

      @Override
      @Nonnull
      public String toString() {
         // Sorts in place by ascending signature index, so each call reorders gridEntries. Equal
         // indexes compare as 0 and keep their relative order, because List.sort is stable.
         this.gridEntries.sort(
            (o1, o2) -> {
               if (o1.getBufferType().index <= o2.getBufferType().index) {
                  return o1.getBufferType().index < o2.getBufferType().index ? -1 : 0;
               } else {
                  return 1;
               }
            }
         );

         StringBuilder builder = new StringBuilder();
         long total_mb = 0L;

         for (Entry entry : this.gridEntries) {
            total_mb += entry.getReport().size_bytes();
         }

         // Divides by a million once, after summing, so the total is in decimal megabytes rounded
         // down; 2,500,000 bytes print as 2 mb.
         total_mb /= 1000000L;
         builder.append("Memory Usage Report\n");
         builder.append("Buffers Memory Usage: ").append(total_mb).append(" mb\n");

         for (Entry entry : this.gridEntries) {
            builder.append(entry.toString(1));
         }

         return builder.toString();
      }

      /**
       * Report entry carrying a byte report, the buffer's signature and a container count, printed
       * as a header line followed by two lines indented one tab further.
       */
      public static class ContainerizedEntry extends Entry {
         @Nonnull
         private final MemInstrument.Report report;
         @Nonnull
         private final BufferSignature<?> bufferSignature;
         private final int containerCount;

         public ContainerizedEntry(@Nonnull MemInstrument.Report report, @Nonnull BufferSignature<?> bufferSignature, int containerCount) {
            // containerCount must be zero or more.
            assert containerCount >= 0;

            this.report = report;
            this.bufferSignature = bufferSignature;
            this.containerCount = containerCount;
         }

         @Nonnull
         @Override
         public String toString(int indentation) {
            // Each entry's size is also truncated to whole decimal megabytes. Entries under
            // 1,000,000 bytes print 0, so the printed entries need not add up to the printed
            // total.
            long size_mb = this.report.size_bytes() / 1000000L;
            StringBuilder builder = new StringBuilder();
            builder.append("\t".repeat(indentation))
               .append(this.bufferSignature.name + " Grid (Index ")
               .append(this.bufferSignature.index)
               .append("):\n");
            builder.append("\t".repeat(indentation + 1)).append("Memory Footprint: ").append(size_mb).append(" mb\n");
            builder.append("\t".repeat(indentation + 1)).append("Container Count: ").append(this.containerCount).append("\n");
            return builder.toString();
         }

         @Override
         @NonNullDecl
         public BufferSignature<?> getBufferType() {
            return this.bufferSignature;
         }

         @Override
         @NonNullDecl
         public MemInstrument.Report getReport() {
            return this.report;
         }
      }

      /**
       * Base for report lines: toString takes the tab depth, getBufferType supplies the sort key,
       * and getReport feeds the byte total.
       */
      public abstract static class Entry {
         @Nonnull
         public abstract String toString(int indentation);

         @Nonnull
         public abstract BufferSignature<?> getBufferType();

         @Nonnull
         public abstract MemInstrument.Report getReport();
      }
   }
}
