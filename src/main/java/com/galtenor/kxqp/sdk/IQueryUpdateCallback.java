package com.galtenor.kxqp.sdk;

/**
 * Told the result of GameSdk.queryUpdate.
 */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
