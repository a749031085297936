/*
 * Stand-in for org.eclipse.xtend.shared.ui.expression.editor.codeassist.ProposalComparator (Xtend
 * shared UI, not served): orders completion proposals alphabetically by their display string.
 */
package org.eclipse.xtend.shared.ui.expression.editor.codeassist;

import java.util.Comparator;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class ProposalComparator implements Comparator<ICompletionProposal> {

	public int compare(ICompletionProposal first, ICompletionProposal second) {
		return first.getDisplayString().compareToIgnoreCase(second.getDisplayString());
	}
}
