package com.galtenor.open;

public interface MessageCallback {
    void handle(Object obj);

	void post(Object obj);

	/**
	 * The int overloads carry a message code, as BGServiceHandler passes message.what.
	 */
	void handle(Object obj, int i);

	void post(Object obj, int i);
}
