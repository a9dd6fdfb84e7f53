/*
 * Skip marker that PluginSentry still reports but ignores when choosing a handler.
 */
package com.hypixel.hytale.logger.sentry;

public class ThirdPartySkipSentryException extends SkipSentryException {
    public ThirdPartySkipSentryException(Throwable cause) {
        super(cause);
    }
}
