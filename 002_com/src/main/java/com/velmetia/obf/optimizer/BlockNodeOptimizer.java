/*
 * Computes an enabled flag for the blocks of a template tree and links each block to the
 * assignments and expressions found beneath it. assign is the entry point. It records the template
 * in the container's element set and passes the template's layout to rewriteChildren.
 * rewriteChildren stores optimizeNode's verdict on a block, then calls collapseNodes with that
 * block as its own top. optimizeNode recurses through nested blocks via rewriteChildren, and for
 * macro calls it goes back into assign on the expansion template, so the element set keeps a
 * template from being processed twice. supports and dispose attach the optimizer to one generator
 * at a time.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.ast.Loop;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Reference;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.Block2;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.ast.Template;

import java.util.Iterator;

public class BlockNodeOptimizer implements AssignmentStrategy<BaseSetContainer> {
    /**
     * The generator this optimizer is registered with. Only supports changes it, and null means
     * the optimizer is unattached.
     */
    private OptimizingGenerator owner;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public BaseSetContainer createContainer(ErrorReporter errors) {
        // Each call makes a new container, so templates recorded by assign in one container have
        // no effect on another.
        return new BaseSetContainer(errors);
    }

    /**
     * Returns whether a node counts as enabled, and sets the flag on nested blocks as a side
     * effect. Node types are tested in a fixed order and the first match decides. Text, default
     * and variable nodes are always enabled. Compound statements take the flags of the blocks they
     * rewrite, and anything matching no case yields false.
     */
    public boolean optimizeNode(TreeNode node, BaseSetContainer container) {
        if (node instanceof TextNode) return true;
        if (node instanceof DefaultNode) return true;
        if (node instanceof Variable) return true;
        ExpressionVariable eVariable = null;
        if (node instanceof ExpressionVariable) eVariable = ((ExpressionVariable) node);
        if (eVariable != null) {
            boolean targetSet = true;
            Block2 doom = null;
            // The target block is rewritten first, so its enabled flag is current when it is read
            // in the return below.
            if (eVariable == null) targetSet = false; else if ((doom = eVariable.getTargetClass()) == null) targetSet = false;
            else rewriteChildren(doom, container);
            boolean metaSet = true;
            Reference doomRef = null;
            if (eVariable == null) metaSet = false; else {
                doomRef = eVariable.getMetaData();
                // the metadata is only rewritten when a target class exists
                if (doom == null) metaSet = false;
                else rewriteChildren(doomRef, container);
            }
            // An expression variable with no target class is reported as disabled, whatever its
            // metadata holds.
            return doom != null && doom.isEnabled();
        }
        IfStatement ifStatement = null;
        if (node instanceof IfStatement) ifStatement = ((IfStatement) node);
        // Each branch block is rewritten before its flag is read, and the result is the OR of all
        // branch flags. With a disabled condition block and one enabled else-if block, the
        // statement yields false || true = true.
        if (ifStatement != null) {
            boolean checked = false;
            boolean conditionSet = true;
            Block2 conditionBlock = null;
            if (ifStatement == null) conditionSet = false;
            else if ((conditionBlock = ifStatement.getCondition()) == null) conditionSet = false;
            else {
                rewriteChildren(conditionBlock, container);
                checked = checked || conditionBlock.isEnabled();
            }
            boolean elseIfChecked = true;
            if (ifStatement == null) elseIfChecked = false;
            else {
                Iterator elseIfs = ifStatement.elseIfStatementIterator();
                // Else-if entries whose block is null are skipped and do not affect the result.
                while (elseIfs.hasNext()) {
                    PairNode node2 = (PairNode) elseIfs.next();
                    Block2 elseIfBlock = null;
                    if ((elseIfBlock = node2.getFirst()) != null) {
                        rewriteChildren(elseIfBlock, container);
                        checked = checked || elseIfBlock.isEnabled();
                    }
                }
            }
            boolean elseChecked = true;
            if (ifStatement == null) elseChecked = false; else {
                LinkedPair elseBlock = null;
                if ((elseBlock = ifStatement.getElseStatement()) == null) elseChecked = false;
                else {
                    Block2 nodeBlock = null;
                    if ((nodeBlock = elseBlock.getFirst()) == null) elseChecked = false;
                    else {
                        rewriteChildren(nodeBlock, container);
                        checked = checked || nodeBlock.isEnabled();
                    }
                }
            }
            // An if statement with no branch blocks at all returns false, since checked starts out
            // false.
            return checked;
        }
            Loop lp = null;
            if (node instanceof Loop) lp = (Loop) node;
            // A loop is enabled exactly when its info block is, and a loop with no info block
            // yields false.
            if (lp != null) {
                boolean checked = false;
                boolean setDeclarations = true;
                Block2 nodeInfo = null;
                if (lp == null) setDeclarations = false; else if ((nodeInfo = lp.getInfo()) == null) setDeclarations = false;
                else {
                    rewriteChildren(nodeInfo, container);
                    checked = checked || nodeInfo.isEnabled();
                }
                return checked;
            }
        Assignment var = null;
        boolean temporary = false;
        // Only temporary assignments are handled here. Other assignments fall through to the later
        // LoopNode, Binding and macro checks.
        if (node instanceof Assignment) {
            var = (Assignment) node;
            temporary = true;
            if (temporary && var.isTemporary()) temporary = true; else temporary = false;
        }
        if (temporary) {
            boolean checked = false;
            boolean block = true;
            Block2 nodeBlock = null;
            if (var == null) block = false; else if ((nodeBlock = var.getBlock()) == null) block = false;
            else {
                rewriteChildren(nodeBlock, container);
                checked = checked || nodeBlock.isEnabled();
            }
            return checked;
        }
            LoopNode list = null;
            if (node instanceof LoopNode) list = (LoopNode) node;
            // A plain LoopNode is enabled when at least one direct child is. The OR is taken after
            // each recursive call, so every child is still rewritten after one returns true.
            if (list != null) {
                boolean checked = false;
                if (list != null) {
                    Iterator children = list.childIterator();
                    while (children.hasNext()) {
                        TreeNode node3 = (TreeNode) children.next();
                        // A node listed among its own children is skipped, so the recursion cannot
                        // loop on itself.
                        if (node3.equals(list)) continue;
                        boolean answer = optimizeNode(node3, container);
                        checked = checked || answer;
                    }
                }
                return checked;
            }
        Binding binding = null;
        if (node instanceof Binding) binding = (Binding) node;
        // Nodes that are neither bindings nor macro invocations end here as disabled.
        if (binding == null) {
            MacroInvocation macro = null;
            if (node instanceof MacroInvocation) {
                macro = (MacroInvocation) node;
            }
            if (macro == null) return false;

            boolean setExpansion = true;
            Template expansion = null;
            // assign is called only when both the expansion and its layout exist. If assign finds
            // the template already in the element set, it skips the rewrite, and the layout's
            // existing flag is what gets returned.
            if (macro == null) setExpansion = false; else if ((expansion = macro.getExpansion()) == null) setExpansion = false;
            Reference doom = null;
            if (expansion == null) setExpansion = false; else if ((doom = expansion.getLayout()) == null) setExpansion = false;
            else assign(expansion, container);

            // After the report the macro counts as enabled, so an enclosing LoopNode whose other
            // children are all disabled still yields true.
            if (doom == null) {
                // a missing root node is only reported here
                container.getContext().report(GeneratorMessage.BLOCK_NODE_OPTIMIZER_NO_ROOT_NODE, new Object[] {expansion == null ? null : expansion.getDisplayName()});
                return true;
            }
            return doom.isEnabled();
        }
        // A binding defers to its second node. A missing second node, or one that is the binding
        // itself, yields false instead of recursing.
        boolean checked = true;
        TreeNode doom = null;
        if (binding == null) checked = false; else if ((doom = binding.getSecond()) == null) checked = false; else {
            if (doom.equals(binding)) checked = false;
        }
        if (!checked) return false;
        return optimizeNode(doom, container);
    }

    @Override
    public Class getHandledType() {
        return null;
    }

    /**
     * The block is passed both as the node to walk and as the top that collects edges and
     * references.
     */
    private void rewriteChildren(LoopNode node, BaseSetContainer container) {
        if (node != null) node.setEnabled(optimizeNode(node, container));
        // This runs after optimizeNode, which has already rewritten and collapsed the nested
        // blocks it reaches. The edge and node lists copied from those blocks below are therefore
        // filled by this point.
        collapseNodes(node, node);
    }

    /**
     * Walks the direct children of node and records them on top: assignments become edges of top,
     * and expressions gain top as a reference. It recurses into operands, metadata, conditions and
     * loop graphs with the same top, so what is reachable from one block is gathered on that
     * block. Nested blocks are not walked here; their already collected edges and nodes are copied
     * or linked to top instead.
     */
    private void collapseNodes(TreeNode node, LoopNode top) {
        // these are cleared at the start of each child of the node
        Loop loop = null;
        Block2 block2 = null;
        Block2 elseBlock = null;
        if (node == null) return;
        Iterator children = node.childIterator();
        while (children.hasNext()) {
            TreeNode next = (TreeNode) children.next();
            // A node listed among its own children is skipped to avoid endless recursion.
            if (node.equals(next)) continue;
            // The reset matters because the block2 and elseBlock steps below sit outside their
            // instanceof checks and would otherwise reuse the previous child's block.
            loop = null;
            block2 = null;
            elseBlock = null;
            boolean checked = true;
            Assignment var = null;
            if (next instanceof Assignment) var = (Assignment) next;
            if (checked && var != null) checked = true; else checked = false;
            if (checked && top != null) checked = true; else checked = false;
            Variable target = null;
            if (checked) checked = (target = var.getVariable()) != null;
            TermWrapper value = null;
            if (checked) checked = (value = var.getValue()) != null;
            Expressible operand = null;
            if (checked) checked = (operand = value.getOperand()) != null;
            // A self-assignment such as x = x is not recorded here and falls through to the later
            // checks. For x = y, top gains the assignment as an edge, x and y both gain top as a
            // reference, and y's subtree is walked.
            if (checked && target.equals(operand)) checked = false;
            if (checked) {
                top.addEdge(var);
                target.addReference(top);
                operand.addReference(top);
                collapseNodes((TreeNode) operand, top);
                // A recorded assignment skips every later case for this child.
                continue;
            }

            Expressible expr2 = null;
            if (next instanceof Expressible) expr2 = (Expressible) next;
            checked = true;
            if (checked && expr2 != null) checked = true; else checked = false;
            if (checked && top != null) checked = true; else checked = false;
            // Any expression child gains top as a reference and has its own children walked. There
            // is no continue, so the child is still tested against the cases below.
            if (checked) {
                expr2.addReference(top);
                collapseNodes(next, top);
            }

            ExpressionVariable eVar = null;
            if (next instanceof ExpressionVariable) eVar = (ExpressionVariable) next;
            checked = true;
            if (checked && eVar != null) checked = true; else checked = false;
            if (checked && top != null) checked = true; else checked = false;
            Block2 eBlock = null;
            if (checked) checked = (eBlock = eVar.getTargetClass()) != null;
            // A target class equal to top is not linked to itself.
            if (checked && eBlock.equals(top)) checked = false;
            if (checked) {
                Reference doom = eVar.getMetaData();
                if (doom == null) checked = false;
                else collapseNodes(doom, top);
            }
            // Each assignment in the target block receives top as a citation rather than being
            // added as an edge. Each of its expressions gains top as a reference.
            if (checked) {
                if (top != null && eBlock != null && !eBlock.equals(top)) {
                    Iterator blockItems = eBlock.edgeIterator();
                    while (blockItems.hasNext()) {
                        ((Assignment) blockItems.next()).addCitation(top);
                    }
                }
                if (top != null && eBlock != null && !eBlock.equals(top)) {
                    Iterator blockItems = eBlock.nodeIterator();
                    while (blockItems.hasNext()) {
                        ((Expressible) blockItems.next()).addReference(top);
                    }
                }
                continue;
            }

            // For a loop, the info block's edges and nodes are added to top itself, unlike the
            // citations used for expression variables and else blocks.
            if (next instanceof Loop) {
                loop = (Loop) next;
                if (top != null) {
                    block2 = loop.getInfo();
                    if (block2 != null && !block2.equals(top)) {
                        Iterator blockItems = block2.edgeIterator();
                        while (blockItems.hasNext()) {
                            top.addEdge((Assignment) blockItems.next());
                        }
                    }
                }
            }
            if (top != null && block2 != null && !block2.equals(top)) {
                Iterator blockItems = block2.nodeIterator();
                while (blockItems.hasNext()) {
                    top.addNode((Expressible) blockItems.next());
                }
            }
            checked = true;
            if (checked && top != null) checked = true; else checked = false;
            if (checked && loop != null) checked = true; else checked = false;
            Expressible graph = null;
            if (checked) checked = (graph = loop.getGraph()) != null;
            Variable head = null;
            if (checked) checked = (head = loop.getHead()) != null;
            // The graph and head are added as nodes only when both exist and differ, and only the
            // graph's subtree is walked.
            if (checked && head.equals(graph)) checked = false;
            if (checked) {
                top.addNode(graph);
                top.addNode(head);
                collapseNodes((TreeNode) graph, top);
            }

            IfStatement ifStat = null;
            if (next instanceof IfStatement) ifStat = (IfStatement) next;
            checked = true;
            if (checked && ifStat != null) checked = true; else checked = false;
            if (checked && top != null) checked = true; else checked = false;
            Block2 conditionBlock = null;
            if (checked) checked = (conditionBlock = ifStat.getCondition()) != null;
            // The condition block must exist and differ from top. If it is missing, or the
            // condition term has no operand, the child goes to the else branch below instead.
            if (checked && conditionBlock.equals(top)) checked = false;
            if (checked) {
                TermWrapper wrapper = ifStat.getTerm();
                Expressible doom = null;
                if (wrapper == null) checked = false; else if ((doom = wrapper.getOperand()) == null) checked = false;
                else {
                    doom.addReference(top);
                    collapseNodes((TreeNode) doom, top);
                }
            }
            // Condition edges become edges of top. An else-if block contributes only when its term
            // has an operand, which is referenced and walked before the block's edges and nodes
            // are taken.
            if (checked) {
                if (top != null && conditionBlock != null && !conditionBlock.equals(top)) {
                    Iterator blockItems = conditionBlock.edgeIterator();
                    while (blockItems.hasNext()) {
                        top.addEdge((Assignment) blockItems.next());
                    }
                }
                if (top != null && conditionBlock != null && !conditionBlock.equals(top)) {
                    Iterator blockItems = conditionBlock.nodeIterator();
                    while (blockItems.hasNext()) {
                        ((Expressible) blockItems.next()).addReference(top);
                    }
                }
                if (top != null && ifStat != null) {
                    Iterator elseIfs = ifStat.elseIfStatementIterator();
                    while (elseIfs.hasNext()) {
                        PairNode elseIfBlock = (PairNode) elseIfs.next();
                        Block2 nodeBlock = elseIfBlock.getFirst();
                        if (nodeBlock != null && !nodeBlock.equals(top)) {
                            TermWrapper wrapper = elseIfBlock.getSecond();
                            if (wrapper != null) {
                                Expressible doom = wrapper.getOperand();
                                if (doom != null) {
                                    doom.addReference(top);
                                    collapseNodes((TreeNode) doom, top);
                                    if (top != null && nodeBlock != null && !nodeBlock.equals(top)) {
                                        Iterator blockItems = nodeBlock.edgeIterator();
                                        while (blockItems.hasNext()) {
                                            top.addEdge((Assignment) blockItems.next());
                                        }
                                    }
                                    if (top != null && nodeBlock != null && !nodeBlock.equals(top)) {
                                        Iterator blockItems = nodeBlock.nodeIterator();
                                        while (blockItems.hasNext()) {
                                            ((Expressible) blockItems.next()).addReference(top);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Else-block assignments cite top, as for expression variables. elseBlock is
                // assigned inside this condition so the node step just after can reuse it.
                if (top != null && ifStat != null) {
                    LinkedPair elsePair = ifStat.getElseStatement();
                    if (elsePair != null && (elseBlock = elsePair.getFirst()) != null && !elseBlock.equals(top)) {
                        Iterator blockItems = elseBlock.edgeIterator();
                        while (blockItems.hasNext()) {
                            ((Assignment) blockItems.next()).addCitation(top);
                        }
                    }
                }
                if (top != null && elseBlock != null && !elseBlock.equals(top)) {
                    Iterator blockItems = elseBlock.nodeIterator();
                    while (blockItems.hasNext()) {
                        ((Expressible) blockItems.next()).addReference(top);
                    }
                }
            } else {
                // Reached by every child that did not complete the if-statement path. A binding
                // whose second node is a Reference has that reference walked with the same top. A
                // macro call's actual parameters are added to top as nodes without being walked.
                if (next instanceof Binding) {
                    TreeNode stupidCast = ((Binding) next).getSecond();
                    if (stupidCast instanceof Reference) {
                        collapseNodes((Reference) stupidCast, top);
                    }
                }

                if (next instanceof MacroInvocation) {
                    MacroInvocation macro = (MacroInvocation) next;
                    if (top != null) {
                        Iterator argIter = macro.actualParameterIterator();
                        while (argIter.hasNext()) {
                            top.addNode((Expressible) argIter.next());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void assign(Template root, BaseSetContainer container) {
        boolean continu = true;
        Reference rootNode = null;
        if (root == null) continu = false; else rootNode = root.getLayout();
        if (rootNode == null) continu = false;
        if (!continu) return;
        if (container.getElements().contains(root)) return;
        container.getElements().add(root);
        rewriteChildren(rootNode, container);
    }

    @Override
    public boolean supports(OptimizingGenerator owner) {
        // Moves the optimizer to a new generator and returns whether anything changed; passing the
        // current owner returns false. The field is cleared before removeOptimizer runs and set
        // before addOptimizer runs. A call back to supports(null) from removeOptimizer, or to
        // supports(owner) from addOptimizer, therefore returns false at once.
        if (this.owner == owner) return false;
        OptimizingGenerator oldOwner = this.owner;
        if (this.owner != null) {
            this.owner = null;
            oldOwner.removeOptimizer(this);
        }
        this.owner = owner;
        if (owner != null) owner.addOptimizer(this);
        return true;
    }

    @Override
    public OptimizingGenerator getConfiguration() {
        return owner;
    }

    @Override
    public void dispose() {
        // Detaching through supports(null) removes this optimizer from its current generator, if
        // any.
        supports(null);
    }
}
