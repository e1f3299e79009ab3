/*
 * Gives each station registration lookup outcome a fixed integer code (0, 1 or 2), read through
 * the no-argument valueOf().
 */
package com.syratec.frontend.common;

public enum StationRegistrationStatus {
    REGS_TABLE_NOT_FOUND    ( 0 ),
    FOUND                   ( 1 ),
    NOT_FOUND               ( 2 );

    private final int status;

    public int valueOf() {
        return status;
    }

    private StationRegistrationStatus( int status ) {
        this.status = status;
    }
}
