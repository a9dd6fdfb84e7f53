package com.hypixel.hytale.procedurallib.logic.cell.jitter;

/**
 * The same jitter in every cell. The y share is kept with the others but plane searches do not
 * use it.
 */
public record ConstantCellJitter(double x, double y, double z) implements CellJitter {
}
