/*
 * Assigns conventions, meaning the allowed content of a value, to variable nodes of a template
 * tree, and derives conventions for the right-hand sides of assignments. assignNode tries a fixed
 * sequence of sources and stops at the first that succeeds: a matching template tag, the
 * configured rules, the enclosing loop's graph variable, a global-variable lookup in the reference
 * index, and finally the variable's position among the template parameters. assignAssignment first
 * uses isPathValid to hide assignments whose value never reaches a block, reference or further
 * valid assignment, then builds a convention through createConvention, which recurses back into
 * assignNode for variables. setContext links this object and a ConventionApplier to each other,
 * and that context must be set before assignNode reaches the rules step.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.AnyContentConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.BlockConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.EmptyContentConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.IdentifierNameConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.NonEmptyContentConvention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Block2;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Comparison;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Method;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NullNode;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Reference;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.conventions.rules.ConventionRule;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.templates.ReferenceIndex;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Oversees the assignment of conventions to the variable-nodes within a given
 * tree.
 */
public class StrategyAssigner {
    /**
     * Supplies the generator configuration read in assignNode; kept in step with the applier's
     * resolver by setContext.
     */
    private ConventionApplier context;
    private ConventionAnalyzer listener;
    /**
     * Assignment targets currently being followed by isPathValid/isAssignedElsewhere, keyed by
     * identity so that two equal but distinct Variable objects are tracked apart; entries are
     * removed again in a finally block, so the map is empty between top-level calls.
     */
    private final Map<Variable, Boolean> assignmentsInCheck = new IdentityHashMap<Variable, Boolean>();
    
    
    public void assignNode(Variable variableNode, Template parentTemplate, ErrorReporter reporter) {
        Iterator<NamedItemSet> aliseIt = parentTemplate.tagIterator();
        Literal key = variableNode.getCache();
        while(aliseIt.hasNext()) {
            NamedItemSet ali = aliseIt.next();
            // A variable whose literal equals the name of one of the template's tag sets gets a
            // BlockConvention at once, before any handler or rule check.
            if(ali.getName().equals(key.getLiteral())) {
                variableNode.setConvention(new BlockConvention());
                return;
            }
        }
        // Nodes marked as following return here with neither a convention nor a report.
        if (variableNode.isFollowing()) {
            return;
        }
        FeatureBinding handler = variableNode.getKind();
        if (handler == null) {
            reporter.report(GeneratorMessage.STRATEGY_ASSIGNER_NO_HANDLER_ASSIGNED, new Object[]{variableNode, parentTemplate});
            return;
        }
        // getContext() must already be non-null here, or this line throws.
        OptimizingGenerator config = getContext().getConfiguration();
        List<RuleBase> rules = config.getSources();
        if (rules == null || rules.size() == 0) {
            reporter.reportMessage(GeneratorMessage.STRATEGY_ASSIGNER_NO_MAPPINGS_AVAILABLE);
            return;
        }
        // For a method that accesses a field, rules are matched against that field's handler;
        // likewise the extra class handler, when present, replaces the normal class handler.
        FeatureHandler fieldHandler = handler.getFeatureHandler();
        if (fieldHandler instanceof MethodHandler) {
            FieldHandler fh = ((MethodHandler)fieldHandler).getAccessedField();
            if (fh != null) {
                fieldHandler = fh;
            }
        }
        ClassHandler classHandler = handler.getClassHandler();
        ClassHandler extraClassHandler = handler.getExtraClassHandler();
        if (extraClassHandler != null) {
            classHandler = extraClassHandler;
        }
        // Rules are tried in list order; a rule that matches but whose apply returns false lets
        // later rules still try, and only a true result ends the method.
        for(RuleBase rule:rules) {
            if (rule.matches(classHandler, fieldHandler)) {
                if (rule.apply(this, variableNode, parentTemplate, reporter)) {
                    return;
                }
            }
        }
        Loop parentLoop = variableNode.getAttribute();
        // The key is compared by reference with the loop head's literal, so only the very object
        // that heads the loop qualifies; the graph variable is resolved recursively and its
        // convention copied, and if it has none the search continues below.
        if (parentLoop != null && key == parentLoop.getHead().getCache()) {
            Expressible graphNode = parentLoop.getGraph();
            if (graphNode instanceof Variable) {
                Variable graphVariable = (Variable)graphNode;
                graphVariable.addFollower(variableNode);
                assignNode(graphVariable, parentTemplate, reporter);
                Convention convention = graphVariable.getConvention();
                if (convention != null) {
                    variableNode.setConvention(convention);
                    return;
                }
            }
        }
        if (variableNode instanceof Method) {
            Method methodNode = (Method)variableNode;
            // A two-argument getGlobalVar call on the Utility receiver with a literal string name
            // looks the name up in the index's conventions; the link is recorded even when the
            // lookup yields no convention, and the search then continues.
            if ("getGlobalVar".equals(methodNode.getName()) && methodNode.getParameterCount() == 2) {
                Expressible ve1 = methodNode.getFirstParameter();
                Expressible ve2 = methodNode.getReceiver();
                if (ve2 instanceof Variable && ve1 instanceof StringValueNode && "com.velmetia.codegen.oaw.util.Utility".equals(((Variable)ve2).getName())) {
                    String value = ((StringValueNode)ve1).getLiteralText();
                    ReferenceIndex index = config.getIndex();
                    ConventionRule.applyConvention(
                        config, variableNode, index.getConventions().get(value), reporter
                    );
                    index.addLink(parentTemplate, variableNode, value);
                    if (variableNode.getConvention() != null) {
                        return;
                    }
                }
            }
        }
        // Extension variables stop here without a report, so they never get a parameter index.
        if (variableNode instanceof ExtensionVariable) {
            return;
        }
        // The index is the position of the first template parameter whose tree contains the
        // variable, counting from zero; if it is found in the third parameter, count is 2 and
        // setIndex(2) is called.
        ListIterator<Variable> it = parentTemplate.parameterIterator();
        int count = 0;
        while(it.hasNext()) {
            Variable parameter = it.next();
            if (TreeUtils.containsNode(variableNode, parameter, false)) {
                variableNode.setIndex(count);
                return;
            }
            count++;
        }
        reporter.report(GeneratorMessage.STRATEGY_ASSIGNER_NO_CONVENTION_FOUND_WITH_CONTEXT, new Object[]{key, parentTemplate, classHandler, fieldHandler});
    }

