/*
 * Stand-in for org.eclipse.xpand.ui.editor.codeassist.XpandProposalFactoryEclipseImpl (Xpand UI,
 * not served): turns the proposals of the Xpand code assist computers into completion proposals
 * that replace the typed prefix before the given document offset.
 */
package org.eclipse.xpand.ui.editor.codeassist;

import java.util.Set;

import org.eclipse.internal.xtend.expression.codeassist.ProposalFactory;
import org.eclipse.internal.xtend.xtend.ast.Extension;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.xtend.typesystem.Operation;
import org.eclipse.xtend.typesystem.Property;
import org.eclipse.xtend.typesystem.StaticProperty;
import org.eclipse.xtend.typesystem.Type;

public class XpandProposalFactoryEclipseImpl implements ProposalFactory {

	private final int offset;

	public XpandProposalFactoryEclipseImpl(int offset) {
		this.offset = offset;
	}

	private Object proposal(String insertString, String displayString, String prefix, int cursor) {
		int length = prefix == null ? 0 : prefix.length();
		return new CompletionProposal(insertString, offset - length, length, cursor, null, displayString, null,
				null);
	}

	private static String typeName(Type type) {
		return type == null ? "" : " - " + type.getName();
	}

	public Object createPropertyProposal(Property p, String prefix, boolean onOperation) {
		return proposal(p.getName(), p.getName() + typeName(p.getReturnType()), prefix, p.getName().length());
	}

	public Object createStaticPropertyProposal(StaticProperty p, String prefix, boolean onOperation) {
		return proposal(p.getName(), p.getName() + typeName(p.getReturnType()), prefix, p.getName().length());
	}

	public Object createOperationProposal(Operation p, String prefix, boolean onOperation) {
		String insert = p.getName() + "()";
		int cursor = p.getParameterTypes().isEmpty() ? insert.length() : insert.length() - 1;
		return proposal(insert, p.getName() + "()" + typeName(p.getReturnType()), prefix, cursor);
	}

	public Object createCollectionSpecificOperationProposal(String insertString, String displayString, String prefix,
			int cursor, int marked) {
		return proposal(insertString, displayString, prefix, cursor);
	}

	public Object createDefinitionProposal(String insertStr, String displayStr, String prefix) {
		return proposal(insertStr, displayStr, prefix, insertStr.length());
	}

	public Object createExtensionProposal(Extension p, String prefix) {
		String insert = p.getName() + "()";
		return proposal(insert, p.getName() + "()", prefix, insert.length() - 1);
	}

	public Object createExtensionOnMemberPositionProposal(Extension p, String prefix, boolean onOperation) {
		return createExtensionProposal(p, prefix);
	}

	public Object createVariableProposal(String name, Type t, String prefix) {
		return proposal(name, name + typeName(t), prefix, name.length());
	}

	public Object createTypeProposal(String insertString, Type type, String prefix) {
		return proposal(insertString, insertString, prefix, insertString.length());
	}

	public Object createNamespaceProposal(String insertString, String displayString, String prefix) {
		return proposal(insertString, displayString, prefix, insertString.length());
	}

	public Object createStatementProposal(String insertString, String displayString, String prefix, int cursor,
			int marked) {
		return proposal(insertString, displayString, prefix, cursor);
	}

	public Object createStatementProposal(String insertString, String displayString, String prefix) {
		return proposal(insertString, displayString, prefix, insertString.length());
	}

	public Object createKeywordProposal(String insertString, String displayString, String prefix) {
		return proposal(insertString, displayString, prefix, insertString.length());
	}

	public Object createExtensionImportProposal(String insertString, String displayString, String prefix,
			int cursor, int marked) {
		return proposal(insertString, displayString, prefix, cursor);
	}

	public boolean isDuplicate(Set<String> nameCache, Object proposal) {
		return nameCache.contains(((ICompletionProposal) proposal).getDisplayString());
	}

	public void addToCache(Set<String> nameCache, Object proposal) {
		nameCache.add(((ICompletionProposal) proposal).getDisplayString());
	}
}
