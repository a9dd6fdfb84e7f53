/*
 * requireValid accepts a document whose Display has a string Name next to an unrelated key, and
 * throws IllegalArgumentException when Name is an array.
 */
package com.hypixel.hytale.server.core.inventory;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

/**
 * Item metadata under "Display" must decode as display metadata; other keys are free.
 */
class ItemMetadataValidationTest {
   @Test
   void displayMetadataMustDecode() {
      assertDoesNotThrow(() -> ItemMetadataValidation.requireValid(BsonDocument.parse("{\"Display\": {\"Name\": \"Old Sword\"}, \"Mine\": 3}")));
      assertThrows(IllegalArgumentException.class, () -> ItemMetadataValidation.requireValid(BsonDocument.parse("{\"Display\": {\"Name\": [1, 2]}}")));
   }
}