    /**
     * Hides the assignment when no dependent of its target leads to a use; otherwise the
     * convention is always set, and a null result is reported but still stored, which overwrites
     * any earlier convention.
     */
    public void assignAssignment(Assignment assignmentNode, Template context, ErrorReporter reporter) {
        Variable variableNode = assignmentNode.getVariable();
        if (!isPathValid(variableNode)) {
            assignmentNode.setHidden(true);
            return;
        }
        Expressible parnt = assignmentNode.getValue().getOperand();
        Convention convention = createConvention((TreeNode)parnt, context, reporter);
        if (convention == null) {
            reporter.report(GeneratorMessage.STRATEGY_ASSIGNER_NO_CONVENTION_FOR_ASSIGNMENT, new Object[]{parnt, assignmentNode, context});
        }
        variableNode.setConvention(convention);
    }
    
    /**
     * Maps a value node to a convention: null gives empty content, true gives non-empty and false
     * gives empty, number and text literals give a one-word fixed set, a comparison gives the set
     * {"true", "false"}, a NullNode allows any content, and a string value combines its children;
     * any other node is reported and yields null.
     */
    public Convention createConvention(TreeNode treeNode, Template context, ErrorReporter reporter) {
        if (treeNode instanceof Variable) {
            Variable child = (Variable)treeNode;
            assignNode(child, context, reporter);
            return child.getConvention();
        } else if (treeNode instanceof NullLiteral) {
            return new EmptyContentConvention();
        } else if (treeNode instanceof BooleanLiteral) {
            return ((BooleanLiteral)treeNode).isValue() ? new NonEmptyContentConvention() : new EmptyContentConvention();
        } else if (treeNode instanceof NumberLiteral) {
            NumberLiteral literal = (NumberLiteral)treeNode;
            AbsoluteValueConvention convention = new AbsoluteValueConvention();
            // The number's toString is the single allowed word, so the literal 42 allows exactly
            // "42".
            convention.addWord(literal.getNumber().toString());
            return convention;
        } else if (treeNode instanceof TextNode) {
            TextNode literal = (TextNode)treeNode;
            AbsoluteValueConvention convention = new AbsoluteValueConvention();
            convention.addWord(literal.getLiteral());
            return convention;
        } else if (treeNode instanceof StringValueNode) {
            StringValueNode val = (StringValueNode)treeNode;
            List<Convention> conventionList = new ArrayList<Convention>();
            Iterator<TreeNode> childIt = val.childIterator();
            while(childIt.hasNext()) {
                TreeNode child = childIt.next();
                Convention conv = createConvention(child, context, reporter);
                if (conv == null) {
                    // One child without a convention makes the whole string value unconvertible.
                    return null;
                }
                conventionList.add(conv);
            }
            if (conventionList.size() == 1) {
                return conventionList.get(0);
            }
            Convention convention = null;
            boolean first = true;
            // The accumulated result is passed as the second argument and starts at null, so the
            // first child is kept only if it is an IdentifierNameConvention; each later child must
            // be an AbsoluteValueConvention whose words are identifier-safe. For example, children
            // [identifier, text "_x1"] give the identifier convention, while [identifier, text
            // "a-b"] give null.
            for(Convention child:conventionList) {
                convention = mergeConventions(child, convention, first, reporter);
                if (convention == null) {
                    return null;
                }
            }
            return convention;
        } else if (treeNode instanceof Comparison) {
            AbsoluteValueConvention avc = new AbsoluteValueConvention();
            avc.addWord("true");avc.addWord("false");
            return avc;
        } else if (treeNode instanceof NullNode) {
            return new AnyContentConvention();
        } else {
            // Expressions are reported by their literal text, other nodes by toString.
            String literal = treeNode instanceof Expressible ? ((Expressible)treeNode).getCache().getLiteral() : treeNode.toString();
            reporter.report(GeneratorMessage.STRATEGY_ASSIGNER_NO_CONVENTION_FOUND, new Object[]{literal, context});
            return null;
        }
    }
    
