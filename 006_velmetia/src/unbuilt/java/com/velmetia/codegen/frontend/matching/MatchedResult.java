/*
 * A frontend result whose isMatch is always true, created for one text element.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.source.TextSource;

public class MatchedResult extends FrontendResult {

	public MatchedResult(TextSource line) {
		setElement(line);
	}

	@Override
	public boolean isMatch() {
		return true;
	}

}
