/* Stand-in for the Fast Android Networking library's request error: why a request failed. */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
