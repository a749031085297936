/*
 * Offers five block statement proposals. Each one inserts an opening tag, then the whitespace
 * trailing the typed content, then the matching closing tag.
 */
package com.velmetia.xpand.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.internal.xpand2.codeassist.StatementProposalComputer;
import org.eclipse.internal.xtend.expression.codeassist.ProposalFactory;
import org.eclipse.xtend.expression.ExecutionContext;

public class StatementTemplateProposals extends StatementProposalComputer {
    // lazily created, not thread-safe
    private static StatementTemplateProposals instance;
    
    public static final StatementTemplateProposals getInstance() {
    	return instance == null ? (instance = new StatementTemplateProposals()) : instance;
    }

    private StatementTemplateProposals() {
        super();
    }
	
    public List<Object> computeProposals(String content, ExecutionContext ctx, ProposalFactory factory) {
        List<Object> result = new ArrayList<Object>();
        String acceptedWS = findTrailingWhitespace(content);

        String mls = "«OPTIONAL»"+acceptedWS+"«"+"ENDOPTIONAL"+"»";
        // The two numbers are a position and a length within the inserted text: in '«OPTIONAL»'
        // the closing '»' is at index 9, so the position is 10, just after the opening tag, with a
        // length of 0.
        result.add(factory.createStatementProposal(mls, "OPTIONAL block", "", mls.indexOf('»')+1,0));
        mls = "«SKIP»"+acceptedWS+"«"+"ENDSKIP"+"»";
        result.add(factory.createStatementProposal(mls, "SKIP block", "", mls.indexOf('»')+1,0));
        mls = "«GROUP»"+acceptedWS+"«"+"ENDGROUP"+"»";
        result.add(factory.createStatementProposal(mls, "GROUP block", "", mls.indexOf('»')+1,0));
        mls = "«INDENT \"   \"»"+acceptedWS+"«"+"ENDINDENT"+"»";
        // The position just after the first quote, with length 3, covers the three spaces of the
        // indent string.
        result.add(factory.createStatementProposal(mls, "indented block", "", mls.indexOf('"')+1,3));

        mls = "«FOR Type»"+acceptedWS+"«"+"ENDFOR"+"»";
        // The position at 'Type' with length 4 covers that placeholder; for example, it starts at
        // index 5 in '«FOR Type»'.
        result.add(factory.createStatementProposal(mls, "FOR block", "", mls.indexOf("Type"),4));

        return result;
    }
}
