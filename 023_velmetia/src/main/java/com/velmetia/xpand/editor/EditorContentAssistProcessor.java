/*
 * Extends the inherited Xpand content assist with extra proposals chosen by where the caret sits.
 * The inherited proposals are computed first and the text before the caret is classified into a
 * partition. An expression partition gets keyword proposals and the default partition gets block
 * statement proposals, and then everything is merged and sorted.
 */
package com.velmetia.xpand.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.internal.xpand2.codeassist.FastAnalyzer;
import org.eclipse.internal.xtend.xtend.codeassist.Partition;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IEditorPart;
import org.eclipse.xpand.ui.editor.codeassist.XpandContentAssistProcessor;
import org.eclipse.xpand.ui.editor.codeassist.XpandProposalFactoryEclipseImpl;
import org.eclipse.xtend.shared.ui.expression.editor.codeassist.ProposalComparator;

import com.velmetia.xpandpp.template.XpandKeyword;

public class EditorContentAssistProcessor extends XpandContentAssistProcessor {
    public EditorContentAssistProcessor(IEditorPart ef) {
        super(ef);
    }

    @Override
    protected ICompletionProposal[] internalComputeCompletionProposals(final ITextViewer viewer, final int offset) {
        final ICompletionProposal[] superView = super.internalComputeCompletionProposals(viewer, offset);
        // When the inherited computation yields null, no extra proposals are added and null is
        // passed on.
        if (superView == null) return null;

	    final ArrayList<ICompletionProposal> result = new ArrayList<ICompletionProposal>(Arrays.asList(superView));
	    // Room is reserved for one proposal per keyword as an estimate; the list still grows if
	    // more are added.
	    result.ensureCapacity(result.size() + XpandKeyword.values().length);
	
	    final String text = viewer.getDocument().get();
	    // Only the text before the caret is analysed, so offset must lie within the document.
	    final String part = text.substring(0, offset);
	    final Partition partition = FastAnalyzer.computePartition(part);
	    final XpandProposalFactoryEclipseImpl pf = new XpandProposalFactoryEclipseImpl(offset);
        List<Object> lst = null;
        // Partitions other than expression and default leave lst null and add nothing.
        if (partition == Partition.EXPRESSION)
	        lst = XpandKeywordProposals.getInstance().computeProposals(part, null /* no execution context is passed */, pf);
        else if (partition == Partition.DEFAULT)
        	lst = StatementTemplateProposals.getInstance().computeProposals(part, null /* no execution context is passed */, pf);
        if (lst != null) {
        	// only completion proposals are taken over
		    for (Object completionProposal : lst) {
		        if (completionProposal instanceof ICompletionProposal) {
		            result.add((ICompletionProposal) completionProposal);
		        }
		    }
	    }
        // Sorting mixes the new proposals in with the inherited ones instead of leaving them at
        // the end.
        Collections.sort(result, new ProposalComparator());
        return result.toArray(new ICompletionProposal[result.size()]);
    }
}
