package com.belsano.helper;

import java.util.Collections;
import java.util.Map;

/**
 * Receives every NB result: a code and its values.
 */
public interface NBResult {

	/** The values sent with a code that carries none. */
	Map<String, String> DEFAULT_RESULT = Collections.emptyMap();

	void onResult(int nbResultCode, Map<String, String> result);
}
