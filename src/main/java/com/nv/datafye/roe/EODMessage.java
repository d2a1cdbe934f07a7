package com.nv.datafye.roe;

import com.neeve.rog.IRogMessage;

/**
 * Marks the end of the trading day.
 */
public final class EODMessage implements IRogMessage {
}
