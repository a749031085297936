package com.velmetia.obf.listener;

import com.velmetia.obf.error.ErrorCode;

/**
 * Tells the user about an error a licence server reported.
 */
public interface ProductFailureSink {
	void reportFailure(ErrorCode code, String message);
}
