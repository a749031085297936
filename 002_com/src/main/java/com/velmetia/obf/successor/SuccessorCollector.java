/*
 * Computes, for a node of a template tree, the list of fragment sequences describing what can be
 * matched next, by a recursive walk that follows next-node links and descends into conditionals,
 * loops, included templates and bindings. collectSuccessors builds one SuccessorWalker from its
 * flags, walks from the given root and hands back the walker's result list, or null when
 * stopWhenFail is set and the walk did not complete. While walking, the walker keeps a path stack
 * of marker fragments (conditions, loop entries, whitespace, assignments, included roots), pushing
 * one before each descent and removing it afterwards, so each result is built together with the
 * markers that lead to it. A second stack of macro invocations entered so far lets the walk go on
 * after an included template ends. findNextBranch and isResolvable are standalone helpers;
 * isResolvable decides whether a text node ends a branch or is passed over as whitespace.
 */
package com.velmetia.obf.successor;

import com.velmetia.obf.ast.Template;
import com.velmetia.grammar.component.Component;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.fragment.Fragment;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.matcher.MatcherFactory;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Block2;
import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.FragmentOwner;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.Reference;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.VariableTerm;
import com.velmetia.obf.optimizer.TextNodeOptimizer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.grammar.rule.AssignmentNode;
import com.velmetia.grammar.rule.ConditionNode;
import com.velmetia.grammar.rule.EndOfFileNode;
import com.velmetia.grammar.rule.EmptyBlockNode;
import com.velmetia.grammar.rule.EmptyLoopNode;
import com.velmetia.grammar.rule.EmptyVariableNode;
import com.velmetia.grammar.rule.EndOfFileSequence;
import com.velmetia.grammar.rule.IncludedRootNode;
import com.velmetia.grammar.rule.InspectorNode;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.LoopNode;
import com.velmetia.grammar.rule.PatternRule;
import com.velmetia.grammar.rule.WhitespaceRule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * accepting a component node as input
 * and creating its possible next rule nodes.
 */
public class SuccessorCollector {

    /**
     * Shared text node used as the definition of the end-of-template result in walk, and returned
     * by findNextBranch when no following node exists.
     */
    public static final TextNode emptyNode = new TextNode();

    /**
     * The boundary is handed to every findNextNode call of the walk.
     * includeSuccessorsAfterEmptyVariables needs includeVariableNodeSuccessors, and
     * includeSuccessorsAfterIncludedTemplate needs includeEndOfTemplate; otherwise the walker's
     * constructor throws IllegalArgumentException. parentDeclarations may be null.
     */
    public List<FragmentSequence<?>> collectSuccessors(TreeNode root,
                                                       TreeNode boundary,
                                                       boolean stopWhenFail,
                                                       boolean includeVariableNodeSuccessors,
                                                       boolean includeSuccessorsAfterEmptyVariables,
                                                       boolean includeEndOfTemplate,
                                                       boolean includeSuccessorsAfterIncludedTemplate,
                                                       List<MacroInvocation> parentDeclarations,
                                                       ErrorReporter reporter) {
        SuccessorWalker walker = new SuccessorWalker(boundary, stopWhenFail, includeVariableNodeSuccessors,
                                                     includeSuccessorsAfterEmptyVariables,
                                                     includeEndOfTemplate,
                                                     includeSuccessorsAfterIncludedTemplate,
                                                     parentDeclarations,
                                                     reporter);
        // The walk yields false when some branch reached an unsupported node, a variable while
        // variable successors are off, or the end of the template while end-of-template results
        // are off.
        boolean completed = walker.walk(root);

        // Without stopWhenFail the results gathered so far are returned even when the walk failed.
        if (stopWhenFail && (!completed)) {
            return null;
        }

        return walker.results;
    }

    /**
     * Returns a fresh ArrayList typed to whatever sequence type the caller needs; the walker uses
     * it for its results and for the temporary lists of the whitespace case.
     */
    public <E extends FragmentSequence<?>> List<E> createList() {
        return new ArrayList<>();
    }

    /**
     * Walks the template tree from a node and collects the fragment sequences
     * leading to its successors.
     */
    private class SuccessorWalker {

