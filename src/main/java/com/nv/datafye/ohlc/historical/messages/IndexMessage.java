package com.nv.datafye.ohlc.historical.messages;

import com.neeve.rog.IRogMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The index of a data log: one entry per symbol.
 */
public final class IndexMessage implements IRogMessage {
    private List<SymbolIndex> _index = new ArrayList<SymbolIndex>();

    public Iterator<SymbolIndex> getIndexIterator() { return _index.iterator(); }
}
