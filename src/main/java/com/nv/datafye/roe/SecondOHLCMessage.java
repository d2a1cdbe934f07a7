/*
 * A second candle message; it adds nothing to OHLCMessage's fields.
 */
package com.nv.datafye.roe;

public final class SecondOHLCMessage extends OHLCMessage {
}
