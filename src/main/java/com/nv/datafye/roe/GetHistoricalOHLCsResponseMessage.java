package com.nv.datafye.roe;

import com.neeve.lang.XString;
import com.neeve.rog.IRogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a GetHistoricalOHLCsRequestMessage; it holds only the fields that its serializer wrote.
 */
public final class GetHistoricalOHLCsResponseMessage implements IRogMessage {
    private XString _symbol;
    private Boolean _empty;
    private String _status;
    private List<OHLCFields> _candles;

    public static GetHistoricalOHLCsResponseMessage create() { return new GetHistoricalOHLCsResponseMessage(); }

    /**
     * The fields are written straight into this message, so the initial buffer size is not needed.
     */
    public Serializer serializer(final int initialBufferSize) { return new Serializer(); }

    public final class Serializer {
        private Serializer() {}

        public Serializer symbol(final XString symbol) { _symbol = symbol; return this; }
        public Serializer empty(final boolean empty) { _empty = empty; return this; }
        public Serializer status(final String status) { _status = status; return this; }

        /**
         * A serializer for one more candle, appended when its done() is called.
         */
        public OHLCFields.Serializer candles() {
            return new OHLCFields.Serializer(candle -> {
                if (_candles == null) _candles = new ArrayList<OHLCFields>();
                _candles.add(candle);
            });
        }

        public void done() {
            // Every field is already in the message.
        }
    }
}
