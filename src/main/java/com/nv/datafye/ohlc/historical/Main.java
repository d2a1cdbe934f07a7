/*
 * Serves historical OHLC candles from read-only message logs on disk, and keeps today's second,
 * minute and hour candles per symbol in replicated Repository state. At messaging prestart it
 * queues an EmptyMessage whose handler scans the log root and opens each data log with its "-idx"
 * index log into a LogContext, keyed by market, frequency and day timestamp. A
 * GetHistoricalOHLCsRequestMessage is validated, mapped to one LogContext, and read by the single
 * shared LogReader, which streams matching candles into the reply's serializer. Handlers share the
 * two calendars and the one LogReader as scratch state, so their calls must not overlap.
 */
package com.nv.datafye.ohlc.historical;

import com.neeve.aep.AepEngine;
import com.neeve.aep.AepMessageSender;
import com.neeve.aep.IAepApplicationStateFactory;
import com.neeve.aep.annotations.EventHandler;
import com.neeve.aep.event.AepMessagingPrestartEvent;
import com.neeve.config.Config;
import com.neeve.lang.XLinkedHashMap;
import com.neeve.lang.XLongLinkedHashMap;
import com.neeve.lang.XString;
import com.neeve.rog.IRogMessage;
import com.neeve.rog.IRogMessageLogger;
import com.neeve.rog.log.RogMessageLog;
import com.neeve.server.app.annotations.AppHAPolicy;
import com.neeve.server.app.annotations.AppInjectionPoint;
import com.neeve.server.app.annotations.AppStateFactoryAccessor;
import com.neeve.sma.MessageView;
import com.neeve.trace.Tracer;
import com.nv.datafye.ohlc.historical.messages.IndexMessage;
import com.nv.datafye.ohlc.historical.messages.SymbolIndex;
import com.nv.datafye.ohlc.historical.state.HistoricalOHLC;
import com.nv.datafye.ohlc.historical.state.Repository;
import com.nv.datafye.ohlc.historical.state.Symbol;
import com.nv.datafye.roe.DayOHLCMessage;
import com.nv.datafye.roe.EODMessage;
import com.nv.datafye.roe.EmptyMessage;
import com.nv.datafye.roe.GetHistoricalOHLCsRequestMessage;
import com.nv.datafye.roe.GetHistoricalOHLCsResponseMessage;
import com.nv.datafye.roe.HourOHLCMessage;
import com.nv.datafye.roe.IOHLCFieldsWithSymbol;
import com.nv.datafye.roe.Market;
import com.nv.datafye.roe.MinuteOHLCMessage;
import com.nv.datafye.roe.OHLCFields;
import com.nv.datafye.roe.OHLCFrequency;
import com.nv.datafye.roe.SecondOHLCMessage;
import com.nv.datafye.roe.WeekOHLCMessage;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

@AppHAPolicy(AepEngine.HAPolicy.StateReplication)
@SuppressWarnings("deprecation")
public class Main {   
    
    /**
     * Read once when the instance is built; each flag gates one of the three store handlers, and
     * the default of false makes that handler ignore its messages.
     */
    private final boolean _storeSecondOHLCs = Config.getValue("datafye.ohlc.historical.second.store", false);
    private final boolean _storeMinuteOHLCs = Config.getValue("datafye.ohlc.historical.minute.store", false);
    private final boolean _storeHourOHLCs = Config.getValue("datafye.ohlc.historical.hour.store", false);
    /**
     * onFirstMessage looks for the logs under an "ohlc" directory inside this root.
     */
    private final String _historicalLogLocationRoot = Config.getValue("datafye.ohlc.historical.history.location");
    
    /**
     * Market, then frequency, then a long key, leading to one LogContext. For Second, Minute and
     * Hour the key is New York midnight of the date in the log's file name. Entries are added by
     * onFirstMessage, but getLogContextTable also creates empty inner tables on any lookup.
     */
    private final XLinkedHashMap<Market, XLinkedHashMap<OHLCFrequency, XLongLinkedHashMap<LogContext>>> _logs = new XLinkedHashMap<Market, XLinkedHashMap<OHLCFrequency, XLongLinkedHashMap<LogContext>>>();
    
    /**
     * Two New York calendars used as scratch by toTimestampFromYYYYMMdd, request validation and
     * log-key building; each use overwrites their fields.
     */
    private final GregorianCalendar _calendar1 = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
    private final GregorianCalendar _calendar2 = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
    /**
     * Runs during field initialization, before the constructor body, so "today" is fixed at
     * construction for the life of this instance. The constructor then clears _calendar1 again.
     */
    private final long _startOfTodayTimestamp = getStartOfTodayTimestamp(_calendar1);
    private final Tracer _tracer;
    private final LogReader _logReader;
    /**
     * Set through the injection point and used only to send request replies.
     */
    private AepMessageSender _messageSender;
    
