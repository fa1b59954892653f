/*
 * Holds the static exception-logging entry point the utilities call, plus a LOG switch set to
 * false.
 */
package com.allefen.lib.util;

public class Log {

    public static void logException(Class<?> clazz,Exception e) {
    }

    public static final boolean LOG = false;
}
