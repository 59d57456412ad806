package com.torvavel.kahani;

/**
 * Callback carrying a single message string.
 */
public interface MessageCallback {
    void onMessage(String message);
}