    /**
     * Pairs one open data log with an in-memory table from symbol to its SymbolIndex, which gives
     * the symbol's start and end positions in that log. The data log stays open for the life of
     * the context.
     */
    private final class LogContext {
        private final RogMessageLog _log;
        private final XLinkedHashMap<XString, SymbolIndex> _symbolIndexes;
        
        final RogMessageLog log() { return _log; }
        final SymbolIndex symbolIndex(final XString symbol) { return _symbolIndexes.get(symbol); }
        
        /**
         * Reads only the first message of idxLog and expects it to be an IndexMessage. The finally
         * block closes idxLog whether the read succeeds, finds nothing or throws, for example on a
         * failed cast.
         */
        LogContext(final RogMessageLog log, final RogMessageLog idxLog) {
            _log = log;
            
            if (_tracer.verbose)_tracer.log("...loading index from log (" + idxLog.getName() + "')...", Tracer.Level.VERBOSE);
            _symbolIndexes = new XLinkedHashMap<XString, SymbolIndex>();
            
            try {
                @SuppressWarnings("unchecked") IndexMessage message = (IndexMessage) idxLog.readOne();
            	if (message != null) {
	                for (Iterator<SymbolIndex> indexIterator = message.getIndexIterator(); indexIterator.hasNext();) {
	                    // The table keeps the copy made here, not the element returned by the
	                    // message's iterator.
	                    final SymbolIndex symbolIndex = indexIterator.next().copy();
	                    // If a symbol appears twice in the index, the later entry replaces the
	                    // earlier one.
	                    _symbolIndexes.put(symbolIndex.getSymbolUnsafe(), symbolIndex);
	                }
	                if (_tracer.debug) _tracer.log("......" + _symbolIndexes.size() + " symbol indexes (table).", Tracer.Level.DEBUG);
            	}
            	else {
            		// The table stays empty, so every symbolIndex lookup on this context returns
            		// null and LogReader.run reports 0.
            		if (_tracer.verbose) _tracer.log(".....no index message in log.", Tracer.Level.VERBOSE);
            	}
            }
            finally {
                idxLog.close();
            }
        }
        
        @Override
        public final String toString() {
            return "[" + _log.getName() + ", " + _symbolIndexes.size() + "]";
        }
    }
    
    /**
     * One receiver reused for every request. run loads the per-request fields, then readFrom hands
     * each log message to handleMessage, starting at the symbol's start position, until stopRead
     * is called.
     */
    private final class LogReader implements IRogMessageLogger.IMessageReceiver {
        private RogMessageLog _log;
        private XString _symbol;
        private SymbolIndex _symbolIndex;
        private long _from;
        private long _to;
        private GetHistoricalOHLCsResponseMessage.Serializer _responseSerializer;
        private int _count;
        private boolean _stopped;
        
        /**
         * Each of the five OHLC message types implements the shared fields interface. Any other
         * message type throws, which aborts the read.
         */
        private final IOHLCFieldsWithSymbol getOHLCFieldsObject(final IRogMessage message) {
            if (message instanceof SecondOHLCMessage) {
                return (SecondOHLCMessage) message;
            }
            else if (message instanceof MinuteOHLCMessage) {
                return (MinuteOHLCMessage) message;
            }
            else if (message instanceof HourOHLCMessage) {
                return (HourOHLCMessage) message;
            }
            else if (message instanceof DayOHLCMessage) {
                return (DayOHLCMessage) message;
            }
            else if (message instanceof WeekOHLCMessage) {
                return (WeekOHLCMessage) message;
            }
            else {
                throw new RuntimeException("unknown message type in log");
            }
        }
        
