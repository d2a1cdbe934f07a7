package com.nv.datafye.ohlc.historical.state;

import com.neeve.lang.XString;

import java.util.LinkedHashMap;

/**
 * The application's state: today's candles per symbol.
 */
public final class Repository {
    /**
     * Symbol name to symbol; looked up and added by XString, iterated and removed by String.
     */
    public static final class Symbols extends LinkedHashMap<String, Symbol> {
        public Symbol get(final XString name) { return get(name.toString()); }
        public Symbol put(final XString name, final Symbol symbol) { return put(name.toString(), symbol); }
    }

    private final Symbols _symbols = new Symbols();

    public static Repository create() { return new Repository(); }

    public Symbols getSymbols() { return _symbols; }

    public void clear() { _symbols.clear(); }
}
