package com.velmetia.obf.contentassist;

import java.util.Iterator;

import com.velmetia.obf.proposals.ElementProposal;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * This factory supports both full qualified names of UML Elements and simple names. In UML2 names in all levels are separated
 * by ::, this factory allows to use either short name or full name to be inserted to a text field.
 * 
 */
public final class NameProposalFactory extends ProposalFactory {

	/** Uses Qualified name instead of simple name when available **/
	public static final boolean USE_QUALIFIED = true;
	/** Uses shortened name without namespace and package. **/
	public static final boolean USE_SIMPLE = false;
	private boolean qualifiedNames;

	public NameProposalFactory(boolean qualified) {
		super(NamedElement.class);
		this.qualifiedNames = qualified;
	}

	@Override
	public ElementProposal createProposal(Element element, String contents) {
		// Assumes a NamedElement whose nearest package exists. The label is always the simple name
		// plus the package, whatever the mode.
		NamedElement namedElement = (NamedElement) element;
		String qName = namedElement.getQualifiedName();
		qName = qName != null ? qName : "";
		String sName = namedElement.getName() != null ? namedElement.getName() : "";
		String packageName = namedElement.getNearestPackage().getQualifiedName();
		packageName = packageName != null ? " - (" + packageName + ")" : "";
		// The cursor is placed after the inserted name; a null simple name is treated as empty.
		ElementProposal proposal = new ElementProposal(namedElement, qualifiedNames ? qName : sName,
				qualifiedNames ? qName.length() : sName.length(), getDocumentation(namedElement), sName + packageName);
		return proposal;
	}

	private String getDocumentation(NamedElement namedElement) {
		// Each comment body is followed by a newline, so comments "A" and "B" give "A\nB\n".
		// Returns null when there are no comments, leaving the proposal without a description.
		StringBuffer buffer = new StringBuffer();
		for (Iterator<Comment> ite = namedElement.getOwnedComments().iterator(); ite.hasNext();) {
			Comment comm = ite.next();
			buffer.append(comm.getBody());
			buffer.append("\n");
		}

		return buffer.length() > 0 ? buffer.toString() : null;
	}

}
