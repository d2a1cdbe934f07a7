// Stand-in for the messaging platform's application state factory.
package com.neeve.aep;

import com.neeve.sma.MessageView;

public interface IAepApplicationStateFactory {
    Object createState(MessageView view);
}