        /**
         * Flags copied from collectSuccessors; two pairs of them are checked against each other in
         * the constructor.
         */
        private final boolean stopOnFailure;
        private final boolean includeVariableSuccessors;
        private final boolean includeSuccessorsAfterEmpty;
        private final boolean includeEndOfTemplate;
        private final boolean includeSuccessorsAfterTemplate;
        private final ErrorReporter reporter;
        private final TreeNode startNode;

        /**
         * Gathers results from every branch; the whitespace case of walk temporarily empties it to
         * tell the sub-walk's results from earlier ones.
         */
        private final List<FragmentSequence<?>> results;
        /**
         * Marker fragments leading to the node being walked; each branch adds its marker before
         * recursing and removes it after, so sibling branches do not see each other's markers.
         */
        private final Stack<Fragment<?>> path;
        /**
         * Macro invocations entered but not yet left; the top one is where the walk resumes when
         * an included template ends.
         */
        private final Stack<MacroInvocation> pendingVariables;
        /**
         * Loops whose body is being walked; reaching one of them again returns true at once, which
         * stops the recursion from circling through a loop forever.
         */
        private final Set<Loop> activeLoops;

        /**
         * Set while the walk passes a FragmentOwner; a literal result found meanwhile gets it as
         * parent. It is set back to null afterwards.
         */
        private FragmentOwner currentRepeat;


        private SuccessorWalker(
                final TreeNode boundaryNode,
                final boolean stopOnFailing,
                final boolean includeVariableNodeSuccessors,
                final boolean includeSuccessorsAfterEmptyVariables,
                final boolean includeEndOfTemplate,
                final boolean includeSuccessorsAfterIncludedTemplate,
                List<MacroInvocation> parentDeclarations,
                ErrorReporter reporter) {
            this.startNode = boundaryNode;
            this.stopOnFailure = stopOnFailing;
            this.includeVariableSuccessors = includeVariableNodeSuccessors;
            this.includeSuccessorsAfterEmpty = includeSuccessorsAfterEmptyVariables;
            // Resuming after empty variables only makes sense when variable results are produced
            // at all.
            if (!this.includeVariableSuccessors && this.includeSuccessorsAfterEmpty){
                throw new IllegalArgumentException("Misconfiguration: 'includeSuccessorsAfterEmptyVariables==true' requires 'includeVariableNodeSuccessors=true'!");
            }
            this.includeEndOfTemplate = includeEndOfTemplate;
            this.includeSuccessorsAfterTemplate = includeSuccessorsAfterIncludedTemplate;
            // Resuming after an included template happens only through the end-of-template
            // handling, so that handling must be on.
            if (!this.includeEndOfTemplate && this.includeSuccessorsAfterTemplate){
                throw new IllegalArgumentException("Misconfiguration: 'includeSuccessorsAfterIncludedTemplate==true' requires 'includeEndOfTemplate=true'!");
            }
            this.reporter = reporter;
            this.pendingVariables = new Stack<>();
            this.path = new Stack<>();
            this.activeLoops = new LinkedHashSet<>();
            this.results = createList();
            // addAll pushes in list order, so the last parent declaration ends up on top and is
            // resumed first.
            if (parentDeclarations != null) {
                this.pendingVariables.addAll(parentDeclarations);
            }
        }

