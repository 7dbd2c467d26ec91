/* Stand-in for the Fast Android Networking library's request priority: only what the app calls. */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
