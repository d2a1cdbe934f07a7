// Stand-in for the messaging platform's event sent before messaging starts; it carries the first message.
package com.neeve.aep.event;

import com.neeve.rog.IRogMessage;

public final class AepMessagingPrestartEvent {
    private IRogMessage _firstMessage;

    public void setFirstMessage(final IRogMessage message) {
        _firstMessage = message;
    }

    public IRogMessage getFirstMessage() {
        return _firstMessage;
    }
}