        /**
         * Dispatches on the node's type and returns whether the branch completed; results are
         * added to the shared list as side effects.
         */
        private boolean walk(final TreeNode node) {
            // A null node means findNextNode ran out of nodes, i.e. the end of the current
            // template was reached.
            if (node == null) {
                if(this.includeEndOfTemplate){
                    // Inside an included template: the invocation on top is popped, an
                    // IncludedRootNode marker is added to the path, and the walk continues with
                    // the node after that invocation in the including template.
                    if(this.includeSuccessorsAfterTemplate && pendingVariables.size()>0){
                        //end current flow and try to call the pending root after that
                        MacroInvocation rootDeclaration = pendingVariables.pop();
                        path.add(new IncludedRootNode(rootDeclaration,true));
                        return walk(rootDeclaration.findNextNode(this.startNode));
                    } else {
                        //create endOfTemplate successor
                        LiteralRule newResult = new LiteralRule(emptyNode, this.path, this.pendingVariables);
                        // Outermost template ended: the end is itself a successor, represented by
                        // a literal over the shared empty node.
                        results.add(newResult);
                        return true;
                    }
                }
                // End of template reached while such results are not wanted counts as failure.
                return false;
            }
            if (node instanceof TextNode) {
                TextNode tNode = (TextNode) node;
                // Text that cannot match empty is a concrete successor, and the branch ends here.
                if (isResolvable(tNode)) {
                    LiteralRule newResult = new LiteralRule(tNode, this.path, this.pendingVariables);

                    if (currentRepeat != null) {
                        newResult.setParent(currentRepeat);
                    }

                    results.add(newResult);
                    return true;

                } else {
                    // Whitespace-like text may match nothing, so the walk goes on past it; the
                    // results found so far are set aside so only the sub-walk's new results are
                    // checked below.
                    List<FragmentSequence<?>> backupResults = createList();
                    backupResults.addAll(results);

                    results.clear();

                    // The begin marker sits on the path during the sub-walk; afterwards, in each
                    // new result that qualifies, it is swapped for the end marker.
                    WhitespaceRule newBegin = new WhitespaceRule(tNode, true);
                    WhitespaceRule newEnd = new WhitespaceRule(tNode, false);
                    path.add(newBegin);
                    final boolean res = walk(node.findNextNode(this.startNode));
                    path.remove(newBegin);

                    // Returns false at once, without merging the set-aside results back.
                    if (stopOnFailure && (!res)) {
                        return false;
                    }

                    // The sub-walk's new results are moved out, and the earlier results are put
                    // back ahead of them.
                    List<FragmentSequence<?>> deltaResults = createList();

                    deltaResults.addAll(results);
                    results.clear();
                    results.addAll(backupResults);

                    for (FragmentSequence<?> nextSeq : deltaResults) {
                        boolean isRemovable = false;

                        if (nextSeq instanceof LiteralRule) {
                            TextNode seqNode = ((LiteralRule) nextSeq).getDefinition();
                            // A literal result qualifies when the whitespace node has index 0 and
                            // the literal does not start with a space; at any other index the
                            // literal must also not be hidden. For example, a following literal
                            // starting with a space never qualifies, whatever the index.
                            // End-of-file sequences never qualify; any other sequence type always
                            // does.
                            isRemovable = (tNode.getIndex() == 0)
                                          ? (!TextNodeOptimizer.firstFragmentIsSpace(seqNode))
                                          : ((!seqNode.isHidden()) && (!TextNodeOptimizer.firstFragmentIsSpace(seqNode)));
                        } else if (!(nextSeq instanceof EndOfFileSequence)) {
                            isRemovable = true;
                        }

                        if (isRemovable) {
                            // Puts the end marker in the position of the begin marker within the
                            // result's fragments and marks the result non-empty.
                            int index = nextSeq.getFragments().indexOf(newBegin);
                            nextSeq.getFragments().set(index, newEnd);
                            nextSeq.setNonEmpty(true);
                        }
                        results.add(nextSeq);
                    }

                    return true;
                }

            } else if (node instanceof Variable) {
                // Variables yield a pattern result; with variable results off, reaching a variable
                // fails the branch.
                if (this.includeVariableSuccessors) {
                    Variable tNode = (Variable) node;
                    PatternRule newResult = new PatternRule(tNode, path, pendingVariables);
                    results.add(newResult);
                    if (includeSuccessorsAfterEmpty) {

                        Component information = MatcherFactory.findStrategy(tNode, tNode.getConvention());
                        // Only when no strategy is found or it may match nothing does the walk go on
                        // past the variable, behind an EmptyVariableNode; that result then replaces
                        // true.
                        if (information == null || information.minLength() == 0) {
                            EmptyVariableNode eofNode = new EmptyVariableNode(tNode);
                            path.push(eofNode);
                            boolean completed = walk(node.findNextNode(this.startNode));
                            path.remove(eofNode);
                            return completed;
                        }
                    }
                    return true;
                } else {
                    // Variables were reached although they must not be, so the branch fails.
                    return false;
                }

            } else if (node instanceof IfStatement) {
                // Walks each branch of the if with the negated conditions of all earlier branches
                // on the path. For if A, else-if B, else: A's block runs under [A true], B's under
                // [A false, B true], the else under [A false, B false]. A disabled block is not
                // walked; an EmptyBlockNode carrying the conditions list is collected instead and
                // later used as a marker for walking past the if.
                IfStatement tNode = (IfStatement) node;

                List<Fragment<?>> blocks = new ArrayList<>();
                List<Fragment<?>> conditions = new ArrayList<>();

                Block2 block = tNode.getCondition();

                if (!block.isEnabled()) {
                    Expressible root = tNode.getTerm().getOperand();
                    blocks.add(new EmptyBlockNode(block, root, (List) conditions));

                } else {
                    // Marker that the primary condition held while its block is walked.
                    ConditionNode newEntry = new ConditionNode(tNode.getTerm(), true);
                    path.push(newEntry);
                    boolean controlFlowComplete = walk(block.getFirstChild());
                    path.remove(newEntry);

                    if (stopOnFailure && (!controlFlowComplete)) {
                        return false;
                    }
                }

                // From here on, later branches are reached only with the primary condition false.
                conditions.add(new ConditionNode(tNode.getTerm(), false));

                for (final ListIterator<PairNode> iterator = tNode.elseIfStatementIterator();
                     iterator.hasNext(); ) {
                    PairNode nextElseIf = iterator.next();
                    block = nextElseIf.getFirst();

                    if (!block.isEnabled()) {
                        Expressible root = nextElseIf.getSecond().getOperand();
                        blocks.add(new EmptyBlockNode(block, root, (List) conditions));

                    } else {
                        // Earlier negated conditions go below this branch's own true marker and
                        // are removed again after its block was walked.
                        path.addAll(conditions);
                        ConditionNode newEntry = new ConditionNode(nextElseIf.getSecond(), true);
                        path.push(newEntry);
                        boolean controlFlowComplete = walk(block.getFirstChild());
                        path.remove(newEntry);

                        if (stopOnFailure && (!controlFlowComplete)) {
                            return false;
                        }

                        path.removeAll(conditions);
                    }

                    // Adds this else-if's negation for the branches that follow it.
                    conditions.add(new ConditionNode(nextElseIf.getSecond(), false));
                }

                boolean controlFlowComplete;
                LinkedPair elseBlockWrapper = tNode.getElseStatement();

                // With an else branch, the if's result is the else block's result; only disabled
                // blocks (below) lead the walk past the if.
                if (elseBlockWrapper != null) {
                    block = elseBlockWrapper.getFirst();

                    if (!block.isEnabled()) {
                        blocks.add(new EmptyBlockNode(block, null, (List) conditions));
                        controlFlowComplete = true;

                    } else {
                        path.addAll(conditions);
                        controlFlowComplete = walk(block.getFirstChild());
                        path.removeAll(conditions);
                    }

                } else if (!tNode.isNegated()) {
                    if (blocks.size() > 0) {
                        path.addAll(blocks);
                    } else {
                        path.addAll(conditions);
                    }

                    TreeNode nextNode = tNode.findNextNode(this.startNode);
                    final boolean nextNodeResult;

                    // A missing next node counts as completed here rather than going through the
                    // end-of-template handling of walk(null).
                    if (nextNode == null) {
                        nextNodeResult = true;
                    } else {
                        nextNodeResult = walk(nextNode);
                    }

                    if (blocks.size() > 0) {
                        path.removeAll(blocks);
                    } else {
                        path.removeAll(conditions);
                    }

                    return nextNodeResult;

                } else {
                    // Negated if without an else is not walked past here and counts as completed.
                    controlFlowComplete = true;
                }

                if (blocks.size() > 0) {
                    path.addAll(blocks);
                    // A disabled block also leads past the if. The non-short-circuit | makes this
                    // walk run even when controlFlowComplete is already true.
                    controlFlowComplete = controlFlowComplete | walk(tNode.findNextNode(this.startNode));
                    path.removeAll(blocks);
                }

                return controlFlowComplete;

            } else if (node instanceof Loop) {
                // Walks the loop body under an entry marker, then walks past the loop behind an
                // empty-loop marker.
                Loop tNode = (Loop) node;

                // Body already being walked: the loop was reached again through itself.
                if (activeLoops.contains(tNode)) {
                    return true;
                }

                Block2 body = tNode.getInfo();

                // A disabled body is only reported; the walk still enters it.
                if (!body.isEnabled()) {
                    Variable loopCondition = tNode.getHead();
                    Expressible naviLoopRoot = tNode.getGraph();
                    reporter.report(LogMessage.SUCCESSOR_TOOL_LOOP_WITH_EMPTY_BODY, new Object[]{loopCondition, naviLoopRoot});
                }
                activeLoops.add(tNode);

                LoopNode newEntry = new LoopNode(tNode, true);
                path.push(newEntry);
                boolean iterationComplete = walk(body.getFirstChild());
                Fragment<?> draft = null;

                // Pops until the entry marker is gone, which also drops any marker the body walk
                // left above it.
                while (draft != newEntry) {
                    draft = path.pop();
                }
                activeLoops.remove(tNode);

                if (stopOnFailure && (!iterationComplete)) {
                    return false;
                }

                // The empty-loop marker is on the path for the walk after the loop and is
                // removed again before returning.
                EmptyLoopNode emptyLoop = new EmptyLoopNode(tNode);
                path.push(emptyLoop);
                boolean afterLoopResult = walk(tNode.findNextNode(this.startNode));
                path.remove(emptyLoop);
                return afterLoopResult;

            } else if (node instanceof VariableTerm) {
                // The node's grandparent must be a Loop; any other grandparent makes this cast
                // throw ClassCastException.
                Loop tNode = (Loop) node.getParent().getParent();

                if (activeLoops.contains(tNode)) {
                    return true;
                }

                // Outer marker for the loop context; popping down to it below clears the inner
                // entry marker and anything the walk left above it.
                LoopNode newInContext = new LoopNode(tNode, false);
                path.push(newInContext);

                // Enter the loop body
                LoopNode newEntry = new LoopNode(tNode, true);
                path.push(newEntry);
                activeLoops.add(tNode);

                TreeNode interimResult;
                // Walks from the tail's first child when the loop has a tail, else from the body's
                // first child.
                if (tNode.getTail() != null) {
                    interimResult = tNode.getTail().getFirstChild();
                } else {
                    interimResult = tNode.getInfo().getFirstChild();
                }
                boolean iterationResultCompleted = walk(interimResult);
                Fragment<?> draft = null;

                // Remove all fragments up to and including the outer loop entry
                while (draft != newInContext) {
                    draft = path.pop();
                }
                activeLoops.remove(tNode);

                if (stopOnFailure && (!iterationResultCompleted)) {
                    return false;
                }

                // A fresh non-entry marker stays on the path while the walk goes on after this
                // node.
                newEntry = new LoopNode(tNode, false);
                path.push(newEntry);
                boolean result = walk(node.findNextNode(this.startNode));
                draft = null;

                while (draft != newEntry) {
                    draft = path.pop();
                }
                return result;

            } else if (node instanceof FragmentOwner) {
                // Walks past the owner with it recorded as parent for literal results, then clears
                // it.
                currentRepeat = (FragmentOwner) node;
                boolean result = walk(node.findNextNode(this.startNode));
                currentRepeat = null;
                return result;

            } else if (node instanceof TextLiteral) {
                // Literal nodes are passed over without a marker.
                return walk(node.findNextNode(this.startNode));

            }else if(node instanceof MacroInvocation){
                // Enters the invoked template unless an IncludedRootNode for the same invocation
                // object (compared by identity) is already on the path.
                MacroInvocation tNode = (MacroInvocation) node;
                //check if this root exists in the path
                for(Fragment<?> previousFragment : this.path){
                    if((previousFragment instanceof IncludedRootNode) &&
                            ((IncludedRootNode)previousFragment).getRoot() == tNode){
                        //we reached a recursion, so give positive signal to enable end-markers above
                        return true;
                    }
                }
                //all fine, we can go in
                pendingVariables.push(tNode);
                IncludedRootNode varDecl = new IncludedRootNode(tNode,false);
                path.push(varDecl);
                // Pushes the invocation before walking so that reaching the end of the included
                // template can resume after it.
                boolean successorResultValue = walk(tNode.getExpansion().getLayout());
                path.pop();
                // Pops only when this invocation is still on top, since the end-of-template
                // handling may already have popped it while resuming.
                if(pendingVariables.size()>0 && tNode == pendingVariables.peek()){
                    pendingVariables.pop();
                }
                return successorResultValue;
            }else if (node instanceof StringValueNode) {
                // A string value node is entered at its first child.
                return walk(node.getFirstChild());

            } else if (node instanceof Assignment) {
                // Assignments and expression statements leave a marker on the path only while the
                // walk passes them.
                AssignmentNode newEntry = new AssignmentNode((Assignment) node);
                path.add(newEntry);
                boolean result = walk(node.findNextNode(this.startNode));
                path.remove(newEntry);
                return result;

            } else if (node instanceof ExpressionStatement) {
                InspectorNode newEntry = new InspectorNode((ExpressionStatement) node);
                path.add(newEntry);
                boolean result = walk(node.findNextNode(this.startNode));
                path.remove(newEntry);
                return result;

            }else if (node instanceof ExpressionVariable) {
                // Expression variables are passed over without a marker.
                return walk(node.findNextNode(this.startNode));

            }else if (node instanceof ConstantTerm) {
                // A constant term ends the branch with an end-of-file result built on the path
                // including its own marker.
                ConstantTerm template = (ConstantTerm) node;
                path.add(new EndOfFileNode(template));
                results.add(new EndOfFileSequence(template, this.path, this.pendingVariables));
                return true;

            }else if (node instanceof DefaultNode) {
                // Default nodes end the branch as completed without adding a result.
                return true;

            } else if (node instanceof Block2 || node instanceof Reference) {
                // A block reached on the walk (a loop's body, which follows its separator, or the
                // root block of a template that a call enters) is entered at its first statement,
                // as the block's and the reference's parse rules do; an empty one is passed over.
                TreeNode first = node.getFirstChild();
                return walk(first != null ? first : node.findNextNode(this.startNode));

            } else if (node instanceof Binding) {
                // The walk follows the bound node (an inlined call's body), as the binding's parse
                // rule does; a binding without one is passed over.
                TreeNode second = ((Binding) node).getSecond();
                // Comparing with node keeps a binding that points to itself from recursing
                // forever.
                return walk(second != null && second != node ? second : node.findNextNode(this.startNode));
            }

            // Any other node type is reported with its template name and fails the branch.
            reporter.report(LogMessage.SUCCESSOR_TOOL_UNSUPPORTED_NODE, new Object[]{node, TemplateUtil.getTemplateName(node)});
            return false;
        }
    }

