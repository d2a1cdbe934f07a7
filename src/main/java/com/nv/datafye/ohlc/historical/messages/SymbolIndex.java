package com.nv.datafye.ohlc.historical.messages;

import com.neeve.lang.XString;

/**
 * Where a symbol's entries lie in a data log: from its start to its end position, both inclusive.
 */
public final class SymbolIndex {
    private XString _symbol;
    private long _logStartPos;
    private long _logEndPos;

    public XString getSymbolUnsafe() { return _symbol; }
    public long getLogStartPos() { return _logStartPos; }
    public long getLogEndPos() { return _logEndPos; }

    public SymbolIndex copy() {
        final SymbolIndex copy = new SymbolIndex();
        copy._symbol = _symbol;
        copy._logStartPos = _logStartPos;
        copy._logEndPos = _logEndPos;
        return copy;
    }
}
