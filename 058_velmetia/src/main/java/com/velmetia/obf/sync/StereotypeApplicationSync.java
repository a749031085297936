package com.velmetia.obf.sync;

import com.velmetia.diagrams.StereotypeDef;
import com.velmetia.diagrams.StereotypeTag;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class StereotypeApplicationSync extends BindingOwner {

	@Override
	public void sync(ChangeNotifier upd) {
		Element element = (Element) upd.getElement();
		StereotypeDef shape = (StereotypeDef) upd.getShape();

		Collection updatedTags = new ArrayList();
		for (Iterator i = element.getStereotypeApplications().iterator(); i
				.hasNext();) {
			Object next = i.next();
			EObject nextEObject = (EObject) next;
			// Results that are not a StereotypeTag are skipped, so the discard pass below removes
			// their tags.
			Object resolved = upd.getContext()
					.resolve(nextEObject, shape, true);
			if (resolved instanceof StereotypeTag) {
				StereotypeTag tshape = (StereotypeTag) resolved;
				String name;
				EObject tagDef = nextEObject;
				// The tag name is taken from the application's EClass name.
				name = tagDef.eClass().getName();
				// The reference check first lets two nulls count as equal.
				if (name != tshape.getName()
						&& (name == null || !name.equals(tshape.getName()))) {
					tshape.setName(name);
				}
				updatedTags.add(tshape);
				if (!shape.getTags().contains(tshape)) {
					shape.getTags().add(tshape);
				}
			}
		}
		
		// Tags with no matching application are collected and removed after the loop, not during
		// it.
		Collection discards = new ArrayList();
		for (Iterator i = shape.getTags().iterator(); i.hasNext();) {
			StereotypeTag tag = (StereotypeTag) i.next();
			if (!updatedTags.contains(tag)) {
				discards.add(tag);
			}
		}
		for (Iterator i = discards.iterator(); i.hasNext();) {
			StereotypeTag tag = (StereotypeTag) i.next();
			upd.getContext().removeShape(tag);
		}
	}
}
