package com.velmetia.umllab.validation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

/**
 * Detects duplicate-name errors among diagnostics from UML validation.
 * Detection occurs in {@link DuplicateNameChecker#addDuplicateDiagnostics} and
 * is limited to {@link Namespace} data. Upon detection, a diagnostic is created
 * for each of a pair of duplicate members and the original diagnostic is
 * recorded in a separate list.
 * 
 * @see Namespace
 */
public class DuplicateNameChecker {
	/**
	 * Tracks the duplicate-name diagnostics created for duplicate members.
	 */
	public final List<Diagnostic> generatedDiagnostics = new ArrayList<Diagnostic>();
	/**
	 * The original diagnostics for which duplicate members were found.
	 */
	public final List<Diagnostic> flaggedDiagnostics = new ArrayList<Diagnostic>();
	/**
	 * Message format for duplicate names: the namespace name and the duplicated
	 * member name.
	 */
	public static final String DUPLICATE_NAME_MESSAGE = "\"%s\" contains multiple elements named \"%s\"";

	/**
	 * Add duplicate-name errors to {@code diagnostics}. The duplicate-name
	 * errors are detected from the children diagnostics. For each detected
	 * error, a diagnostic is added for both duplicate-name elements.
	 * 
	 * @param diagnostics
	 *            Only the direct children of these diagnostics are checked;
	 *            further nested children are not.
	 */
	public void addDuplicateDiagnostics(BasicDiagnostic diagnostics) {
		// Generated diagnostics are added only after the scan, so the children list is not changed
		// while it is iterated and new entries are not rechecked.
		for (Diagnostic d : diagnostics.getChildren()) {
			checkDiagnostic(d);
		}
		// Both lists only grow, so calling again on the same instance adds the earlier generated
		// diagnostics once more.
		for (Diagnostic d : generatedDiagnostics) {
			diagnostics.add(d);
		}
	}

	/**
	 * Checks a diagnostic that has the duplicate-name error code.
	 * 
	 * @param d
	 *            {@link Diagnostic} to check
	 */
	public void checkDiagnostic(Diagnostic d) {
		// Any other code is ignored.
		switch (d.getCode()) {
		// duplicate-name error code
		case 12:
			checkNamespaceDuplicates(d);
			break;
		default:
			break;
		}
	}

	/**
	 * Add a diagnostic to generatedDiagnostics for elements that are
	 * duplicates. A diagnostic will be added to each element whose name is
	 * duplicated.
	 * 
	 * @param d
	 *            {@link Diagnostic} whose first data element must be a
	 *            {@link Namespace}.
	 */
	private void checkNamespaceDuplicates(final Diagnostic d) {
		final List<?> dataList = d.getData();
		if ((dataList == null) || dataList.isEmpty()) {
			return;
		}
		final Object dataObject = dataList.get(0);
		if (!(dataObject instanceof Namespace)) {
			return;
		}

		Namespace ns = (Namespace) dataObject;
		final String namespaceName = ns.getName();
		NamedElement[] duplicateElements = null;
		final List<NamedElement> members = ns.getMembers();
		// Only the first indistinguishable pair is reported, so three members sharing a name still
		// yield two diagnostics. The scan compares every ordered pair, n² checks.
		for (NamedElement member1 : members) {
			for (NamedElement member2 : members) {
				if ((member1 != member2) && !member1.isDistinguishableFrom(member2, ns)) {
					duplicateElements = new NamedElement[] { member1, member2 };
					break;
				}
			}

			if (duplicateElements != null) {
				break;
			}
		}

		if ((duplicateElements != null) && (duplicateElements[0] != null) && (duplicateElements[1] != null)) {
			final String dataName = duplicateElements[0].getName();
			// A null namespace or member name appears as "null" in the message.
			final String msg = String.format(DUPLICATE_NAME_MESSAGE, namespaceName, dataName);
			// Severity and code are copied from the original, which stays in the diagnostics and
			// is only recorded in flaggedDiagnostics.
			generatedDiagnostics.add(new BasicDiagnostic(d.getSeverity(), "", d.getCode(), msg,
					new Object[] { duplicateElements[0] }));
			generatedDiagnostics.add(new BasicDiagnostic(d.getSeverity(), "", d.getCode(), msg,
					new Object[] { duplicateElements[1] }));
			flaggedDiagnostics.add(d);
		}
	}
}
