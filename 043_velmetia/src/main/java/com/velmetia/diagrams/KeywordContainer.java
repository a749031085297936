package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>KeywordItem</b> (EClass "KeywordItem").
 */
public interface KeywordContainer extends DiagramObject {
	EList<Keyword> getKeywords();
}
