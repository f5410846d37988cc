/*
 * Holds two nine-entry frame-count tables. The middle entry of centerFrames is Integer.MAX_VALUE.
 */
package com.pelnonor.lianke.game;

/**
 * Constants of poker
 */
public class PokerConstants {
    public final static int[] layoutFrames = { 10, 12, 16, 17, 20, 22, 26, 28, 30 };
    public final static int[] centerFrames = { 10, 8, 10, 8, Integer.MAX_VALUE, 8, 10, 8, 10 };
}
