package com.torvavel.kahani;

/**
 * Callback carrying a single id string.
 */
public interface MessageCallback {
    void onMessage(String id);
}
