// Stand-in for the messaging platform's message sender: writes each reply as a line to the engine's output.
package com.neeve.aep;

import com.neeve.rog.IRogMessage;

import java.io.PrintStream;

public class AepMessageSender {
    private final PrintStream _out;

    public AepMessageSender(final PrintStream out) {
        _out = out;
    }

    public void sendReply(final IRogMessage request, final IRogMessage response) {
        _out.println(response.getClass().getName() + " " + response.toJsonString());
        _out.flush();
    }
}
