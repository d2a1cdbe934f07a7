// Stand-in for the messaging platform's message logger: only the receiver of messages read from a log.
package com.neeve.rog;

public interface IRogMessageLogger {
    interface IMessageReceiver {
        void handleMessage(IRogMessage message);
    }
}
