package com.nv.datafye.roe;

import com.neeve.lang.XString;

/**
 * A symbol's OHLC: its start time in milliseconds since the epoch, its prices, its volume and the
 * number of trades it summarises.
 */
public interface IOHLCFieldsWithSymbol {
    XString getSymbolUnsafe();
    long getTimestamp();
    double getOpen();
    double getHigh();
    double getLow();
    double getClose();
    long getVolume();
    int getCount();
}
