/*
 * Fragment for an end-of-file constant term. Its execute changes nothing in the parse context, so
 * it never fails a match, and its static matches method returns true for any term and state. Its
 * only field is the ConstantTerm that serves as its definition.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;

public class EndOfFileNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final ConstantTerm endOfFile;

    public EndOfFileNode(ConstantTerm endOfFileX) {
        this.endOfFile = endOfFileX;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
    }

    public static boolean matches(ConstantTerm term, com.velmetia.obf.cfg.TreeNode state,
                                  WalkContext walkContext) {
        return true;
    }

    public ConstantTerm getEndOfFile() {
        return endOfFile;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        return "EndOfFileNode-Fragment";
    }

    @Override
    public TreeNode getDefinition() {
        return getEndOfFile();
    }
}
