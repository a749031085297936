/*
 * Matches a file statement, and only at the very start of the chain. matchFile runs the template's
 * own fragments in order, then asks the generator context to match the template against the chain.
 * On success it copies bindings from a single result and records a FileMatch on the chain. Every
 * failure returns false, and execute turns false into a RuleException.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.TemplateNode;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.Binding2;
import com.velmetia.obf.binding.FileMatch;
import com.velmetia.codegen.frontend.matching.DefaultResultGroup;
import com.velmetia.codegen.frontend.matching.ResultGroup;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.values.TextWithChildren;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

import java.util.Iterator;
import java.util.List;

/**
 * Fragment that matches a file statement.
 */
public class FileFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public FileFragment(TemplateNode file) {
        this.file = file;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        if (!matchFile(file, context, walkContext)) {
            if (walkContext.isVerbose()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failed file statement for '");
                builder.append(getFile().getFileNameNode().getLiteral3());
                builder.append("'.");
                throw new RuleException(builder.toString(), file, context.getContext());
            }
            throw RuleException.SHARED_INSTANCE;
        }
    }

    public static boolean matchFile(TemplateNode file, ParseContext context, WalkContext walkContext) {
        // Any position other than 0 rejects the match before any fragment runs.
        if (context.getContext().getPosition() != 0) {
            return false;
        }

        List<Fragment<?>> fragments = file.getFragments();
        // The fragments run against the same parse context, so they may replace its chain or
        // cursor. The first RuleException ends the match with false, and the effects of fragments
        // that already ran stay in place.
        if (fragments.size() > 0) {
            for (Fragment<?> fragment : fragments) {
                try {
                    fragment.execute(context, walkContext);
                } catch (RuleException ex) {
                    return false;
                }
            }
        }

        // Read after the fragments ran, so a chain they installed is the one that gets matched and
        // later receives the bindings and the FileMatch.
        Chain chain = context.getContext();
        DefaultResultGroup group = ReversePlugin.getInstance().getGeneratorContext()
                .match(chain, file, walkContext);
        if (!group.isMatch()) {
            return false;
        }

        // Tracking is turned on only when the engine has a result group; a null group skips this
        // step.
        ResultGroup content = walkContext.getEngine().getResultGroup();
        if (content != null) {
            content.setTracking(true);
        }

        List<ResultNode> nodeList = group.getNodeList();
        // Bindings are copied only for exactly one result node. With zero or several nodes none
        // are copied, though the FileMatch below still holds every node.
        if (nodeList.size() == 1) {
            Chain result = nodeList.get(0).getFragment();
            // Walks the linked chains through getNextChain until null and adds each binding of
            // each chain to the current chain. Example: result A whose next chain is B copies A's
            // bindings first, then B's.
            while (result != null) {
                for (Iterator<Binding> bindings = result.getBindings(); bindings.hasNext();) {
                    Binding binding = bindings.next();
                    chain.addBinding(binding);
                }
                Chain next = result.getNextChain();
                result = next;
            }
        }
        // The value is labelled with the walk format's name and holds the whole node list as
        // children.
        TextWithChildren value = new TextWithChildren(walkContext.getFormat().getName(), nodeList);
        FileMatch fileMatch = new FileMatch(file, value);
        Scope scope = file.getScope();
        // The scope binding is attached only when the template has a scope.
        if (scope != null) {
            Binding2 binding = chain.bind(scope, walkContext);
            fileMatch.setBinding(binding);
        }
        chain.addFileMatch(fileMatch);
        return true;
    }

    public TemplateNode getFile() {
        return file;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FileNode '");
        builder.append(getFile().getFileNameNode().getLiteral3());
        builder.append("'");
        return builder.toString();
    }

    private final TemplateNode file;

    @Override
    public Node getNode() {
        return getFile();
    }

}
