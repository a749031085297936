package com.velmetia.obf.frontend;

import com.velmetia.obf.source.TextSource;

/**
 * {@link FrontendResult} that is a full match.
 *
 */
public class AlwaysMatchResult extends FrontendResult {

	public AlwaysMatchResult(TextSource target) {
		setTarget(target);
	}

	@Override
	public boolean isMatch() {
		// Ignores setMatch; this result always reports a match.
		return true;
	}
}
