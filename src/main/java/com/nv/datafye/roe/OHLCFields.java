/*
 * Holds one candle's six values as plain fields with getters and setters. Its nested Serializer
 * fills a fresh instance and hands it to a callback when done() is called. OHLCMessage and
 * HistoricalOHLC extend it to add their own fields.
 */
package com.nv.datafye.roe;

import java.util.function.Consumer;

/**
 * One candle: its start time in milliseconds since the epoch, its prices and its volume.
 */
public class OHLCFields {
    private long _timestamp;
    private double _open;
    private double _high;
    private double _low;
    private double _close;
    private long _volume;

    public long getTimestamp() { return _timestamp; }
    public double getOpen() { return _open; }
    public double getHigh() { return _high; }
    public double getLow() { return _low; }
    public double getClose() { return _close; }
    public long getVolume() { return _volume; }

    public void setTimestamp(final long timestamp) { _timestamp = timestamp; }
    public void setOpen(final double open) { _open = open; }
    public void setHigh(final double high) { _high = high; }
    public void setLow(final double low) { _low = low; }
    public void setClose(final double close) { _close = close; }
    public void setVolume(final long volume) { _volume = volume; }

    /**
     * Writes one candle; done() hands it to the message that asked for it.
     */
    public static final class Serializer {
        /**
         * Each serializer fills exactly one instance, so calling done() twice hands the same
         * object to the owner twice.
         */
        private final OHLCFields _fields = new OHLCFields();
        private final Consumer<OHLCFields> _owner;

        /**
         * The constructor is package-private, so only classes in this package, such as the
         * response's serializer, can supply the callback.
         */
        Serializer(final Consumer<OHLCFields> owner) { _owner = owner; }

        public Serializer timestamp(final long timestamp) { _fields.setTimestamp(timestamp); return this; }
        public Serializer open(final double open) { _fields.setOpen(open); return this; }
        public Serializer high(final double high) { _fields.setHigh(high); return this; }
        public Serializer low(final double low) { _fields.setLow(low); return this; }
        public Serializer close(final double close) { _fields.setClose(close); return this; }
        public Serializer volume(final long volume) { _fields.setVolume(volume); return this; }

        /**
         * Setters that were never called leave their value at zero, and the owner is given this
         * object itself, so later setter calls still change it.
         */
        public void done() { _owner.accept(_fields); }
    }
}
