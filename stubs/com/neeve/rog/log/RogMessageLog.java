// Stand-in for the messaging platform's message log: a read-only text file "<storeRoot>/<name>.log"
// with one message a line (see IRogMessage); a message's position is its line number from 1, and
// blank lines are skipped.
package com.neeve.rog.log;

import com.neeve.rog.IRogMessage;
import com.neeve.rog.IRogMessageLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class RogMessageLog {
    private final String _name;
    private final File _file;
    private long _position;
    private boolean _stopRequested;

    private RogMessageLog(final String name, final File file) {
        _name = name;
        _file = file;
    }

    public static RogMessageLog create(final String name, final Properties props) {
        return new RogMessageLog(name, new File(props.getProperty("storeRoot", "."), name + ".log"));
    }

    public void open() throws IOException {
        if (!_file.isFile()) throw new FileNotFoundException("log not found: " + _file);
    }

    public String getName() {
        return _name;
    }

    /**
     * The first message of the log, or null when it holds none.
     */
    public IRogMessage readOne() {
        try (BufferedReader reader = Files.newBufferedReader(_file.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.isBlank()) return IRogMessage.fromLine(line);
            }
            return null;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Delivers the messages from the given position on, until the end of the log or stopRead().
     */
    public void readFrom(final long position, final IRogMessageLogger.IMessageReceiver receiver) {
        _stopRequested = false;
        try (BufferedReader reader = Files.newBufferedReader(_file.toPath(), StandardCharsets.UTF_8)) {
            _position = 0;
            for (String line; !_stopRequested && (line = reader.readLine()) != null;) {
                if (++_position >= position && !line.isBlank()) receiver.handleMessage(IRogMessage.fromLine(line));
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The position of the message that readFrom() is delivering.
     */
    public long getPositionInLog(final IRogMessage message) {
        return _position;
    }

    public void stopRead() {
        _stopRequested = true;
    }

    public void close() {
        // Nothing stays open between reads.
    }
}
