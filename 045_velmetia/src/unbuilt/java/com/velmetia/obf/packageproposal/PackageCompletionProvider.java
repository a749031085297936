/*
 * Offers package-name completion: it finds every package in the selected elements' model whose
 * qualified name contains the text before the cursor. getProposals resets and fills the shared
 * matches list and prefix field, walks the model recursively through collectPackages, and turns
 * the matches into proposals. It then clears both fields, so calls on one instance must not run at
 * the same time.
 */
package com.velmetia.obf.packageproposal;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.proposals.ContentProposal;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.obf.util.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;

public class PackageCompletionProvider implements IContentProposalProvider {

	public static interface ElementSource {

		public abstract Collection<? extends Element> getElements();

	}

	private final ElementSource source;

	public PackageCompletionProvider(ElementSource source) {
		this.source = source;
	}

	private final List<Package> matches = new ArrayList<Package>();

	private String prefix;

	@Override
	@SuppressWarnings("restriction")
	public IContentProposal[] getProposals(String contents, int position) {
		matches.clear();

		// Only the text up to position counts, and it is cleaned and normalized by NameUtil before
		// matching.
		prefix = contents.substring(0, position);
		prefix = NameUtil.cleanName(prefix);
		prefix = NameUtil.normalizeName(prefix);
		Package model = null;
		for (Element elem : source.getElements()) {
			// A stereotype uses its root container as the model, and every other element goes
			// through CastUtils.getModel.
			Package pkg = (elem instanceof Stereotype) ?
				((Package) EcoreUtil.getRootContainer((Stereotype) elem)) :
					CastUtils.getModel(elem);
			// An element without a model, or elements drawn from two different models (compared by
			// identity), are logged and yield no proposals.
			if (pkg == null) {
				UmlLabLogger.getInstance().log("Element has no model: %s", new RuntimeException(), new Object[] { elem });
				return new IContentProposal[0];
			}
			if (model == null) {
				model = pkg;
			} else if (pkg != model) {
				UmlLabLogger.getInstance().log("Setting the package for multiple elements works only if all selected elements belong to the same model.", new RuntimeException(), new Object[0]);
                return new IContentProposal[0];
			}
		}

		// Reached with a null model only when the source supplied no elements.
		if (model == null) {
			throw new RuntimeException("No Model available to search for package name completion proposals");
		}

		collectPackages(model);

		final IContentProposal[] proposals = buildProposals();

		// clean up
		matches.clear();
		prefix = null;

		return proposals;
	}

	private void collectPackages(Element parent) {
		if (parent instanceof Package) {
			Package pkg = (Package) parent;
			final String fullyQualified = pkg.getQualifiedName();
			// Matches the prefix anywhere in the qualified name. Example: the prefix util matches
			// both Model::util and Model::app::utility. The contains check on matches keeps each
			// package only once.
			if ((fullyQualified != null) && fullyQualified.contains(prefix)
					&& !matches.contains(pkg)) {

				matches.add(pkg);
			}
		}

		// Recurses into every owned element, including non-packages, so packages nested anywhere
		// below the model are found.
		for (Element e : parent.getOwnedElements()) {
			collectPackages(e);
		}
	}

	private IContentProposal[] buildProposals() {
		final List<IContentProposal> result = new ArrayList<IContentProposal>();

		for (final Package pkg : matches) {
			final String fullyQualified = pkg.getQualifiedName();
			// Packages whose qualified name is null are left out of the proposals.
			if (fullyQualified != null) {
				result.add(new ContentProposal(pkg, fullyQualified, fullyQualified
						.length(), null, fullyQualified));
			}
		}

		return result.toArray(new IContentProposal[matches.size()]);
	}
}
