/*
 * Proposes the additional keywords whose names start with the typed prefix, ignoring case, and
 * closes the tag right after three of them.
 */
package com.velmetia.xpand.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xpand2.codeassist.KeywordProposalComputer;
import org.eclipse.internal.xtend.expression.codeassist.ProposalFactory;
import org.eclipse.xtend.expression.ExecutionContext;

import com.velmetia.xpandpp.template.XpandKeyword;

public class XpandKeywordProposals extends KeywordProposalComputer {
    // lazily created, not thread-safe
    private static XpandKeywordProposals instance;
    
    public static final XpandKeywordProposals getInstance() {
    	return instance == null ? (instance = new XpandKeywordProposals()) : instance;
    }

    private XpandKeywordProposals() {
        super();
    }

    public List<Object> computeProposals(String content, ExecutionContext ctx, ProposalFactory factory) {
        List<Object> result = new ArrayList<Object>();
        String prefix = getPrefix(content);
        // An empty prefix yields no proposals at all, so keywords only appear once something has
        // been typed.
        if (prefix.length() > 0) {
            // For example, prefix 'sk' matches 'SKIP', which is offered as 'SKIP»' with 'sk'
            // passed to the factory as the prefix.
            for (String k : XpandKeyword.getKeywords())
                if (k.toLowerCase().startsWith(prefix.toLowerCase()))
                    result.add(factory.createKeywordProposal(
                    	k + getInsertionSuffix(k), k, prefix));
        }
        return result;
    }

    /**
     * Holds enum names, so the lookup only succeeds when getKeywords returns the keywords in
     * exactly that spelling.
     */
    private static final Set<String> suffixedKeywords = new LinkedHashSet<String>(Arrays.asList(XpandKeyword.OPTIONAL.name(), XpandKeyword.SKIP.name(), XpandKeyword.GROUP.name()));
    @Override
    protected String getInsertionSuffix(String keyword) {
    	// these keywords close the tag directly after the keyword
    	if (suffixedKeywords.contains(keyword))
    		return "»";
    	// All other keywords keep the inherited suffix.
    	return super.getInsertionSuffix(keyword);
    }
}
