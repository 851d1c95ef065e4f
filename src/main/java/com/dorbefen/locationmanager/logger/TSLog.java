/*
 * Builds the strings that the SDK writes through one shared SLF4J logger. These are an error
 * prefix and a box header: a top border, a title row and a divider, each ending in a newline.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's logger, and the boxed messages that it writes.
 */
public class TSLog {
    public static Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static final String BORDER = "═══════════════════════════════════════════════";

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String header(String title) {
        return "╔" + BORDER + "\n" + boxRow(title) + "╠" + BORDER + "\n";
    }

    public static String boxRow(String message) {
        return "║ " + message + "\n";
    }
}
