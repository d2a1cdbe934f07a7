// Stand-in for the messaging platform's view of an inbound message.
package com.neeve.sma;

public interface MessageView {
}
