package com.nv.datafye.ohlc.historical.state;

import com.nv.datafye.roe.OHLCFields;

/**
 * A stored candle with the number of trades it summarises.
 */
public final class HistoricalOHLC extends OHLCFields {
    private int _count;

    public static HistoricalOHLC create() { return new HistoricalOHLC(); }

    public void setCount(final int count) { _count = count; }
}
