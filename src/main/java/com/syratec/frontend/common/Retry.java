/*
 * Pairs each retry choice with an integer count: NO_RETRY gives 0 and RETRY gives 1, read through
 * valueOf().
 */
package com.syratec.frontend.common;

/**
 * Retry.java - Retry values
 */
public enum Retry {
    NO_RETRY    ( 0 ),
    RETRY       ( 1 );

    private final int noRetries;

    public int valueOf() {
        return noRetries;
    }

    private Retry( int noRetries ) {
        this.noRetries = noRetries;
    }
}