        /**
         * Returns the number of candles written to serializer. A symbol missing from this log's
         * index returns 0 without reading the log.
         */
        final int run(final LogContext logContext, final XString symbol, final long from, final long to, final GetHistoricalOHLCsResponseMessage.Serializer serializer) {
            // Reset before the lookup so that a missing symbol reports 0, not the previous
            // request's count.
            _count = 0;
            _log = logContext.log();
            if (_tracer.verbose) _tracer.log("Running log reader [logContext=" + logContext + ", symbol=" + symbol + ", from=" + from + ", to=" + to + "]", Tracer.Level.VERBOSE);
            _symbolIndex = logContext.symbolIndex(symbol);
            if (_symbolIndex != null) {
                _symbol = symbol;
                _from = from;
                _to = to;
                _responseSerializer = serializer;
                // Must be cleared here, because the previous request may have ended with it set.
                _stopped = false;
                if (_tracer.verbose) _tracer.log("Symbol in log (pos=" + _symbolIndex.getLogStartPos() + ")", Tracer.Level.VERBOSE);
                // _count is read only after readFrom returns, so it reflects the messages handled
                // during this call.
                _log.readFrom(_symbolIndex.getLogStartPos(), this);
            }
            else {
                if (_tracer.verbose) _tracer.log("Symbol not in log (no index element found)", Tracer.Level.VERBOSE);
            }
            if (_tracer.verbose) _tracer.log("Read complete (count=" + _count + ")", Tracer.Level.VERBOSE);
            return _count;
        }

        public final void handleMessage(final IRogMessage message) {
            // Ignores any messages delivered after stopRead.
            if (_stopped) return;
            
            // The end position is inclusive. With logEndPos 5000, a message at position 5000 is
            // processed, and the first one past it ends the read.
            if (_log.getPositionInLog(message) <= _symbolIndex.getLogEndPos()) {
                final IOHLCFieldsWithSymbol ohlcFields = getOHLCFieldsObject(message);
                final long ts = ohlcFields.getTimestamp();
                
                if (_tracer.debug) _tracer.log("Entry [ts=" + ts + ", symbol=" + ohlcFields.getSymbolUnsafe() + ", from=" + _from + ", to=" + _to + "]", Tracer.Level.DEBUG);
                
                // Both ends of the window are inclusive. With from=100 and to=200, entries stamped
                // 100 and 200 are both included.
                if (ts >= _from && ts <= _to) {
                    if (_tracer.debug) _tracer.log("Entry is a match to symbol and time window. Adding to response...", Tracer.Level.DEBUG);
                    // Each match adds one candle element to the response with timestamp, open,
                    // high, low, close and volume. The message's count field is not copied here.
                    final OHLCFields.Serializer ohlcSerializer = _responseSerializer.candles();
                    ohlcSerializer
                        .timestamp(ts)
                        .open(ohlcFields.getOpen())
                        .high(ohlcFields.getHigh())
                        .low(ohlcFields.getLow())
                        .close(ohlcFields.getClose())
                        .volume(ohlcFields.getVolume())
                        .done();
                    _count++;
                }
                else if (ts > _to) {
                    if (_tracer.debug) _tracer.log("Entry is past requested time window. Stopping read...", Tracer.Level.DEBUG);
                    _stopped = true;
                    _log.stopRead();
                }
                else {
                    if (_tracer.debug) _tracer.log("Entry is before requested time window. Ignoring...", Tracer.Level.DEBUG);
                }
            }
            else {
                if (_tracer.debug) _tracer.log("Symbol segment complete. Stopping read...", Tracer.Level.DEBUG);
                _log.stopRead();
                _stopped = true;
            }
        }
    }
    
    /**
     * Clears the time left in _calendar1 by the start-of-day field initializer, then traces the
     * configuration.
     */
    public Main() {
        _calendar1.clear();
        _tracer = Tracer.get("datafye.ohlc.historical");
        _logReader = new LogReader();
        
        _tracer.log("Configuration {", Tracer.Level.CONFIG);
        _tracer.log("...storeSecondOHCs=" + _storeSecondOHLCs, Tracer.Level.CONFIG);
        _tracer.log("...storeMinuteOHCs=" + _storeMinuteOHLCs, Tracer.Level.CONFIG);
        _tracer.log("...storeHourOHCs=" + _storeHourOHLCs, Tracer.Level.CONFIG);
        _tracer.log("...historicalLogLocation=" + _historicalLogLocationRoot, Tracer.Level.CONFIG);
        _tracer.log("}", Tracer.Level.CONFIG);
    }
    
