package com.velmetia.obf.li;

import com.velmetia.umllab.managers.ModelSet;

import org.eclipse.mylyn.context.ui.InterestFilter;

/**
 * Interest filter that treats model manager elements as root elements
 */
public class UmlInterestFilter extends InterestFilter {

	@Override
	protected boolean isRootElement(Object object) {
		// Only instances of ModelSet count as root elements.
		return object instanceof ModelSet;
	}

}
