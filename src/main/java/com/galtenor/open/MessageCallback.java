/*
 * Marks objects busy and releases them, optionally keyed by a message code.
 */
package com.galtenor.open;

public interface MessageCallback {
    void markBusy(Object obj);

	void releaseBusy(Object obj);

	void markBusy(Object obj, int what);

	void releaseBusy(Object obj, int what);
}
