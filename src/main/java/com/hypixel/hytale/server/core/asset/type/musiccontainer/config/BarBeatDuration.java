/*
 * Converts a tempo and a note value into a beat length in milliseconds.
 */
package com.hypixel.hytale.server.core.asset.type.musiccontainer.config;

/**
 * Beat lengths of a tempo whose beats per minute count quarter notes.
 */
final class BarBeatDuration {
   private BarBeatDuration() {
   }

   /**
    * The length in milliseconds of one beat of the note value (4 for a quarter, 8 for an eighth): an eighth-note beat
    * at 120 bpm lasts 250 ms.
    */
   static float msPerBeat(float bpm, int beatValue) {
      // At 90 bpm a half-note beat (value 2) lasts 666.7 × 2 = 1333.3 ms. A zero bpm or a zero
      // beat value gives Infinity.
      return 60000.0F / bpm * (4.0F / beatValue);
   }
}
