/*
 * Two public, changeable fractions; 0.8 means 80% of each side.
 */
package com.mitetor;

/**
 * The SDK's dialogs take these parts of the screen's width and height.
 */
public class DisplayConfig {
    public static double dialogWidthRatio = 0.8;
    public static double dialogHeightRatio = 0.8;
}
