package com.nv.datafye.roe;

import com.neeve.lang.XString;
import com.neeve.rog.IRogMessage;

/**
 * The fields shared by the second, minute, hour, day and week OHLC messages.
 */
public abstract class OHLCMessage extends OHLCFields implements IOHLCFieldsWithSymbol, IRogMessage {
    private XString _symbol;
    private int _count;

    public XString getSymbolUnsafe() { return _symbol; }
    public int getCount() { return _count; }
}
