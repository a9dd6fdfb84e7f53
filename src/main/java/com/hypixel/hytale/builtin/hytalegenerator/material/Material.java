package com.hypixel.hytale.builtin.hytalegenerator.material;

/**
 * What fills one voxel: a block and a fluid, by id.
 */
public record Material(int blockId, int fluidId) {
}
