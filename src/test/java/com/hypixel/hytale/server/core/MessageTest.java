/*
 * Checks Message rendering: translations are looked up in the repository's lang files, parameters
 * fill {name} placeholders, nested messages are translated before being inserted, and unknown keys
 * fall back to the key itself. The second test checks that getFormattedMessage sorts parameters
 * into one map per kind.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageTest {
   @BeforeAll
   static void useRepositoryAssets() {
      // Points the server at the repository's assets so the lang files used below can be found.
      Options.parse("--assets", "assets");
   }

   @Test
   void consoleTextIsTranslatedFromTheLangFiles() {
      assertEquals(
         "Bucket Chunks now has weight 2.5.", Message.translation("server.commands.workpool.bucket.set").param("name", "Chunks").param("weight", 2.5F).toPlainText()
      );
      // A nested message is translated too, and whole doubles drop their ".0".
      assertEquals(
         "'x' is not valid for band: expected one of A, B.",
         Message.translation("server.commands.parsing.error.invalidValue")
            .param("value", "x")
            .param("argument", "band")
            .param("type", Message.translation("server.commands.parsing.argtype.enum.name").param("values", "A, B"))
            .toPlainText()
      );
      assertEquals("3 ms", Message.raw("{t} ms").param("t", 3.0).toPlainText());
      // With no params given, the placeholders stay in the text as they are.
      assertTrue(Message.translation("server.commands.workpool.summary").toPlainText().contains("{pending} pending\n  Pending by band"));
      // An unknown key renders as the key itself.
      assertEquals("server.no.such.key", Message.translation("server.no.such.key").toPlainText());
   }

   @Test
   void formattedMessageCarriesEachParameterInItsKind() {
      FormattedMessage formatted = Message.translation("a.key")
         .param("s", "text")
         .param("i", 7)
         .param("f", 0.5F)
         .param("b", true)
         .param("m", Message.raw("inner"))
         .getFormattedMessage();
      assertEquals("a.key", formatted.messageId);
      // A translation carries its key but no raw text, while the raw nested message below carries
      // raw text and no key check.
      assertNull(formatted.rawText);
      assertEquals(Map.of("s", "text"), formatted.stringParams);
      // The int is widened to a long and, below, the float to a double, so each kind has a single
      // map type.
      assertEquals(Map.of("i", 7L), formatted.longParams);
      assertEquals(Map.of("f", 0.5), formatted.doubleParams);
      assertEquals(Map.of("b", true), formatted.boolParams);
      assertEquals("inner", formatted.messageParams.get("m").rawText);
   }
}