    /**
     * Sets the current time, then zeroes hour, minute and second, and separately the milliseconds,
     * which this set overload leaves alone. For example, 14:25:07.300 in New York becomes
     * 00:00:00.000 of the same New York day.
     */
    private final long getStartOfTodayTimestamp(GregorianCalendar calendar) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    
    /**
     * Parses a year-month-day name split on "-". The middle part 03 becomes month index 2, because
     * Calendar months count from zero. clear() zeroes milliseconds and other stale fields first.
     * Parts after the third are ignored, and fewer than three parts or non-numeric parts throw.
     */
    private final long toTimestampFromYYYYMMdd(final String s) {
        final String[] split = s.split("-");
        _calendar1.clear();
        _calendar1.set(Integer.parseInt(split[0]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]), 0, 0, 0);
        return _calendar1.getTimeInMillis();
    }
    
    /**
     * Opens an existing log named logName under directory logDir with properties for read mode
     * ("r"), presence expected and integrity checking off. Any failure from create or open
     * propagates to the caller.
     */
    private final RogMessageLog openLog(final String logDir, final String logName) throws Exception {
        Properties props = new Properties();
        props.setProperty("storeRoot", logDir);
        props.setProperty("logMode", "r");
        props.setProperty("presenceExpectation", "present");
        props.setProperty("integrityCheck", String.valueOf(false));
        RogMessageLog log = RogMessageLog.create(logName, props);
        log.open();
        return log;
    }
    
    /**
     * Never returns null: missing market or frequency tables are created and stored, so request
     * lookups also add empty tables to _logs.
     */
    private final XLongLinkedHashMap<LogContext> getLogContextTable(final Market market, final OHLCFrequency frequency) {
        XLinkedHashMap<OHLCFrequency, XLongLinkedHashMap<LogContext>> marketTable = _logs.get(market);
        if (marketTable == null) {
            _logs.put(market, marketTable = new XLinkedHashMap<OHLCFrequency, XLongLinkedHashMap<LogContext>>());
        }
        XLongLinkedHashMap<LogContext> marketFrequencyTable = marketTable.get(frequency);
        if (marketFrequencyTable == null) {
            marketTable.put(frequency, marketFrequencyTable = new XLongLinkedHashMap<LogContext>());
        }
        return marketFrequencyTable;
    }
    
    /**
     * Returns true only when a context was stored. Directories, names without ".log" and names
     * containing "-idx" return false. For a file "X.log" it opens data log "X" and index log
     * "X-idx" from the same directory. The date is parsed before any log opens, so a name that is
     * not a date throws without opening anything. A second file that gives the same key replaces
     * the earlier context in the table.
     */
    private final boolean checkAndloadIndex(final Market market, final OHLCFrequency frequency, final File file) throws Exception{
        if (!file.isDirectory()) {
            final String fileName = file.getName();
            if(fileName.endsWith(".log") && !fileName.contains("-idx")){
                final String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
                final long key = toTimestampFromYYYYMMdd(fileNameWithoutExtension);
                final RogMessageLog log = openLog(file.getParent(), fileNameWithoutExtension);
                try {
                    getLogContextTable(market, frequency).put(key, new LogContext(log, openLog(file.getParent(), fileNameWithoutExtension + "-idx")));
                }
                catch (Exception e) {
                    // The data log is closed when its index log can't be opened or read.
                    log.close();
                    throw e;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null only when the symbol is absent and createIfNotExist is false; the two-argument
     * form always creates.
     */
    private final Symbol getSymbol(final XString symbolName, final Repository repository, final boolean createIfNotExist) {
        Symbol symbol = repository.getSymbols().get(symbolName);
        
        if (symbol == null && createIfNotExist) {
            repository.getSymbols().put(symbolName, symbol = Symbol.create());
        }
        
        return symbol;
    }
    
    private final Symbol getSymbol(final XString symbolName, final Repository repository) { return getSymbol(symbolName, repository, true); }
    
    /**
     * Copies seven fields, including count, and returns the same object so it can be passed
     * straight to an add call.
     */
    private final HistoricalOHLC populateHistoricalOHLC(final HistoricalOHLC ohlc, final IOHLCFieldsWithSymbol ohlcFields) {
        ohlc.setTimestamp(ohlcFields.getTimestamp());
        ohlc.setOpen(ohlcFields.getOpen());
        ohlc.setHigh(ohlcFields.getHigh());
        ohlc.setLow(ohlcFields.getLow());
        ohlc.setClose(ohlcFields.getClose());
        ohlc.setVolume(ohlcFields.getVolume());
        ohlc.setCount(ohlcFields.getCount());
        
        return ohlc;
    }
    
    @AppStateFactoryAccessor
    public IAepApplicationStateFactory getStateFactory() { 
        // Every state this factory creates starts as an empty Repository.
        return new IAepApplicationStateFactory() {
            @Override
            public final Repository createState(final MessageView messageView) {
                return Repository.create();
            }
        };
    }
    
    @AppInjectionPoint
    public void setMessageSender(AepMessageSender messageSender) {
        this._messageSender = messageSender;
    }
    
    @EventHandler
    public final void onMessagingPrestart(final AepMessagingPrestartEvent event) {
        // This EmptyMessage is dispatched to onFirstMessage, which loads the logs.
        event.setFirstMessage(EmptyMessage.create());
    }
    
    /**
     * Expects the layout root/ohlc/Market/Frequency/year/date.log for Second, Minute and Hour, and
     * root/ohlc/Market/Frequency/file.log for Day and Week. Only the SIP market directory is
     * loaded; other markets are skipped.
     */
    @SuppressWarnings("unchecked")
    @EventHandler
    public final void onFirstMessage(final EmptyMessage message, final Repository repository) throws Exception {
        _tracer.log("Initializing log map...", Tracer.Level.INFO);
        final File baseDir = new File(_historicalLogLocationRoot, "ohlc");
        for (File marketDir : baseDir.listFiles()) {
            if (marketDir.isDirectory()) {
                Market market = Market.valueOf(marketDir.getName());
                if (market == Market.SIP) {
                    for (File frequencyDir : marketDir.listFiles()) {
                        if (frequencyDir.isDirectory()) {
                            OHLCFrequency frequency = OHLCFrequency.valueOf(frequencyDir.getName());
                            switch (frequency) {
                                // These logs are rolling logs, one log per day, grouped in year directories
                                case Second:
                                case Minute:
                                case Hour:{                                    
                                    for (File yearDir : frequencyDir.listFiles()) {
                                        if (yearDir.isDirectory()) {
                                           // The year directory's name is used only in the trace;
                                           // log keys come from the file names.
                                           String year = yearDir.getName();
                                           _tracer.log("Processing [market=" + market + ", frequency=" + frequency + ", year=" + year + "]...", Tracer.Level.INFO);
                                           for (File file : yearDir.listFiles()) {
                                               checkAndloadIndex(market, frequency, file);
                                           }
                                        }
                                    }
                                } break;
                                // These logs are not rolling logs and so they are global logs that are not seggregated by a time key
                                case Day:
                                case Week:{
                                    // for these frequencies there should be only one log per market
                                    _tracer.log("Processing [market=" + market + ", frequency=" + frequency + "]...", Tracer.Level.INFO);
                                    // Counts logs loaded in this directory. A second one throws,
                                    // which aborts initialization.
                                    int count = 0;
                                    for (File file : frequencyDir.listFiles()) {
                                        if(checkAndloadIndex(market, frequency, file)){
                                            count++;
                                            if(count > 1)
                                                throw new IllegalStateException("Found more than one log/idx file for '" + frequency + "' frequency");
                                        }
                                    }                                    
                                } break;
                                // Directories for any other frequency are skipped.
                                default:{
                                    // unsupported frequencies
                                }
                            } // eo switch
                        }
                    }
                }
            }
        }
        
        // Print a summary of what was loaded
        int total = 0;
        // Example: SIP with two Minute logs and one Day log prints "Minute: 2 logs" and "Day: 1
        // log", then total=3.
        final StringBuilder sb = new StringBuilder("\nIndex initialization complete {\n");
        for (Iterator<Market> marketIterator = _logs.keySet().iterator(); marketIterator.hasNext();) {
            final Market market = marketIterator.next();
            sb.append("...").append(market).append(" {\n");
            for (Iterator<OHLCFrequency> frequencyIterator = _logs.get(market).keySet().iterator(); frequencyIterator.hasNext();) {
                final OHLCFrequency frequency = frequencyIterator.next();
                final int count = _logs.get(market).get(frequency).size();
                sb.append("......").append(frequency).append(": ").append(count).append(" log").append(count == 1 ? "" : "s").append("\n");
                total += count;
            }
            sb.append("...}\n");
        }
        sb.append("} (total=").append(total).append(")\n");
        _tracer.log(sb.toString(), Tracer.Level.INFO);
    }
    
    @EventHandler
    public final void onSecondOHLCMessage(SecondOHLCMessage message, Repository repository) {
        // Ignores all SecondOHLCMessages unless storing is enabled. Every stored symbol's list
        // stays in ascending timestamp order, because only timestamps greater than the last one
        // are appended; older ones update in place.
        if (_storeSecondOHLCs) {
            if (_tracer.debug) _tracer.log("<-- [SecondOHLCMessage] " + message.toJsonString(), Tracer.Level.DEBUG);
        
            
            
            final Symbol symbol = getSymbol(message.getSymbolUnsafe(), repository);
            final long newOHLCTimestamp = message.getTimestamp();
            
            // Anything stamped before the start of the day fixed at construction is dropped.
            if (newOHLCTimestamp >= _startOfTodayTimestamp) {
                // This message is timestamped today
                final long lastOHLCTimestamp = symbol.getHistoricalSecondOHLCsCount() > 0 ? symbol.getHistoricalSecondOHLCsAt(symbol.getHistoricalSecondOHLCsCount() - 1).getTimestamp() : 0;
                // If the list ends at 10:00:05, a message at 10:00:03 searches for a match, while
                // one at 10:00:06 is appended.
                if (newOHLCTimestamp <= lastOHLCTimestamp) {
                    if (_tracer.debug) _tracer.log("Existing OHLC. Updating...", Tracer.Level.DEBUG);
                    // The most recent historical secondly OHLC for this symbol have an equal or more recent timestamp.
                    // This means that this is an update for a historical secondly OHLC we have received earlier.
                    // Let's fist try to find it and if we do, overwrite it
                    HistoricalOHLC ohlcToUpdate = null;
                    int numOHLCsBack = 0;
                    // Scans from newest to oldest. numOHLCsBack counts the elements examined, so a
                    // match on the last element gives 1.
                    for (int index = symbol.getHistoricalSecondOHLCsCount(); index > 0; index--) {
                        numOHLCsBack++;
                        final HistoricalOHLC candidate = symbol.getHistoricalSecondOHLCsAt(index - 1);
                        if(candidate.getTimestamp() == newOHLCTimestamp) {
                            ohlcToUpdate = candidate;
                            break;
                        }
                    }
                    if (ohlcToUpdate != null) {
                        if (_tracer.debug) _tracer.log("Updating OHLC " + numOHLCsBack + " OHLCs back..", Tracer.Level.DEBUG);
                        populateHistoricalOHLC(ohlcToUpdate, message);
                        // The candle was edited in place rather than added, so the symbol is
                        // explicitly marked dirty.
                        symbol.pojo().forceDirty();
                    }
                    else {
                        // If we come here, it is an error condition.
                        // We need to log it but don't do anything else
                        _tracer.log("Received a current day OHLC [" + message + "] that is prior to last one but does not match one received earlier.", Tracer.Level.WARNING);
                    }
                }
                else {
                    if (_tracer.debug) _tracer.log("New OHLC. Adding...", Tracer.Level.DEBUG);
                    // The message is a more recent historical secondly OHLC. Let's just add it to the list
                    symbol.addHistoricalSecondOHLCs(populateHistoricalOHLC(HistoricalOHLC.create(), message));
                }
            }   
            else {
                // This message is timestamped for an earlier day. We can ignore it
                if (_tracer.debug) _tracer.log("Ignoring OHLC (for a day prior to current day)...", Tracer.Level.DEBUG);
            }
        } // end if
    }

    @EventHandler
    public final void onMinuteOHLCMessage(MinuteOHLCMessage message, Repository repository) {
        // Same flow as the second handler, applied to the minute list and gated by its own flag.
        if (_storeMinuteOHLCs) {
            if (_tracer.debug) _tracer.log("<-- [MinuteOHLCMessage] " + message.toJsonString(), Tracer.Level.DEBUG);
        
            
            final Symbol symbol = getSymbol(message.getSymbolUnsafe(), repository);
            final long newOHLCTimestamp = message.getTimestamp();
            if (newOHLCTimestamp >= _startOfTodayTimestamp) {
                // This message is timestamped today
                final long lastOHLCTimestamp = symbol.getHistoricalMinuteOHLCsCount() > 0 ? symbol.getHistoricalMinuteOHLCsAt(symbol.getHistoricalMinuteOHLCsCount() - 1).getTimestamp() : 0;
                // Timestamps at or before the last stored minute update a matching candle; later
                // ones are appended.
                if (newOHLCTimestamp <= lastOHLCTimestamp) {
                    if (_tracer.debug) _tracer.log("Existing OHLC. Updating...", Tracer.Level.DEBUG);
                    // The most recent historical minutely OHLC for this symbol have an equal or more recent timestamp.
                    // This means that this is an update for a historical minutely OHLC we have received earlier.
                    // Let's fist try to find it and if we do, overwrite it
                    HistoricalOHLC ohlcToUpdate = null;
                    int numOHLCsBack = 0;
                    for (int index = symbol.getHistoricalMinuteOHLCsCount(); index > 0; index--) {
                        numOHLCsBack++;
                        final HistoricalOHLC candidate = symbol.getHistoricalMinuteOHLCsAt(index - 1);
                        if(candidate.getTimestamp() == newOHLCTimestamp) {
                            ohlcToUpdate = candidate;
                            break;
                        }
                    }
                    if (ohlcToUpdate != null) {
                        if (_tracer.debug) _tracer.log("Updating OHLC " + numOHLCsBack + " OHLCs back..", Tracer.Level.DEBUG);
                        populateHistoricalOHLC(ohlcToUpdate, message);
                        // Marks the symbol dirty because the matched candle was changed in place.
                        symbol.pojo().forceDirty();
                    }
                    else {
                        // If we come here, it is an error condition.
                        // We need to log it but don't do anything else
                        _tracer.log("Received a current day OHLC [" + message + "] that is prior to last one but does not match one received earlier.", Tracer.Level.WARNING);
                    }
                }
                else {
                    if (_tracer.debug) _tracer.log("New OHLC. Adding...", Tracer.Level.DEBUG);
                    // The message is a more recent historical minutely OHLC. Let's just add it to the list
                    symbol.addHistoricalMinuteOHLCs(populateHistoricalOHLC(HistoricalOHLC.create(), message));
                }
            }   
            else {
                // This message is timestamped for an earlier day. We can ignore it
                if (_tracer.debug) _tracer.log("Ignoring OHLC (for a day prior to current day)...", Tracer.Level.DEBUG);
            }
        } // end if
    }
    
    @EventHandler
    public final void onHourOHLCMessage(HourOHLCMessage message, Repository repository) {
        // Same flow as the second handler, applied to the hour list and gated by its own flag.
        if (_storeHourOHLCs) {
            if (_tracer.debug) _tracer.log("<-- [HourOHLCMessage] " + message.toJsonString(), Tracer.Level.DEBUG);
        
            
            final Symbol symbol = getSymbol(message.getSymbolUnsafe(), repository);
            final long newOHLCTimestamp = message.getTimestamp();
            if (newOHLCTimestamp >= _startOfTodayTimestamp) {
                // This message is timestamped today
                final long lastOHLCTimestamp = symbol.getHistoricalHourOHLCsCount() > 0 ? symbol.getHistoricalHourOHLCsAt(symbol.getHistoricalHourOHLCsCount() - 1).getTimestamp() : 0;
                // Timestamps at or before the last stored hour update a matching candle; later
                // ones are appended.
                if (newOHLCTimestamp <= lastOHLCTimestamp) {
                    if (_tracer.debug) _tracer.log("Existing OHLC. Updating...", Tracer.Level.DEBUG);
                    // The most recent historical hourly OHLC for this symbol have an equal or more recent timestamp.
                    // This means that this is an update for a historical hourly OHLC we have received earlier.
                    // Let's fist try to find it and if we do, overwrite it
                    HistoricalOHLC ohlcToUpdate = null;
                    int numOHLCsBack = 0;
                    for (int index = symbol.getHistoricalHourOHLCsCount(); index > 0; index--) {
                        numOHLCsBack++;
                        final HistoricalOHLC candidate = symbol.getHistoricalHourOHLCsAt(index - 1);
                        if(candidate.getTimestamp() == newOHLCTimestamp) {
                            ohlcToUpdate = candidate;
                            break;
                        }
                    }
                    if (ohlcToUpdate != null) {
                        if (_tracer.debug) _tracer.log("Updating OHLC " + numOHLCsBack + " OHLCs back..", Tracer.Level.DEBUG);
                        populateHistoricalOHLC(ohlcToUpdate, message);
                        // Marks the symbol dirty because the matched candle was changed in place.
                        symbol.pojo().forceDirty();
                    }
                    else {
                        // If we come here, it is an error condition.
                        // We need to log it but don't do anything else
                        _tracer.log("Received a current day OHLC [" + message + "] that is prior to last one but does not match one received earlier.", Tracer.Level.WARNING);
                    }
                }
                else {
                    if (_tracer.debug) _tracer.log("New OHLC. Adding...", Tracer.Level.DEBUG);
                    // The message is a more recent historical hourly OHLC. Let's just add it to the list
                    symbol.addHistoricalHourOHLCs(populateHistoricalOHLC(HistoricalOHLC.create(), message));
                }
            }   
            else {
                // This message is timestamped for an earlier day. We can ignore it
                if (_tracer.debug) _tracer.log("Ignoring OHLC (for a day prior to current day)...", Tracer.Level.DEBUG);
            }
        } // end if
    }
    
    @EventHandler
    public final void onDayOHLCMessage(DayOHLCMessage message, Repository repository) {
        // Day candles are only traced, never stored.
        if (_tracer.debug) _tracer.log("<-- [DayOHLCMessage] " + message.toJsonString(), Tracer.Level.DEBUG);
    }
    
    @EventHandler
    public final void onGetHistoricalOHLCsRequest(GetHistoricalOHLCsRequestMessage request, Repository repository) {
        // Only Second and Minute pass validation; every other frequency, including Hour, Day and
        // Week, is answered with an error status.
        if (_tracer.verbose) _tracer.log("<-- [GetHistoricalOHLCsRequestMessage] " + request.toJsonString(), Tracer.Level.VERBOSE);
        
        final Market market = request.getMarket();
        final OHLCFrequency frequency = request.getFrequency();
        final XString symbol = request.getSymbolUnsafe();
        final long from = request.getFromAsTimestamp();
        final long to = request.getToAsTimestamp();
        
        // Validate the request
        _calendar1.setTimeInMillis(from);
        _calendar2.setTimeInMillis(to);
        String error = null;
        // A null or empty symbol also fails this check. The branch below reports only the first
        // missing field, in the order market, frequency, symbol.
        if (market != null && frequency != null && symbol != null && !symbol.isEmpty()) {
            switch (frequency) {
                case Second:
                case Minute:{
                    if(_calendar1.get(Calendar.DATE) != _calendar2.get(Calendar.DATE) ||
                        _calendar1.get(Calendar.MONTH) != _calendar2.get(Calendar.MONTH) ||
                        _calendar1.get(Calendar.YEAR) != _calendar2.get(Calendar.YEAR)){
                        error = "from and to cannot span across days for second and minute frequencies";
                    }
                } break;
                default:{
                    error = "Unsupported frequency '" + frequency + "'";
                }
            } // end switch
        }
        else {
            if (market == null) {
                error = "market needs to be specified";
            }
            else if (frequency == null) {
                error = "frequency needs to be specified";
           }
            else {
                error = "symbol needs to be specified";
           }
        }
        
        // A response is built and sent for every request; the serializer is created with a size
        // argument of 102400.
        GetHistoricalOHLCsResponseMessage response = GetHistoricalOHLCsResponseMessage.create();
        GetHistoricalOHLCsResponseMessage.Serializer serializer = response.serializer(100 * 1024);
        if (error == null) {
            // No error detected with request. Serve the response from the log for the requested day
            XLongLinkedHashMap<LogContext> logContextTable = getLogContextTable(market, frequency);
            LogContext logContext;
            switch (frequency) {
                case Second:
                case Minute:
                case Hour:{
                    _calendar2.clear();
                    // Rebuilds midnight of from's New York date, the same form of key that
                    // toTimestampFromYYYYMMdd made from the file names. _calendar2 is free to
                    // reuse because validation is done.
                    _calendar2.set(_calendar1.get(Calendar.YEAR), _calendar1.get(Calendar.MONTH), _calendar1.get(Calendar.DATE));
                    if (_tracer.debug) _tracer.log("Using key=" + _calendar2.getTimeInMillis() + " as the log key", Tracer.Level.DEBUG);
                    logContext = logContextTable.get(_calendar2.getTimeInMillis());
                } break;
                case Day:
                case Week:{
                    // get the only log available
                    logContext = logContextTable.values().iterator().next();
                } break;
                default:{
                    logContext = null;
                }
            }
            if (_tracer.verbose) {
                if (logContext != null) {
                    _tracer.log("Identified log '" + logContext.log().getName() + "' as the log to serve the response from", Tracer.Level.VERBOSE);
                }
                else {
                    _tracer.log("No log identified as the log to serve the response from", Tracer.Level.VERBOSE);
                }
            }
            serializer.symbol(symbol);
            // No log for the requested day gives 0 candles.
            int count = (logContext != null ? _logReader.run(logContext, symbol, from, to, serializer) : 0);
            // empty is true exactly when no candle was written, including when the symbol or the
            // day's log was not found.
            serializer.empty(count == 0);
        }
        else  {
            if (_tracer.verbose) _tracer.log("Error [" + error + "}", Tracer.Level.VERBOSE);
            // On error only the status text is set; no symbol or candles are written.
            serializer.status(error);
        }
        serializer.done();
        _messageSender.sendReply(request, response);
    }
    
    @EventHandler
    public final void onEODMessage(EODMessage message, Repository repository) {
        if (_tracer.verbose) _tracer.log("<-- [EODMessage     ] " + message.toJsonString(), Tracer.Level.VERBOSE);
        
        // After clear, the loop takes a fresh key iterator on each pass and removes the first key
        // until the symbols map is empty.
        repository.clear();
        for (Iterator<String> iterator = null; (iterator = repository.getSymbols().keySet().iterator()).hasNext();) {
            repository.getSymbols().remove(iterator.next());
        }
    }
}
