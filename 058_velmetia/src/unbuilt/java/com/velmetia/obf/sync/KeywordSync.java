/*
 * Makes a shape's keyword entries match the UML element's keyword strings by deleting stale
 * entries, keeping matching ones and adding missing ones.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class KeywordSync extends Handler {
	@Override
	public void apply(VisualElementAdapter upd) {
		Element element = (Element) upd.getElement();
		EObject shape = upd.getDiagramItem();
		// Shapes that cannot hold keywords are left untouched.
		if (!(shape instanceof KeywordContainer))
			return;

		KeywordContainer owner = (KeywordContainer) shape;
		List keywords = element.getKeywords();
		List skeywords = new ArrayList();
		// Iterates over a copy so that removing entries does not disturb the iteration over the
		// owner's list.
		Collection deletions = new ArrayList(owner.getKeywords());
		for (Iterator i = deletions.iterator(); i.hasNext(); ) {
			Keyword keyword = (Keyword) i.next();
			String value = keyword.getKeyword();
			if (!keywords.contains(value)) {
				keyword.removeYou();
			} else {
				skeywords.add(value);
			}
		}
		for (Iterator i = keywords.iterator(); i.hasNext(); ) {
			String value = (String) i.next();
			// Only values not already shown get a new entry. For example, element keywords [a, b]
			// and shape entries [b, c] remove c, keep b and add a. A value repeated in the element
			// list and absent from the shape gets one entry per occurrence.
			if (!skeywords.contains(value)) {
				Keyword entry = DiagramsFactory.eINSTANCE.createKeyword();
				entry.setKeyword(value);
				owner.getKeywords().add(entry);
			}
		}
	}
}
