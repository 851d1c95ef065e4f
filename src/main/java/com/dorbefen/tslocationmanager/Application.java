/*
 * Two static helpers, iH and decode, that the tests call to build meta-data and config keys and an
 * expected platform name.
 */
package com.dorbefen.tslocationmanager;

/**
 * Stands where the SDK hides its own strings. It decodes nothing: each call hands its argument back
 * unchanged, so every hidden name stays empty and no licence key can pass.
 */
public class Application {
    public static String iH(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
