/*
 * Program-wide settings. isTest is switched on by the hidden -test option; the project's exceptions
 * then keep their stack traces.
 */
package com.zallabex;

public class Constants {
    public static boolean isTest = false;
}
