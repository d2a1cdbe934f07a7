/*
 * Candle periods from shortest to longest, named like the OHLC message classes.
 */
package com.nv.datafye.roe;

public enum OHLCFrequency {
    Second,
    Minute,
    Hour,
    Day,
    Week
}
