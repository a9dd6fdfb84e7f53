/*
 * Parses JSON text from an in-memory char array by moving a single cursor forward. Each read
 * method starts at the cursor and leaves it just past what it consumed. Callers either combine the
 * small steps themselves (whitespace, expected characters, strings, numbers) or call readBsonValue
 * for a whole value tree. One mark saves a position for reset, which clears the mark, so each mark
 * allows only one rewind. Errors are IOExceptions carrying a line and column computed from the
 * cursor.
 */
package com.hypixel.hytale.codec.util;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Reads JSON text token by token, so codecs can decode without building a value tree first.
 * One position can be marked and returned to with {@link #reset()}.
 */
public class RawJsonReader implements AutoCloseable {
   /**
    * Used as given, so changes the caller makes to the array show up in later reads.
    */
   @Nonnull
   private final char[] buffer;
   private int pos;
   /**
    * -1 means no mark. reset and unmark both return it to that state.
    */
   private int mark = -1;

   public RawJsonReader(@Nonnull char[] buffer) {
      this.buffer = buffer;
   }

   @Nonnull
   public static RawJsonReader fromJsonString(@Nonnull String json) {
      return new RawJsonReader(json.toCharArray());
   }

   public void mark() {
      this.mark = this.pos;
   }

   public void reset() throws IOException {
      // Clears the mark after rewinding, so a second reset without a new mark throws.
      if (this.mark < 0) {
         throw new IOException("Reader is not marked");
      }

      this.pos = this.mark;
      this.mark = -1;
   }

   public void unmark() {
      this.mark = -1;
   }

   /**
    * The next character without consuming it, or -1 at the end of the input.
    */
   public int peek() {
      return this.pos < this.buffer.length ? this.buffer[this.pos] : -1;
   }

   public void consumeWhiteSpace() {
      // Character.isWhitespace skips any Java whitespace character, not only space, tab, CR and
      // LF.
      while (this.pos < this.buffer.length && Character.isWhitespace(this.buffer[this.pos])) {
         this.pos++;
      }
   }

   public void expect(char c) throws IOException {
      // Throws without moving the cursor. At the end of input peek returns -1, which never equals
      // a char.
      if (this.peek() != c) {
         throw this.error("Expected '" + c + "'");
      }

      this.pos++;
   }

   /**
    * Consumes the character if it is next.
    */
   public boolean tryConsume(char c) {
      if (this.peek() == c) {
         this.pos++;
         return true;
      }

      return false;
   }

   /**
    * Consumes a {@code null} literal if it is next.
    */
   public boolean tryConsumeNull() throws IOException {
      // Only the first character decides. An n followed by anything other than the rest of null
      // throws rather than returning false.
      if (this.peek() != 'n') {
         return false;
      }

      this.expectWord("null");
      return true;
   }

   public boolean isAtEnd() {
      return this.pos >= this.buffer.length;
   }

   @Nonnull
   public String readString() throws IOException {
      this.expect('"');
      StringBuilder sb = new StringBuilder();

      while (true) {
         if (this.pos >= this.buffer.length) {
            throw this.error("Unterminated string");
         }

         char c = this.buffer[this.pos++];
         if (c == '"') {
            return sb.toString();
         }

         // Characters other than backslash, control characters included, are appended unchanged.
         if (c != '\\') {
            sb.append(c);
         } else {
            if (this.pos >= this.buffer.length) {
               throw this.error("Unterminated string");
            }

            char e = this.buffer[this.pos++];
            switch (e) {
               case '"', '\\', '/' -> sb.append(e);
               case 'b' -> sb.append('\b');
               case 'f' -> sb.append('\f');
               case 'n' -> sb.append('\n');
               case 'r' -> sb.append('\r');
               case 't' -> sb.append('\t');
               case 'u' -> {
                  // Exactly four hex digits must follow. For example, digits 0041 append char 0x41
                  // and move the cursor four places past the u. A surrogate pair arrives as two
                  // escapes and is appended one char at a time.
                  if (this.pos + 4 > this.buffer.length) {
                     throw this.error("Bad unicode escape");
                  }

                  try {
                     sb.append((char)Integer.parseInt(new String(this.buffer, this.pos, 4), 16));
                  } catch (NumberFormatException ex) {
                     throw this.error("Bad unicode escape");
                  }

                  this.pos += 4;
               }
               default -> throw this.error("Bad escape '\\" + e + "'");
            }
         }
      }
   }

   public boolean readBooleanValue() throws IOException {
      // Anything that does not start with t is read as false, and it fails in expectWord unless it
      // is the word false.
      if (this.peek() == 't') {
         this.expectWord("true");
         return true;
      }

      this.expectWord("false");
      return false;
   }

   /**
    * A number as an int32, int64 or double BSON value, by its text: a fraction or exponent makes
    * a double, an integer too large for an int makes a long.
    */
   @Nonnull
   public BsonValue readNumber() throws IOException {
      // Scans a run of digits, signs, dots and e or E without checking the grammar, then lets the
      // Java parsers judge the text. For example, 12 gives an Int32, 3000000000 gives an Int64,
      // and 1e3 gives a Double of 1000.0.
      int start = this.pos;
      boolean decimal = false;

      while (this.pos < this.buffer.length) {
         char c = this.buffer[this.pos];
         if (c == '.' || c == 'e' || c == 'E') {
            decimal = true;
         } else if (!(c >= '0' && c <= '9') && c != '-' && c != '+') {
            break;
         }

         this.pos++;
      }

      String text = new String(this.buffer, start, this.pos - start);
      if (text.isEmpty()) {
         throw this.error("Expected a number");
      }

      try {
         if (decimal) {
            return new BsonDouble(Double.parseDouble(text));
         }

         long value = Long.parseLong(text);
         // The cast round trip holds only when the long fits in 32 bits. For example, 2147483648
         // casts to -2147483648, so it becomes an Int64.
         return value == (int)value ? new BsonInt32((int)value) : new BsonInt64(value);
      } catch (NumberFormatException e) {
         try {
            // Integers beyond the long range.
            return new BsonDouble(Double.parseDouble(text));
         } catch (NumberFormatException e2) {
            // The cursor goes back to the number's start, so the error reports where the number
            // began.
            this.pos = start;
            throw this.error("Bad number '" + text + "'");
         }
      }
   }

   /**
    * Reads one whole JSON value into the BSON tree.
    */
   @Nonnull
   public BsonValue readBsonValue() throws IOException {
      // Skips leading whitespace only. Whitespace after the value is left for the caller.
      this.consumeWhiteSpace();
      int c = this.peek();
      switch (c) {
         case '{' -> {
            this.pos++;
            BsonDocument doc = new BsonDocument();
            this.consumeWhiteSpace();
            if (this.tryConsume('}')) {
               return doc;
            }

            do {
               this.consumeWhiteSpace();
               // Keys must be quoted strings. A repeated key replaces the earlier value through
               // put.
               String key = this.readString();
               this.consumeWhiteSpace();
               this.expect(':');
               doc.put(key, this.readBsonValue());
               this.consumeWhiteSpace();
            } while (this.tryConsume(','));

            // Reached once no comma follows a pair. A trailing comma fails earlier: for the text
            // {"a":1,}, readString meets the closing brace where it expects a quote and throws.
            this.expect('}');
            return doc;
         }
         case '[' -> {
            this.pos++;
            BsonArray array = new BsonArray();
            this.consumeWhiteSpace();
            if (this.tryConsume(']')) {
               return array;
            }

            do {
               array.add(this.readBsonValue());
               this.consumeWhiteSpace();
            } while (this.tryConsume(','));

            this.expect(']');
            return array;
         }
         case '"' -> {
            return new BsonString(this.readString());
         }
         case 't', 'f' -> {
            return BsonBoolean.valueOf(this.readBooleanValue());
         }
         case 'n' -> {
            this.expectWord("null");
            return BsonNull.VALUE;
         }
         // Anything else, including end of input where peek gives -1, goes to readNumber, which
         // throws Expected a number when it finds no number character.
         default -> {
            return this.readNumber();
         }
      }
   }

   /**
    * Skips one whole JSON value of any shape.
    */
   public void skipValue() throws IOException {
      // Builds the value tree and then drops it, so skipping costs as much as reading.
      this.readBsonValue();
   }

   @Override
   public void close() {
   }

   /**
    * An error naming the line and column of the current position.
    */
   @Nonnull
   public IOException error(@Nonnull String message) {
      int line = 1;
      int column = 1;

      for (int i = 0; i < this.pos && i < this.buffer.length; i++) {
         if (this.buffer[i] == '\n') {
            line++;
            column = 1;
         } else {
            column++;
         }
      }

      return new IOException(message + " at line " + line + " column " + column);
   }

   private void expectWord(@Nonnull String word) throws IOException {
      // Compares at most the remaining chars, so a word cut off at the end of input fails the
      // equals check rather than reading past the buffer.
      if (!new String(this.buffer, this.pos, Math.min(word.length(), this.buffer.length - this.pos)).equals(word)) {
         throw this.error("Expected '" + word + "'");
      }

      this.pos += word.length();
   }
}
