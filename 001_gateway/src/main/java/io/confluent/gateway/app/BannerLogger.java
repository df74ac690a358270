/*
 * Writes a fixed ASCII-art banner at start-up, one info call per line, on the logger that also
 * carries the gateway's lifecycle messages.
 */
package io.confluent.gateway.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the start-up banner on the start-up logger.
 */
class BannerLogger {

    /**
     * Looked up by name rather than by class, so the banner shares a logger and its appenders with
     * other start-up and shutdown messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("io.confluent.gateway.StartupShutdownLogger");

    private static final String[] BANNER = {
        "  ____       _                           ",
        " / ___| __ _| |_ _____      ____ _ _   _ ",
        "| |  _ / _` | __/ _ \\ \\ /\\ / / _` | | | |",
        "| |_| | (_| | ||  __/\\ V  V / (_| | |_| |",
        " \\____|\\__,_|\\__\\___| \\_/\\_/ \\__,_|\\__, |",
        "                                   |___/ ",
    };

    void log() {
        for (String line : BANNER) {
            LOGGER.info(line);
        }
    }
}
