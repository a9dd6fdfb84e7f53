package com.hypixel.hytale.builtin.hytalegenerator.props;

/**
 * Something placed in the world at an assigned position.
 */
public abstract class Prop {
}
