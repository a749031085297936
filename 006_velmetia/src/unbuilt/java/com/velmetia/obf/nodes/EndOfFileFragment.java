/*
 * Stands for the end of input in a fragment sequence. execute returns at once and changes neither
 * the chain nor the cursor, and the static matches check answers true for any arguments.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Placeholder;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

/**
 * Fragment which indicates the end of a file. Does not consume content.
 */
public class EndOfFileFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public EndOfFileFragment(Placeholder endOfFile) {
        this.endOfFile = endOfFile;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        return;
    }

    /**
     * All three parameters are ignored; the result is true whatever they hold.
     */
    public static boolean matches(Placeholder eof, Chain chain, WalkContext walkContext) {
        return true;
    }

    public Placeholder getEndOfFile() {
        return endOfFile;
    }

    @Override
    public String toString() {
        // A fixed label; the placeholder is not included in the output.
        return "EndOfFileNode-Fragment";
    }

    private final Placeholder endOfFile;

    @Override
    public Node getNode() {
        return getEndOfFile();
    }

}
