/*
 * Holds one template: its Rule expression, Scope, fragment lists and a ConnectionGroup context
 * that owns the template's Engine. An optional listener group is kept told of this node. A call to
 * the file-name helper is built on first use and then cached. The factory is static and set with
 * setDefaultFactory, so getFactory returns null until then.
 */
package com.velmetia.obf.ast;

import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.obf.factory.ExpressionFactory;
import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.util.ArrayList;
import java.util.List;

public class TemplateNode extends Node {
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME_FUNCTION = "$internalGetFileName$";

    public static final String PATH_PREFIX_FUNCTION = "$internalPathPrefix$";

    /**
     * Shared by every TemplateNode and returned by getFactory.
     */
    private static ExpressionFactory defaultFactory;

    private final List<Fragment<?>> fragments;

    private final List<Fragment<?>> pendingFragments;

    private final ConnectionGroup context;

    private Scope scope;

    private Rule expression;

    private ConnectionGroup listener;

    private Expressible fileNameNode;

    public static void setDefaultFactory(ExpressionFactory factory) {
        defaultFactory = factory;
    }

    public TemplateNode() {
        this.fragments = new ArrayList<Fragment<?>>();
        this.pendingFragments = new ArrayList<Fragment<?>>();
        // This needs the ReversePlugin instance and its template language to be ready. The context
        // is marked required and multiple, and it gets a fresh Engine.
        this.context = ReversePlugin.getInstance().getTemplateLanguage().createConnectionGroup();
        this.context.setRequired(true);
        this.context.setMultiple(true);
        this.context.addEngine(new Engine());
    }

    @Override
    public NodeFactory<? extends Node> getFactory() {
        return defaultFactory;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T data) {
        visitor.visit(this, data);
    }

    public TemplateNode copy() {
        TemplateNode template = new TemplateNode();
        // The expression is copied deeply, the scope is shared by reference and the engine
        // contents are merged. Fragments, the listener and the cached file-name node are not
        // carried over.
        template.setExpression(this.expression.deepCopy());
        template.setScope(scope);
        template.getEngine().merge(this.getEngine());
        return template;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public List<Fragment<?>> getFragments() {
        return this.fragments;
    }

    public List<Fragment<?>> getPendingFragments() {
        return this.pendingFragments;
    }

    public ConnectionGroup getContext() {
        return this.context;
    }

    public boolean setExpression(Rule expression) {
        boolean changed = false;
        if (this.expression != expression) {
            this.expression = expression;
            changed = true;
        }

        return changed;
    }

    public Rule getExpression() {
        return this.expression;
    }

    public ConnectionGroup getListener() {
        return this.listener;
    }

    public void setListener(ConnectionGroup listener) {
        // The node leaves the old group before joining the new one. Setting the same group again
        // removes the node and adds it back, and null just detaches it.
        if (this.listener != null) {
            this.listener.removeNode(this);
        }

        this.listener = listener;
        if (this.listener != null) {
            this.listener.addNode(this);
        }
    }

    public Engine getEngine() {
        return this.context.getEngine();
    }

    // Lazily builds the call Utility.$internalGetFileName$() with its conventions resolved.
    public Expressible getFileNameNode() {
        if (this.fileNameNode == null) {
            // The receiver Variable is named with Utility's fully qualified class name.
            String classShire = Utility.class.getName();
            MethodCall m = new MethodCall();
            m.setName("$internalGetFileName$");
            Variable classVariable = new Variable();
            classVariable.setName(classShire);
            m.setReceiver(classVariable);
            try {
                // The class and its zero-argument method are looked up through the plugin's
                // feature access module. Both are bound as conventions so the call resolves to
                // that method.
                ClassHandler grip = UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandler(classShire);
                MethodHandler mip = grip.getMethod("$internalGetFileName$", new String[0]);
                m.setConvention(new ConventionEntry(m, mip, grip));
                classVariable.setConvention(new ConventionEntry(classVariable, grip));
            } catch (ClassNotFoundException e) {
                // Checked lookup failures become RuntimeException. The field stays null, so the
                // next call tries again.
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }

            // It is cached only after the build succeeds, and the same node is returned on every
            // later call.
            this.fileNameNode = m;
        }

        return this.fileNameNode;
    }

    @Override
    public void removeYou() {
        // The expression and listener are cleared first, so the listener group no longer holds
        // this node after teardown.
        this.setExpression(null);
        this.setListener(null);
        super.removeYou();
    }

    @Override
    public Node duplicate() {
        return copy();
    }
}
