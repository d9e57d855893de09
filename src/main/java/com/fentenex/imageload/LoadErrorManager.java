/*
 * Integer load-outcome codes: zero means success, one to four name distinct failure kinds.
 */
package com.fentenex.imageload;

class LoadErrorManager {

    public final static int NO_ERROR = 0;
    public final static int PROTOCOL_ERROR = 1;
    public final static int NETWORK_FAILURE = 2;
    public final static int IO_ERROR = 3;
    public final static int FILENOTEXISTS_ERROR = 4;

}