    /**
     * Walks up from the given node to the first enclosing sequence or pair node and
     * returns the node following at that level, or {@link #emptyNode} if there is none.
     */
    public TreeNode findNextBranch(TreeNode node) {

        // At each level the StringValueNode parent is checked before the PairNode parent;
        // findNextNode gets a null boundary here. For a Variable directly inside a
        // StringValueNode, the result is the variable's next node, or emptyNode if it has none;
        // for other children of such a node, the child itself is returned.
        TreeNode current = node;
        while (current != null) {
            TreeNode parent = current.getParent();
            if (parent instanceof StringValueNode) {
                if (current instanceof TextNode || current instanceof Variable) {
                    TreeNode result = current.findNextNode(null);
                    return (result != null) ? result : emptyNode;
                }else{
                    return current;
                }
            }
            if (parent instanceof PairNode){
                // A pair's following node is sought at the level of the pair's parent.
                TreeNode result = parent.getParent().findNextNode(null);
                return (result != null) ? result : emptyNode;
            }
            current = current.getParent();
        }

        return emptyNode;
    }


    /**
     * True when the node's language exists and does not support nesting, or the node is trimmed
     * or holds more than whitespace; else the walk treats it as whitespace, which may match empty.
     */
    public static boolean isResolvable(TextNode hNode) {
        Template language = hNode.findLanguage();

        // For example, hidden, untrimmed text in a language that supports nesting gives false;
        // with no language found, only trimmed or non-hidden text gives true.
        return (((language != null) && (!language.supportsNesting())) || hNode.isTrimmed() || !hNode.isHidden());
    }

}
