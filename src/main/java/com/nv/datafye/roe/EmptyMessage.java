package com.nv.datafye.roe;

import com.neeve.rog.IRogMessage;

/**
 * A message with no fields.
 */
public final class EmptyMessage implements IRogMessage {
    public static EmptyMessage create() { return new EmptyMessage(); }
}
