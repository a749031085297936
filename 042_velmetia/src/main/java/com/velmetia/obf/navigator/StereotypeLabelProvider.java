package com.velmetia.obf.navigator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

import com.velmetia.obf.editor.LabelProviders.FontColorLabelProvider;

/**
 * A Stereotype label provider that filters the stereotypes shown in labels:
 * stereotypes that are also keywords of the element are hidden, as are applied
 * stereotypes for which {@link #isMetaStereotype(Element, Stereotype)} does
 * not hold. Hidden stereotypes are shown as an ellipsis.
 * 
 */
public class StereotypeLabelProvider extends FontColorLabelProvider {

	/**
	 * Group 1 is the text inside <<...>>, group 2 the text inside <...>, and group 3 the rest.
	 * "<<Entity, Foo>> Customer" yields "Entity, Foo" and "Customer". Group 2 is never used, so it
	 * is dropped from the label.
	 */
	private static final Pattern STEREOTYPE_PATTERN = Pattern
			.compile("^(?:<<([^>]+)>>)?\\s*(?:<([^>]+)>)?\\s*(.+)$"); //$NON-NLS-1$
	private static final String ELLIPSIS = "\u2026"; //$NON-NLS-1$
	private static final String OPENING_GUILLEMET = "\u00ab"; //$NON-NLS-1$
	private static final String CLOSING_GUILLEMET = "\u00bb"; //$NON-NLS-1$

	/**
	 * Whether to show all stereotype names unfiltered (<code>true</code>), or
	 * only the visible ones (<code>false</code>).
	 */
	private final boolean hideQualifiedNames;

	/**
	 * Initializes me.
	 * 
	 * @param domain
	 *            the transactional editing domain
	 * @param adapterFactory
	 *            the adapter factory
	 * @param italicFont
	 *            a font for the base label provider
	 * @param quickDiffColor
	 *            a color for the base label provider
	 * @param backgroundColor
	 *            a color for the base label provider
	 * @param hideQualifiedNames
	 *            whether to show all stereotype names unfiltered
	 */
	public StereotypeLabelProvider(TransactionalEditingDomain domain,
			AdapterFactory adapterFactory, Font italicFont, Color quickDiffColor,
			Color backgroundColor, boolean hideQualifiedNames) {

		super(domain, adapterFactory, italicFont, quickDiffColor, backgroundColor);
		this.hideQualifiedNames = hideQualifiedNames;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		return decorateLabel(element, super.getColumnText(element, columnIndex));
	}

	@Override
	public String getText(Object element) {
		return decorateLabel(element, super.getText(element));
	}

	private String decorateLabel(Object element, String text) {
		if (text == null) {
			return null;
		} else if (text.startsWith("<")) { //$NON-NLS-1$
			// Parse it
			Matcher m = STEREOTYPE_PATTERN.matcher(text);
			if (m.matches()) {
				String stereotypes = m.group(1);

				if (stereotypes != null) {
					if (stereotypes.length() == 0) {
						stereotypes = null;
					} else if (!hideQualifiedNames) {
						stereotypes = visibleStereotypeNames(element,
								stereotypes);
					}
				}

				StringBuilder result = new StringBuilder();
				// The plain label comes first and the stereotypes follow it in guillemets, as in
				// "Customer «Entity»".
				result.append(m.group(3));

				if (stereotypes != null) {
					result.append(" ") //$NON-NLS-1$
							.append(OPENING_GUILLEMET).append(stereotypes)
							.append(CLOSING_GUILLEMET);
				}

				// A label starting with "<" that does not match the pattern is returned unchanged.
				text = result.toString();
			}
		}

		return text;
	}

	/**
	 * Hidden names collapse into one trailing ellipsis. For "A, B, C" with B hidden the result is
	 * "A, C, …". If every name is hidden it is just "…".
	 */
	private String visibleStereotypeNames(Object element, String elidedNames) {
		String[] stereotypeNames = elidedNames.split(",\\s*"); //$NON-NLS-1$
		StringBuilder result = new StringBuilder();
		boolean first = true;
		boolean topLevel = false;

		for (int i = 0; i < stereotypeNames.length; i++) {
			String next = stereotypeNames[i];

			if (isVisibleStereotype(element, next)) {
				if (first) {
					first = false;
				} else {
					result.append(", "); //$NON-NLS-1$
				}

				result.append(next);
			} else {
				topLevel = true;
			}
		}

		if (topLevel) {
			if (!first) {
				result.append(", "); //$NON-NLS-1$
			}

			result.append(ELLIPSIS);
		}

		return result.toString();
	}

	/**
	 * A name matching a keyword is hidden. A name matching an applied stereotype that is not a
	 * meta-stereotype is hidden. A name matching neither stays visible.
	 */
	protected boolean isVisibleStereotype(Object element, String stereotype) {
		if (hasKeyword(element, stereotype)) {
			return false;
		}

		Stereotype stereotypeApplication = findAppliedStereotype(element, stereotype);
		if (stereotypeApplication != null) {
			// The cast holds because findAppliedStereotype returns a stereotype only for an
			// Element.
			if (!isMetaStereotype((Element) element, stereotypeApplication)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Queries whether a <code>stereotype</code> applied to a base
	 * <code>element</code> is a metamodel stereotype.
	 * 
	 * @param element
	 *            a base element
	 * @param stereotype
	 *            its stereotype
	 * 
	 * @return whether the stereotype's qualified name starts with
	 *         <code>Standard::Meta</code> or <code>Ecore::E</code>
	 */
	protected boolean isMetaStereotype(Element element, Stereotype stereotype) {
		String mnemonic = stereotype.getQualifiedName();
		// This is a plain prefix test on the qualified name, so any stereotype named with these
		// prefixes counts as meta.
		return mnemonic.startsWith("Standard::Meta") || mnemonic //$NON-NLS-1$
				.startsWith("Ecore::E"); //$NON-NLS-1$
	}

	protected boolean hasKeyword(Object element, String stereotype) {
		if (element instanceof Element) {
			Element umlElement = (Element) element;
			EList<String> keywords = umlElement.getKeywords();
			for (String next : keywords) {
				// Comparison ignores case, so a keyword "entity" hides the stereotype name
				// "Entity".
				if (stereotype.equalsIgnoreCase(next)) {
					return true;
				}
			}
		}

		return false;
	}

	protected boolean hasAppliedStereotype(Object element, String stereotype) {
		if (findAppliedStereotype(element, stereotype) != null) {
			return true;
		}

		return false;
	}

	protected Stereotype findAppliedStereotype(Object element,
			String stereotype) {
		if (element instanceof Element) {
			Element umlElement = (Element) element;
			EList<Stereotype> appliedStereotypes = umlElement
					.getAppliedStereotypes();
			for (Stereotype next : appliedStereotypes) {
				// Matches on the simple name ignoring case, and the first match wins when profiles
				// share a name.
				if (stereotype.equalsIgnoreCase(next.getName())) {
					return next;
				}
			}
		}

		return null;
	}

	/**
	 * Runs a runnable and returns its result.
	 * 
	 * @param <T>
	 *            the type of something that my result conforms to
	 * @param runnable
	 *            the runnable to run
	 * 
	 * @return the runnable's result
	 */
	protected <T> T run(RunnableWithResult<? extends T> runnable) {
		runnable.run();
		return runnable.getResult();
	}
}
