package com.velmetia.obf.association;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

/**
 * Selection model for the metaclasses referenced by a profile.
 */
public class ClassifierSelection extends SelectionModel<Classifier> {


	private final DiagramEditor context;

	/** constructor for Classifier Selection */
	public ClassifierSelection(DiagramEditor context) {
		this.context = context;
	}

	@Override
	protected Set<Classifier> computeSelected() {
		Set<Classifier> result = new LinkedHashSet<Classifier>();

		// metaclasses of all packages of the model set that are not available
		Set<Classifier> classifiers = getAvailable();
		// a copy: walking a resource resolves its references, which loads packages into the model set
		Iterator<?> i = new ArrayList<Object>(UmlLabPlugin.getInstance().getManagerService().getPackages()).iterator();
		while (i.hasNext()) {
			org.eclipse.uml2.uml.Package p = (org.eclipse.uml2.uml.Package)i.next();

			// Walks the whole resource holding each package, not just the package. Each package
			// must belong to a resource.
			TreeIterator<EObject> ti = p.eResource().getAllContents();
			while (ti.hasNext()) {
				EObject next = ti.next();
				if (!(next instanceof org.eclipse.uml2.uml.Class)) continue;

				final org.eclipse.uml2.uml.Class c = (org.eclipse.uml2.uml.Class)next;
				if (!c.isMetaclass()) continue;

				// Metaclasses already available are excluded, so selected and available stay
				// disjoint.
				if (classifiers.contains(c)) continue;

				result.add(c);
			}
		}

		return result;
	}

	@Override
	protected Set<Classifier> computeAvailable() {
		Set<Classifier> result = new LinkedHashSet<Classifier>();
		// The cast needs the diagram root to resolve to a Profile.
		Profile root = (Profile)ClassifierUtil.resolve(
				context.getResolvedPackage());
		result.addAll(root.getReferencedMetaclasses());

		// keep only the metaclasses shown in the diagram
		Collection<Classifier> toRemove = new ArrayList<Classifier>();
		for (Classifier metaclass : result ) {

			if (!DiagramUtils.isDisplayedFor(context, metaclass)) {
				toRemove.add(metaclass);
			}
		}
		result.removeAll(toRemove);
		return result;
	}

}
