/*
 * Exposes a usage template's source, usage kind, language and applicable element class.
 */
package com.velmetia.obf.usages;

import org.eclipse.uml2.uml.Element;

public interface UsageTemplate {

	String getTemplate();

	String getUsageKind();

	String getLanguage();

	Class<? extends Element> getElementClass();
}
