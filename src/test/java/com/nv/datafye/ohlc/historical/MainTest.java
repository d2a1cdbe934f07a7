/*
 * Exercises Main through the stub platform: handlers are called with messages parsed from text
 * lines, replies land in an in-memory stream, and their JSON is compared. Tests that read history
 * first write data and index logs under a temporary directory and then call start(). Tests of live
 * storing call create() with store settings and inspect the Repository. Settings are system
 * properties, so clearSettings removes them after each test.
 */
package com.nv.datafye.ohlc.historical;

import com.neeve.aep.AepEngine;
import com.neeve.aep.AepMessageSender;
import com.neeve.aep.event.AepMessagingPrestartEvent;
import com.neeve.lang.XString;
import com.neeve.rog.IRogMessage;
import com.nv.datafye.ohlc.historical.state.Repository;
import com.nv.datafye.ohlc.historical.state.Symbol;
import com.nv.datafye.roe.DayOHLCMessage;
import com.nv.datafye.roe.EODMessage;
import com.nv.datafye.roe.EmptyMessage;
import com.nv.datafye.roe.GetHistoricalOHLCsRequestMessage;
import com.nv.datafye.roe.HourOHLCMessage;
import com.nv.datafye.roe.MinuteOHLCMessage;
import com.nv.datafye.roe.SecondOHLCMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    /**
     * Every setting key starts with this prefix; for example "minute.store" becomes
     * datafye.ohlc.historical.minute.store.
     */
    private static final String SETTING = "datafye.ohlc.historical.";
    /**
     * The class name and the space that begin each reply line as the stub sender writes it;
     * request() strips them to leave only the JSON.
     */
    private static final String REPLY = "com.nv.datafye.roe.GetHistoricalOHLCsResponseMessage ";
    // 2026-12-15 09:30 in New York; T1..T3 follow a minute apart.
    private static final long T0 = 1797345000000L, T1 = T0 + 60000, T2 = T1 + 60000, T3 = T2 + 60000;

    /**
     * JUnit gives each test a fresh directory, so logs written by one test are never seen by
     * another.
     */
    @TempDir
    Path _dir;
    private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
    private Main _main;
    private Repository _repository;

    @AfterEach
    void clearSettings() {
        // System properties last for the whole JVM, so a key left set would turn on storing or
        // move the history for every later test.
        for (String key : new String[] {"history.location", "second.store", "minute.store", "hour.store"}) System.clearProperty(SETTING + key);
    }

    /**
     * Open, high, low, volume and count are fixed and only the close varies, so tests that
     * overwrite an entry tell its versions apart by the close.
     */
    private static String ohlc(final String frequency, final String symbol, final long timestamp, final double close) {
        return "com.nv.datafye.roe." + frequency + "OHLCMessage {\"symbol\":\"" + symbol + "\",\"timestamp\":" + timestamp + ",\"open\":1.0,\"high\":2.0,\"low\":0.5,\"close\":" + close + ",\"volume\":100,\"count\":3}";
    }

    /**
     * The JSON a reply gives for a candle from ohlc() with close 1.5 has the same prices and
     * volume but no symbol or count.
     */
    private static String candle(final long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"open\":1.0,\"high\":2.0,\"low\":0.5,\"close\":1.5,\"volume\":100}";
    }

    private static String index(final String... entries) {
        return "com.nv.datafye.ohlc.historical.messages.IndexMessage {\"index\":[" + String.join(",", entries) + "]}";
    }

    private static String entry(final String symbol, final int start, final int end) {
        // Start and end are line numbers of the data log, both inclusive; in writeMinuteDay, A's
        // entry 1 to 3 covers its three lines.
        return "{\"symbol\":\"" + symbol + "\",\"logStartPos\":" + start + ",\"logEndPos\":" + end + "}";
    }

    private void write(final String path, final String... lines) throws Exception {
        final Path file = _dir.resolve(path);
        Files.createDirectories(file.getParent());
        // Each argument becomes one line, so calling this with no lines creates an empty file,
        // which the empty-index test relies on.
        Files.write(file, java.util.Arrays.asList(lines));
    }

    /**
     * Creates Main with the given settings and its state, as the host does, without starting it.
     */
    private void create(final String... settings) {
        for (String setting : settings) System.setProperty(SETTING + setting, "true");
        _main = new Main();
        _main.setMessageSender(new AepMessageSender(new PrintStream(_out, true, StandardCharsets.UTF_8)));
        // The state is asked for directly with no message view, as the stub engine does, and this
        // same Repository is later passed to every handler.
        _repository = (Repository) _main.getStateFactory().createState(null);
    }

    private void start() throws Exception {
        System.setProperty(SETTING + "history.location", _dir.toString());
        create();
        final AepMessagingPrestartEvent event = new AepMessagingPrestartEvent();
        // This follows the stub engine's start order: the prestart event, then the first message
        // it carries, handed to onFirstMessage with the state.
        _main.onMessagingPrestart(event);
        _main.onFirstMessage((EmptyMessage) event.getFirstMessage(), _repository);
    }

    /**
     * The JSON of the reply to a request with the given fields.
     */
    private String request(final String fields) {
        _out.reset();
        // The request is parsed from only the given fields, so a test can leave a field out to
        // reach each validation status.
        _main.onGetHistoricalOHLCsRequest((GetHistoricalOHLCsRequestMessage) IRogMessage.fromLine("com.nv.datafye.roe.GetHistoricalOHLCsRequestMessage {" + fields + "}"), _repository);
        final String reply = _out.toString(StandardCharsets.UTF_8).trim();
        assertTrue(reply.startsWith(REPLY), reply);
        return reply.substring(REPLY.length());
    }

    private static String minute(final String symbol, final long from, final long to) {
        return "\"market\":\"SIP\",\"frequency\":\"Minute\",\"symbol\":\"" + symbol + "\",\"from\":" + from + ",\"to\":" + to;
    }

    /**
     * Entries: A at T0, T1, T2 (lines 1-3), B at T1 (line 4), C at T3 then T1 (lines 5-6).
     */
    private void writeMinuteDay() throws Exception {
        write("ohlc/SIP/Minute/2026/2026-12-15.log", ohlc("Minute", "A", T0, 1.5), ohlc("Minute", "A", T1, 1.5), ohlc("Minute", "A", T2, 1.5),
            ohlc("Minute", "B", T1, 1.5), ohlc("Minute", "C", T3, 1.5), ohlc("Minute", "C", T1, 1.5));
        write("ohlc/SIP/Minute/2026/2026-12-15-idx.log", index(entry("A", 1, 3), entry("B", 4, 4), entry("C", 5, 6)));
    }

    private long today(final int minutes) {
        // Midnight of the current New York day plus the given minutes, in epoch milliseconds; -1
        // gives 23:59 of the day before, which tests use as an earlier-day candle.
        return ZonedDateTime.now(ZoneId.of("America/New_York")).truncatedTo(ChronoUnit.DAYS).plusMinutes(minutes).toInstant().toEpochMilli();
    }

    private void send(final IRogMessage message) {
        // Only second, minute and hour candles are routed and any other type is dropped, which is
        // why dayOHLCsAreNotStored calls its handler itself.
        if (message instanceof SecondOHLCMessage) _main.onSecondOHLCMessage((SecondOHLCMessage) message, _repository);
        else if (message instanceof MinuteOHLCMessage) _main.onMinuteOHLCMessage((MinuteOHLCMessage) message, _repository);
        else if (message instanceof HourOHLCMessage) _main.onHourOHLCMessage((HourOHLCMessage) message, _repository);
    }

    private Symbol symbol(final String name) {
        return _repository.getSymbols().get(XString.create(name));
    }

    @Test
    void startIndexesTheSampleTreeAndTheHostServesARequestFromIt() throws Exception {
        // This relative path is resolved against the working directory, so the test needs a
        // history folder there that holds an MSFT minute log.
        System.setProperty(SETTING + "history.location", "history");
        final PrintStream out = new PrintStream(_out, true, StandardCharsets.UTF_8);
        final AepEngine engine = new AepEngine(new Main(), out);
        engine.dispatch(IRogMessage.fromLine("com.nv.datafye.roe.GetHistoricalOHLCsRequestMessage {" + minute("MSFT", 1797345060000L, 1797345060000L) + "}"));
        // From and to are the same instant and one candle comes back, so a timestamp equal to both
        // bounds is included.
        assertEquals(REPLY + "{\"symbol\":\"MSFT\",\"empty\":false,\"candles\":[{\"timestamp\":1797345060000,\"open\":480.7,\"high\":480.8,\"low\":479.5,\"close\":479.6,\"volume\":6100}]}",
            _out.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void startSkipsIndexAndOtherFilesAndFailsOnASecondDayLog() throws Exception {
        writeMinuteDay();
        write("ohlc/notes.txt", "not a market");
        write("ohlc/SIP/Minute/2026/notes.txt", "not a log");
        write("ohlc/SIP/Day/2026-12-15.log", ohlc("Day", "A", T0, 1.5));
        write("ohlc/SIP/Day/2026-12-15-idx.log", index(entry("A", 1, 1)));
        start();
        // This request is answered, so the text files and the day log did not stop start.
        assertEquals("{\"symbol\":\"A\",\"empty\":false,\"candles\":[" + candle(T0) + "]}", request(minute("A", T0, T0)));

        write("ohlc/SIP/Day/2026-12-16.log", ohlc("Day", "A", T0, 1.5));
        write("ohlc/SIP/Day/2026-12-16-idx.log", index(entry("A", 1, 1)));
        // The first day log is still there, so Day now holds two day logs, and start throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, this::start);
    }

    @Test
    void anEmptyIndexLogLeavesTheDaysSymbolsUnindexed() throws Exception {
        writeMinuteDay();
        write("ohlc/SIP/Minute/2026/2026-12-15-idx.log");
        start();
        // With no entry for A, the reply says empty is true and has no candles field, because null
        // fields are not written.
        assertEquals("{\"symbol\":\"A\",\"empty\":true}", request(minute("A", T0, T3)));
    }

    @Test
    void requestGetsTheSymbolsCandlesInTheWindowWithBothBoundsInclusive() throws Exception {
        writeMinuteDay();
        start();
        // T0 is left out while T1 and T2 are returned, so both bounds are inclusive.
        assertEquals("{\"symbol\":\"A\",\"empty\":false,\"candles\":[" + candle(T1) + "," + candle(T2) + "]}", request(minute("A", T1, T2)));
    }

    @Test
    void requestReadsTheSymbolsSegmentToItsEndPositionAndStopsPastTo() throws Exception {
        writeMinuteDay();
        start();
        // A's last entry stands at its end position; B's entry after it is in the window but not A's.
        assertEquals("{\"symbol\":\"A\",\"empty\":false,\"candles\":[" + candle(T0) + "," + candle(T1) + "," + candle(T2) + "]}", request(minute("A", T0, T3)));
        // C's first entry is past 'to', so its later entry in the window is never read.
        assertEquals("{\"symbol\":\"C\",\"empty\":true}", request(minute("C", T0, T2)));
    }

    @Test
    void requestForAnUnknownSymbolOrADayWithNoLogIsEmpty() throws Exception {
        writeMinuteDay();
        start();
        // Z has no index entry; the second window is moved 86400000 ms, one day, onto a day with
        // no log.
        assertEquals("{\"symbol\":\"Z\",\"empty\":true}", request(minute("Z", T0, T3)));
        assertEquals("{\"symbol\":\"A\",\"empty\":true}", request(minute("A", T0 + 86400000, T3 + 86400000)));
    }

    @Test
    void requestErrorsReplyWithOnlyTheStatus() throws Exception {
        create();
        // Market is checked first, then frequency, then symbol; an error reply carries only the
        // status.
        assertEquals("{\"status\":\"market needs to be specified\"}", request("\"symbol\":\"A\",\"from\":" + T0 + ",\"to\":" + T1));
        assertEquals("{\"status\":\"frequency needs to be specified\"}", request("\"market\":\"SIP\",\"from\":" + T0 + ",\"to\":" + T1));
        assertEquals("{\"status\":\"symbol needs to be specified\"}", request("\"market\":\"SIP\",\"frequency\":\"Minute\",\"from\":" + T0 + ",\"to\":" + T1));
        assertEquals("{\"status\":\"symbol needs to be specified\"}", request(minute("", T0, T1)));
        // Hour is a defined frequency, yet requests for it get this status with its name quoted.
        assertEquals("{\"status\":\"Unsupported frequency 'Hour'\"}", request(minute("A", T0, T1).replace("Minute", "Hour")));
    }

    @Test
    void aWindowMayNotSpanTwoNewYorkDays() throws Exception {
        create();
        // 2026-12-15 23:30 to 2026-12-16 00:30 in New York: one day in UTC, two in New York.
        final long lateEvening = T0 + 14 * 3600000L;
        assertEquals("{\"status\":\"from and to cannot span across days for second and minute frequencies\"}", request(minute("A", lateEvening, lateEvening + 3600000L)));
        // 2026-12-15 18:00 to 20:00 in New York: two days in UTC, one in New York.
        assertEquals("{\"symbol\":\"A\",\"empty\":true}", request(minute("A", T0 + 8 * 3600000L + 1800000L, T0 + 10 * 3600000L + 1800000L)));
    }

    @Test
    void todaysOHLCsAreAppendedWhenNewerAndOverwriteTheEntryWithAnEqualTimestamp() {
        create("minute.store");
        send(IRogMessage.fromLine(ohlc("Minute", "A", today(1), 1.5)));
        send(IRogMessage.fromLine(ohlc("Minute", "A", today(2), 1.5)));
        // This has the same timestamp as the first entry, so it replaces that entry's values
        // (close 9.5) instead of adding one.
        send(IRogMessage.fromLine(ohlc("Minute", "A", today(1), 9.5)));
        send(IRogMessage.fromLine(ohlc("Minute", "A", today(2), 8.5)));
        // An older timestamp that matches no entry, and one of an earlier day, add nothing.
        send(IRogMessage.fromLine(ohlc("Minute", "A", today(1) + 1, 7.5)));
        send(IRogMessage.fromLine(ohlc("Minute", "B", today(-1), 7.5)));
        final Symbol symbol = symbol("A");
        // Two entries remain: both rewrites replaced in place, and today(1) + 1, older than the
        // last entry and matching none, added nothing.
        assertEquals(2, symbol.getHistoricalMinuteOHLCsCount());
        assertEquals(today(1), symbol.getHistoricalMinuteOHLCsAt(0).getTimestamp());
        assertEquals(9.5, symbol.getHistoricalMinuteOHLCsAt(0).getClose());
        assertEquals(today(2), symbol.getHistoricalMinuteOHLCsAt(1).getTimestamp());
        assertEquals(8.5, symbol.getHistoricalMinuteOHLCsAt(1).getClose());
        // B is present but empty: its earlier-day candle created the symbol yet stored no candle.
        assertEquals(0, symbol("B").getHistoricalMinuteOHLCsCount());
    }

    @Test
    void eachFrequencyIsStoredInItsOwnListOnlyWhenItsSettingIsOn() {
        create("second.store", "hour.store");
        send(IRogMessage.fromLine(ohlc("Second", "A", today(1), 1.5)));
        send(IRogMessage.fromLine(ohlc("Hour", "A", today(60), 1.5)));
        send(IRogMessage.fromLine(ohlc("Hour", "A", today(120), 1.5)));
        // Minute storing is off here, so B's candle does not even create B, unlike the earlier-day
        // case above.
        send(IRogMessage.fromLine(ohlc("Minute", "B", today(1), 1.5)));
        final Symbol symbol = symbol("A");
        assertEquals(1, symbol.getHistoricalSecondOHLCsCount());
        assertEquals(0, symbol.getHistoricalMinuteOHLCsCount());
        assertEquals(2, symbol.getHistoricalHourOHLCsCount());
        assertNull(symbol("B"));
    }

    @Test
    void dayOHLCsAreNotStored() {
        create("second.store", "minute.store", "hour.store");
        // Even with every store setting on, a day candle leaves the repository empty.
        _main.onDayOHLCMessage((DayOHLCMessage) IRogMessage.fromLine(ohlc("Day", "A", today(1), 1.5)), _repository);
        assertTrue(_repository.getSymbols().isEmpty());
    }

    @Test
    void endOfDayEmptiesTheRepository() {
        create("minute.store");
        send(IRogMessage.fromLine(ohlc("Minute", "A", today(1), 1.5)));
        send(IRogMessage.fromLine(ohlc("Minute", "B", today(1), 1.5)));
        _main.onEODMessage(new EODMessage(), _repository);
        // Both symbols are removed, not just their candle lists emptied.
        assertTrue(_repository.getSymbols().isEmpty());
    }
}
