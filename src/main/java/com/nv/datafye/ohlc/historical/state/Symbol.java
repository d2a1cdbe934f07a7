/*
 * Keeps one symbol's stored candles in three separate lists, for seconds, minutes and hours; the
 * add methods append and the count and index methods read back, so each list keeps the order of
 * its add calls.
 */
package com.nv.datafye.ohlc.historical.state;

import java.util.ArrayList;
import java.util.List;

/**
 * Today's second, minute and hour candles of one symbol, each list in the order received.
 */
public final class Symbol {
    private final List<HistoricalOHLC> _historicalSecondOHLCs = new ArrayList<HistoricalOHLC>();
    private final List<HistoricalOHLC> _historicalMinuteOHLCs = new ArrayList<HistoricalOHLC>();
    private final List<HistoricalOHLC> _historicalHourOHLCs = new ArrayList<HistoricalOHLC>();
    private boolean _dirty;

    public static Symbol create() { return new Symbol(); }

    public int getHistoricalSecondOHLCsCount() { return _historicalSecondOHLCs.size(); }
    /**
     * An index outside 0 to count minus one throws IndexOutOfBoundsException, as ArrayList.get
     * does.
     */
    public HistoricalOHLC getHistoricalSecondOHLCsAt(final int index) { return _historicalSecondOHLCs.get(index); }
    /**
     * The list keeps the caller's object, not a copy, so later changes to it show here.
     */
    public void addHistoricalSecondOHLCs(final HistoricalOHLC ohlc) { _historicalSecondOHLCs.add(ohlc); }

    public int getHistoricalMinuteOHLCsCount() { return _historicalMinuteOHLCs.size(); }
    public HistoricalOHLC getHistoricalMinuteOHLCsAt(final int index) { return _historicalMinuteOHLCs.get(index); }
    public void addHistoricalMinuteOHLCs(final HistoricalOHLC ohlc) { _historicalMinuteOHLCs.add(ohlc); }

    public int getHistoricalHourOHLCsCount() { return _historicalHourOHLCs.size(); }
    public HistoricalOHLC getHistoricalHourOHLCsAt(final int index) { return _historicalHourOHLCs.get(index); }
    public void addHistoricalHourOHLCs(final HistoricalOHLC ohlc) { _historicalHourOHLCs.add(ohlc); }

    /**
     * Returns this same object, so changes made through the result change the symbol itself.
     */
    public Symbol pojo() { return this; }

    /**
     * Marks the symbol changed when one of its candles was changed in place.
     */
    public void forceDirty() { _dirty = true; }
}
