package com.nv.datafye.roe;

import com.neeve.lang.XString;
import com.neeve.rog.IRogMessage;

/**
 * Asks for a symbol's candles of one market and frequency whose timestamps lie in [from, to],
 * both in milliseconds since the epoch.
 */
public final class GetHistoricalOHLCsRequestMessage implements IRogMessage {
    private Market _market;
    private OHLCFrequency _frequency;
    private XString _symbol;
    private long _from;
    private long _to;

    public Market getMarket() { return _market; }
    public OHLCFrequency getFrequency() { return _frequency; }
    public XString getSymbolUnsafe() { return _symbol; }
    public long getFromAsTimestamp() { return _from; }
    public long getToAsTimestamp() { return _to; }
}
