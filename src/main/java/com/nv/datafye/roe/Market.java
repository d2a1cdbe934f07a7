/*
 * The markets that candles are kept for; SIP is the only one.
 */
package com.nv.datafye.roe;

public enum Market {
    SIP
}
