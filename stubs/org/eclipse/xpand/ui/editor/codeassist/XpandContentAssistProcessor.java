/*
 * Stand-in for org.eclipse.xpand.ui.editor.codeassist.XpandContentAssistProcessor (Xpand UI, not
 * served): proposes the Xpand keywords inside tags and the Xpand statements outside them.
 */
package org.eclipse.xpand.ui.editor.codeassist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.internal.xpand2.codeassist.FastAnalyzer;
import org.eclipse.internal.xpand2.codeassist.KeywordProposalComputer;
import org.eclipse.internal.xpand2.codeassist.StatementProposalComputer;
import org.eclipse.internal.xtend.xtend.codeassist.Partition;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IEditorPart;

public class XpandContentAssistProcessor implements IContentAssistProcessor {

	private final IEditorPart editor;

	public XpandContentAssistProcessor(IEditorPart editor) {
		this.editor = editor;
	}

	protected IEditorPart getEditor() {
		return editor;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		return internalComputeCompletionProposals(viewer, offset);
	}

	protected ICompletionProposal[] internalComputeCompletionProposals(ITextViewer viewer, int offset) {
		String part = viewer.getDocument().get().substring(0, offset);
		Partition partition = FastAnalyzer.computePartition(part);
		XpandProposalFactoryEclipseImpl factory = new XpandProposalFactoryEclipseImpl(offset);
		List<Object> proposals;
		if (partition == Partition.EXPRESSION) {
			proposals = new KeywordProposalComputer().computeProposals(part, null, factory);
		} else if (partition == Partition.DEFAULT) {
			proposals = new StatementProposalComputer().computeProposals(part, null, factory);
		} else {
			proposals = new ArrayList<Object>();
		}
		List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		for (Object proposal : proposals) {
			if (proposal instanceof ICompletionProposal) {
				result.add((ICompletionProposal) proposal);
			}
		}
		return result.toArray(new ICompletionProposal[result.size()]);
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return new char[] { '\u00ab', '.' };
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
