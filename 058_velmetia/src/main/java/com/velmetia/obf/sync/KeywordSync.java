package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.KeywordEntry;
import com.velmetia.diagrams.KeywordOwner;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class KeywordSync extends BindingOwner {
	@Override
	public void sync(ChangeNotifier upd) {
		Element element = (Element) upd.getElement();
		EObject shape = upd.getShape();
		// Shapes that cannot hold keywords are skipped.
		if (!(shape instanceof KeywordOwner))
			return;

		KeywordOwner owner = (KeywordOwner) shape;
		List keywords = element.getKeywords();
		List skeywords = new ArrayList();
		// Iterates a copy, since detach may change the owner's entry list.
		Collection deletions = new ArrayList(owner.getKeywordEntries());
		for (Iterator i = deletions.iterator(); i.hasNext(); ) {
			KeywordEntry keyword = (KeywordEntry) i.next();
			String value = keyword.getValue();
			// An entry is dropped when its value is no longer a keyword. Kept values are
			// remembered, so the second loop adds no duplicate.
			if (!keywords.contains(value)) {
				keyword.detach();
			} else {
				skeywords.add(value);
			}
		}
		// New entries follow the element's keyword order.
		for (Iterator i = keywords.iterator(); i.hasNext(); ) {
			String value = (String) i.next();
			if (!skeywords.contains(value)) {
				KeywordEntry entry = DiagramsFactory.eINSTANCE.createKeywordEntry();
				entry.setValue(value);
				owner.getKeywordEntries().add(entry);
			}
		}
	}
}
