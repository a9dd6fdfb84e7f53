/*
 * Two shapes; the enum carries no geometry of its own.
 */
package com.hypixel.hytale.procedurallib.logic.cell;

/**
 * The cell shapes of a point grid.
 */
public enum CellType {
   SQUARE,
   HEX;
}
