/*
 * A mutable flag object that producer and consumer share for one run.
 */
package com.hypixel.hytale.builtin.hytalegenerator.pipe;

/**
 * Passed along a pipe; a consumer sets stop to ask the producer to send nothing more.
 */
public class Control {
   public boolean stop;
}
