/*
 * Wraps java.util.logging loggers in a per-name cache and a fluent builder. get or
 * forEnclosingClass returns the one HytaleLogger for a name, and at(level) opens a fresh Api.
 * Optional withCause and atMostEvery set the throwable and a per-call-site rate limit. log then
 * formats the message and sends the record to the shared console handler, then to PluginSentry.
 * Rate-limit timestamps are shared by all Api chains of the same logger.
 */
package com.hypixel.hytale.logger;

import com.hypixel.hytale.logger.sentry.PluginSentry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A named logger on java.util.logging with a fluent call chain: {@code at(level).withCause(t).log(format, args)}.
 * Records go to the console and, when severe and carrying a throwable, to the plugin's error reporting.
 */
public class HytaleLogger {
   /**
    * get builds each instance through computeIfAbsent, so the constructor's handler setup runs
    * once per name.
    */
   private static final Map<String, HytaleLogger> LOGGERS = new ConcurrentHashMap<>();
   private static final Handler CONSOLE = createConsoleHandler();
   @Nonnull
   private final Logger logger;
   /** The last time a rate-limited call site logged, by call site. */
   private final Map<StackTraceElement, Long> lastLogged = new ConcurrentHashMap<>();

   protected HytaleLogger(@Nonnull String name) {
      this.logger = Logger.getLogger(name);
      // Turning off parent handlers keeps the root logger's own console handler from printing each
      // record a second time.
      this.logger.setUseParentHandlers(false);
      this.logger.addHandler(CONSOLE);
   }

   /** Returns the logger named after the class that calls this. */
   @Nonnull
   public static HytaleLogger forEnclosingClass() {
      // getCallerClass yields the class whose code called this method, so a nested class gets a
      // name like Outer$Inner.
      return get(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
   }

   @Nonnull
   public static HytaleLogger get(@Nonnull String name) {
      return LOGGERS.computeIfAbsent(name, HytaleLogger::new);
   }

   @Nonnull
   public String getName() {
      return this.logger.getName();
   }

   public void setLevel(@Nonnull Level level) {
      this.logger.setLevel(level);
   }

   public boolean isLoggable(@Nonnull Level level) {
      return this.logger.isLoggable(level);
   }

   @Nonnull
   public HytaleLogger.Api at(@Nonnull Level level) {
      return new HytaleLogger.Api(level);
   }

   @Nonnull
   public HytaleLogger.Api atSevere() {
      return this.at(Level.SEVERE);
   }

   @Nonnull
   public HytaleLogger.Api atWarning() {
      return this.at(Level.WARNING);
   }

   @Nonnull
   public HytaleLogger.Api atInfo() {
      return this.at(Level.INFO);
   }

   @Nonnull
   public HytaleLogger.Api atFine() {
      return this.at(Level.FINE);
   }

   @Nonnull
   private static Handler createConsoleHandler() {
      ConsoleHandler handler = new ConsoleHandler();
      // Level ALL leaves all filtering to each logger's own level.
      handler.setLevel(Level.ALL);
      handler.setFormatter(new Formatter() {
         @Override
         public String format(LogRecord record) {
            String name = record.getLoggerName();
            // A logger named com.a.Foo at INFO prints a line like [12:05:09 INFO] [Foo] text. A
            // name without a dot is kept whole, since lastIndexOf gives -1. The time shown is when
            // the record is formatted.
            StringBuilder sb = new StringBuilder()
               .append('[').append(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append(' ')
               .append(record.getLevel().getName()).append("] [")
               .append(name.substring(name.lastIndexOf('.') + 1)).append("] ")
               .append(record.getMessage()).append(System.lineSeparator());
            if (record.getThrown() != null) {
               StringWriter trace = new StringWriter();
               record.getThrown().printStackTrace(new PrintWriter(trace));
               sb.append(trace);
            }
            return sb.toString();
         }
      });
      return handler;
   }

   /** One log statement being built. */
   public class Api {
      @Nonnull
      private final Level level;
      @Nullable
      private Throwable cause;
      /**
       * Zero means no rate limit. Each at() call starts a fresh Api, so cause and interval never
       * carry over between statements.
       */
      private long minIntervalNanos;

      private Api(@Nonnull Level level) {
         this.level = level;
      }

      @Nonnull
      public HytaleLogger.Api withCause(@Nullable Throwable cause) {
         this.cause = cause;
         return this;
      }

      /** Logs at most once in the given period from the calling line. */
      @Nonnull
      public HytaleLogger.Api atMostEvery(int period, @Nonnull TimeUnit unit) {
         // atMostEvery(5, SECONDS) stores 5000000000, while a zero or negative period leaves
         // limiting off.
         this.minIntervalNanos = unit.toNanos(period);
         return this;
      }

      public void log(@Nonnull String message) {
         // Null args make the text print verbatim, so a % in it is never read as a format.
         this.log(message, (Object[]) null);
      }

      public void log(@Nonnull String format, @Nullable Object... args) {
         // The level check runs first, so calls filtered out by level never touch the rate-limit
         // timestamp.
         if (!HytaleLogger.this.logger.isLoggable(this.level) || !this.rateAllows()) {
            return;
         }
         String message;
         try {
            message = args == null || args.length == 0 ? format : String.format(format, args);
         } catch (RuntimeException e) {
            message = format;
         }
         LogRecord record = new LogRecord(this.level, message);
         record.setLoggerName(HytaleLogger.this.logger.getName());
         record.setThrown(this.cause);
         HytaleLogger.this.logger.log(record);
         PluginSentry.publish(record);
      }

      private boolean rateAllows() {
         if (this.minIntervalNanos <= 0L) {
            return true;
         }
         // Skips frames of HytaleLogger and its nested classes, whose names share this prefix, so
         // the first remaining frame is the line that called log.
         StackTraceElement site = StackWalker.getInstance()
            .walk(frames -> frames.filter(f -> !f.getClassName().startsWith(HytaleLogger.class.getName())).findFirst())
            .map(StackWalker.StackFrame::toStackTraceElement)
            .orElse(null);
         if (site == null) {
            return true;
         }
         long now = System.nanoTime();
         Long last = HytaleLogger.this.lastLogged.get(site);
         // With a 5 s interval, a call at 0 s passes and is stored, one at 3 s is dropped, and one
         // at 6 s passes. Dropped calls don't reset the clock.
         if (last != null && now - last < this.minIntervalNanos) {
            return false;
         }
         HytaleLogger.this.lastLogged.put(site, now);
         return true;
      }
   }
}
