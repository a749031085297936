/*
 * Fragment that matches a whole file through a sub-parse and binds the result to the current
 * state. execute delegates to matchFile and turns a false result into a MatchException, verbose or
 * shared. matchFile runs the file's unbound-type fragments, starts a sub-parse of the file on the
 * resulting state and marks the parse session complete. It then copies the bindings of a single
 * match's processor chain and finally binds one FunctionAccess that holds all matches.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.Loop;
import com.velmetia.ast.TreeNode;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.fragment.Fragment;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.FunctionAccess;
import com.velmetia.obf.lattice.NamedListValue;

import java.util.Iterator;
import java.util.List;

public class FileNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final ExpressionVariable file;

    public FileNode(ExpressionVariable file) {
        this.file = file;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        if (!matchFile(file, context, walkContext)) {
            if (walkContext.isVerbose()) {
                StringBuilder msg = new StringBuilder();
                msg.append("Failed file statement for '");
                msg.append(getFile().getFileNameExpression().getCache());
                msg.append("'.");
                throw new MatchException(msg.toString(), file, context.getState());
            } else {
                throw MatchException.INSTANCE;
            }
        }
    }

    /**
     * Returns false instead of throwing when the depth is not 0, when an unbound-type fragment
     * fails or when the sub-parse has no match. Fragments that ran before a failing one keep
     * whatever they changed in the context.
     */
    public static boolean matchFile(ExpressionVariable file, ParseContext context, WalkContext walkContext) {
        // A file statement matches only where the state's depth is 0.
        if (context.getState().getDepth() != 0) {
            return false;
        }
        List<Fragment<?>> unboundTypes = file.getUnboundTypes();
        if (unboundTypes.size() > 0) {
            for (Fragment<?> fragment : unboundTypes) {
                try {
                    fragment.execute(context, walkContext);
                } catch (MatchException me) {
                    return false;
                }
            }
        }
        // The fragments above may have replaced the state
        com.velmetia.obf.cfg.TreeNode state = context.getState();
        DefaultResultContainer container = ReversePlugin.getInstance().getOperationRunner().runSubParse(state, file, walkContext);
        if (!container.isMatch()) {
            return false;
        }
        // The owning parse session, when there is one, is flagged complete as soon as the
        // sub-parse matches, before any binding is added.
        ResultContainer owner = walkContext.getOwner().getParseSession();
        if (owner != null) {
            owner.setComplete(true);
        }

        List<ResultNode> matches = container.getNodes();
        // A single match passes the bindings of its processor chain on to the current state
        if (matches.size() == 1) {
            com.velmetia.obf.cfg.TreeNode processor = matches.get(0).getProcessor();
            // Walks from the match's processor up through each parent until null and adds every
            // binding found to the current state; with zero or several matches nothing is copied
            // here.
            while (processor != null) {
                Iterator<Expression> keys = processor.bindingIterator();
                Expression key;
                while (keys.hasNext()) {
                    key = keys.next();
                    state.addBinding(key);
                }
                processor = processor.getParent();
            }
        }
        // Every match, however many there are, goes into one NamedListValue named after the walk
        // context's source, bound to the file through a single FunctionAccess.
        NamedListValue value = new NamedListValue(walkContext.getSource().getName(), matches);
        FunctionAccess access = new FunctionAccess(file, value);
        Loop valueType = file.getValueType();
        // With a value type, the access is linked to the declaration found for that loop in the
        // state; without one, no local variable is set on it here.
        if (valueType != null) {
            access.setLocalVariable(state.findDeclarationFor(valueType, walkContext));
        }
        state.addBinding(access);
        return true;
    }

    public ExpressionVariable getFile() {
        return file;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FileNode '");
        builder.append(getFile().getFileNameExpression().getCache());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getFile();
    }
}
