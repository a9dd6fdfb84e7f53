/*
 * Pairs an urgency with an incremental flag; the constructor rejects urgency outside 0 to 127, so
 * 128 throws IllegalArgumentException.
 */
package com.hypixel.hytale.protocol.io;

public record StreamPriority(int urgency, boolean incremental) {
   public StreamPriority(int urgency, boolean incremental) {
      if (urgency >= 0 && urgency <= 127) {
         this.urgency = urgency;
         this.incremental = incremental;
      } else {
         throw new IllegalArgumentException("urgency " + urgency + " is out of range (0-127)");
      }
   }
}