    /**
     * Only two combinations are handled: an identifier convention with nothing before it, and
     * fixed words following an identifier, which keep the identifier convention when every word
     * could be part of a Java identifier; every other pair is reported and gives null.
     */
    private Convention mergeConventions(Convention previous, Convention next, boolean first, ErrorReporter reporter) {
        if (previous instanceof IdentifierNameConvention && next == null) {
            return previous;
        } else if (next instanceof IdentifierNameConvention && previous instanceof AbsoluteValueConvention) {
            AbsoluteValueConvention aw = (AbsoluteValueConvention)previous;
            // Every character of every word is checked: "abc_1" passes, but "a.b" fails on '.',
            // and the merge then yields null.
            for(char[] word:aw.getWords()) {
                for(char c:word) {
                    if (!Character.isJavaIdentifierPart(c)) {
                        return null;
                    }
                }
            }
            return next;
        } else {
            reporter.report(GeneratorMessage.STRATEGY_ASSIGNER_IMPLEMENT_ME, new Object[]{previous, next});
            return null;
        }
    }

    
    /** Returns true if a dependent of the variable leads to a block, a reference or a valid assignment. */
    private boolean isPathValid(Variable variable) {
        // For each dependent, the parent chain is climbed past all expression nodes to the first
        // enclosing non-expression node, and that node decides; a variable with no dependents
        // gives false.
        Iterator<Variable> it = variable.dependentIterator();
        while(it.hasNext()) {
            Variable candidate = it.next();
            TreeNode node = candidate.getParent();
            while(node instanceof Expressible) {
                node = node.getParent();
                assert node != null : "Node without parent!";
            }
            if (node instanceof Block2) {
                return true;
            } else if (node instanceof Reference){
                return true;
            } else if (node instanceof TermWrapper && node.getParent() instanceof Assignment) {
                if(isAssignedElsewhere(candidate, (Assignment)node.getParent())) {
                    return true;    
                }
            } else if (node instanceof Assignment){
                if (isAssignedElsewhere(candidate, (Assignment)node)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAssignedElsewhere(Variable variable, Assignment assignment) {
        // An assignment already being followed, as in a swap a = b, b = a, ends the chain.
        Variable target = assignment.getVariable();
        // A self-assignment also ends the chain, so recursion stops on cycles instead of looping.
        if (target == variable || assignmentsInCheck.containsKey(target)) {
            return false;
        }
        assignmentsInCheck.put(target, Boolean.TRUE);
        try {
            return isPathValid(target);
        } finally {
            assignmentsInCheck.remove(target);
        }
    }


    /**
     * Returns true only when a different object, by reference, is passed; the old applier's
     * resolver is cleared before this object registers itself on the new one, and passing null
     * simply detaches.
     */
    public boolean setContext(ConventionApplier context) {
        boolean changed = false;
        if (this.context != context) {
            ConventionApplier old = this.context;
            if (this.context != null) {
                this.context = null;
                old.setResolver(null);
            }
            this.context = context;
            if (context != null) {
                context.setResolver(this);
            }
            changed = true;
        }
        return changed;
    }

    public ConventionApplier getContext() {
        return context;
    }

    public void reset() {
    }

    public void setListener(ConventionAnalyzer listener) {
        this.listener = listener;
    }
}
