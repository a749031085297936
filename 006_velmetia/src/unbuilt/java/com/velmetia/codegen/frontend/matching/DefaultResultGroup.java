/*
 * A concrete result group that also verifies results by forwarding each verification call to a
 * DefaultResultVerifier it creates itself. Recursion is a fixed flag given at construction.
 * getNodeList hands out an ArrayList owned by this object, which is separate from the linked list
 * managed by the inherited node methods.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.connections.Connection;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.ordering.AbstractOrdering;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.verification.DefaultResultVerifier;
import com.velmetia.obf.verification.ResultVerifier;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class DefaultResultGroup extends ResultGroup implements ResultVerifier {

    /**
     * Short form with debug off, taking the preferences from the ReversePlugin singleton's
     * preference store.
     */
    public DefaultResultGroup(boolean recursive, boolean tracking) {
        this(recursive, tracking, false, ReversePlugin
                .getInstance().getPreferenceStore());
    }

    public DefaultResultGroup(boolean recursive, boolean tracking,
            boolean debug, IEclipsePreferences preferences) {
        super(tracking, debug, preferences);
        this.recursive = recursive;
        delegate = new DefaultResultVerifier();
        nodeList = new ArrayList<ResultNode>();
    }

    @Override
    public boolean isRecursive() {
        return recursive;
    }

    private final boolean recursive;
    private final ResultVerifier delegate;

    @Override
    public List<ResultNode> getNodeList() {
        return nodeList;
    }

    @Override
    public boolean verify(Connection node, AbstractOrdering group,
            MatchRule rule, ErrorReporter verifier_errorLog) {
        return delegate.verify(node, group, rule, verifier_errorLog);
    }

    @Override
    public void verifyGroup(ResultGroup result) {
        delegate.verifyGroup(result);
    }

    @Override
    public void verifyConnection(Connection result, ErrorReporter errorLog) {
        delegate.verifyConnection(result, errorLog);
    }

    private final List<ResultNode> nodeList;
}
