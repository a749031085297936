/*
 * Registers the variables of a template while walking its layout and links each top-level variable
 * to another variable of the same template that contains it. visit(Variable) adds only the
 * outermost variable of each nested group, using the inVisit flag in the shared JoinContext.
 * visit(Reference) first walks the children so registration is complete, then links every variable
 * of the target template. Text nodes are rebuilt through the configured settings' rebuildText.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.ast.Template;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.Iterator;

public class TextJoinVisitor
extends LayoutVisitor<TextJoinVisitor.JoinContext> {
    @Override
    public BaseSetContainer createContainer(ErrorReporter errno) {
        return new JoinContext(errno);
    }

    @Override
    public void visit(Reference root, JoinContext context) {
        Template tmpl = root.getTarget();
        // Children go first so that the template's variable list is filled before any parent links
        // are computed.
        this.visitChildren(root, context);
        Iterator variables = tmpl.variables();
        while (variables.hasNext()) {
            Variable var = (Variable)variables.next();
            TextJoinVisitor.joinWithSiblings(var, tmpl);
        }
    }

    /**
     * Adds and links one variable directly, without a traversal.
     */
    @Deprecated
    public static void registerNode(Variable var, Template tmpl) {
        tmpl.addVariable(var);
        TextJoinVisitor.joinWithSiblings(var, tmpl);
    }

    private static void joinWithSiblings(Variable var, Template tmpl) {
        // Variables that already have a parent, and extension variables, keep their current state.
        if (var.getParentVariable() != null) {
            return;
        }
        if (var instanceof ExtensionVariable) {
            return;
        }
        // The loop does not stop at the first match, so when several variables contain var, the
        // last one in iteration order becomes its parent.
        Iterator varIter = tmpl.variables();
        while (varIter.hasNext()) {
            Variable current = (Variable)varIter.next();
            if (var == current) continue;
            if (!TreeUtils.containsNode(current, var, true)) continue;
            var.setParentVariable(current);
        }
    }

    @Override
    public void visit(TextNode node, JoinContext context) {
        this.getConfiguration().getSettings().rebuildText(node);
    }

    @Override
    public void visit(Variable var, JoinContext context) {
        Template tmpl = var.findLanguage();
        // A variable reached while an enclosing variable's children are visited is not added.
        if (!context.inVisit) {
            tmpl.addVariable(var);
        }
        // The previous value is restored rather than cleared, so the flag stays set when control
        // returns to an enclosing variable.
        boolean oldInVisit = context.inVisit;
        context.inVisit = true;
        this.visitChildren(var, context);
        context.inVisit = oldInVisit;
    }

    public class JoinContext
    extends BaseSetContainer {
        // set while the children of a variable are visited; nested variables are not added again
        boolean inVisit = false;

        public JoinContext(ErrorReporter errno) {
            super(errno);
        }
    }
}
