/*
 * Turns each loggable java.util.logging record into a Sentry event and captures it on the scopes
 * given at construction. The handler uses those scopes but never closes them.
 */
package com.hypixel.hytale.logger.sentry;

import io.sentry.IScopes;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;

/**
 * Sends the log records that {@link PluginSentry} routes to one plugin's Sentry scopes as error events.
 */
public class HytaleSentryHandler extends Handler {
   @Nonnull
   private final IScopes scopes;

   public HytaleSentryHandler(@Nonnull IScopes scopes) {
      this.scopes = scopes;
   }

   @Override
   public void publish(LogRecord record) {
      // Handler's default level is ALL, so unless a level or filter is set, every record passes
      // isLoggable. When the scopes are disabled, the record is dropped before any event is built.
      if (record == null || !this.isLoggable(record) || !this.scopes.isEnabled()) {
         return;
      }
      SentryEvent event = new SentryEvent(record.getThrown());
      Message message = new Message();
      // getMessage is the raw message, so any {0}-style parameters are sent unsubstituted.
      message.setMessage(record.getMessage());
      event.setMessage(message);
      event.setLogger(record.getLoggerName());
      // SEVERE (1000) and above become ERROR; everything lower, WARNING (900) and INFO (800)
      // alike, is reported as WARNING.
      event.setLevel(record.getLevel().intValue() >= Level.SEVERE.intValue() ? SentryLevel.ERROR : SentryLevel.WARNING);
      this.scopes.captureEvent(event);
   }

   @Override
   public void flush() {
      // Waits at most 1000 ms for queued events to be sent.
      this.scopes.flush(1000L);
   }

   /**
    * Does nothing, so the scopes stay open after the handler is closed.
    */
   @Override
   public void close() {
   }
}
