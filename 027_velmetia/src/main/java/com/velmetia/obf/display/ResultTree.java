/*
 * Renders the nodes of a result tree as readable labels and adds keyboard-driven full expansion.
 * The constructor registers a key listener that passes the current selection to a recursive
 * expansion helper, which walks the tree model rather than the visible rows. Label text comes from
 * one override that tests the node against a fixed chain of types, from project items and element
 * sources through parser results, compartments, constraints and assignment rules. For the first
 * type that matches, it builds a summary with counts, flags and identifiers, and any other value
 * gets the default label.
 */
package com.velmetia.obf.display;

import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.presenter.FilterMode;
import com.velmetia.presenter.ListElementSource;
import com.velmetia.presenter.NodeElementSource;
import com.velmetia.presenter.TreeElementSource;
import com.velmetia.presenter.RuleTreeModel.ConstraintEntry;
import com.velmetia.presenter.RuleTreeModel.ConstraintGroup;
import com.velmetia.presenter.FilteredTreeModel.RootNode;
import com.velmetia.obf.constraint.ConstraintChain;
import com.velmetia.obf.constraint.ConstraintLeaf;
import com.velmetia.obf.constraint.ConstraintList;
import com.velmetia.obf.constraint.ConstraintSet;
import com.velmetia.obf.generic.NodeInfo;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.obf.matching.ArgumentInfo;
import com.velmetia.obf.matching.TemplateInfo;
import com.velmetia.obf.matching.TextInfo;
import com.velmetia.obf.matching.TextSpanInfo;
import com.velmetia.obf.nodes.ArgumentNode;
import com.velmetia.obf.nodes.ReferenceNode;
import com.velmetia.obf.nodes.SetDirective;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.queue.ParserQueueElement;
import com.velmetia.obf.resolve.ConventionResolver;
import com.velmetia.obf.rules.AssignmentRule;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.rules.ConditionTerm;
import com.velmetia.obf.choice.ChoiceSet;
import com.velmetia.obf.util.StringUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.TreePath;


public class ResultTree extends JTree {



    private static final long serialVersionUID = 1L;


    public ResultTree() {
        addKeyListener(new KeyAdapter() {
            // the numpad '*' key expands the whole subtree below each selected node
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_MULTIPLY) {
                    TreePath[] selection = getSelectionPaths();
                    // getSelectionPaths returns null, not an empty array, when nothing is
                    // selected, so this guard is needed before the varargs call.
                    if (selection != null) {
                        expandAllPaths(selection);
                    }
                }
            }
        });
    }


    /**
     * Expands each given path and then every descendant path depth-first, reading children from
     * the tree model so nodes not yet shown are reached too; recursion goes as deep as the
     * subtree.
     */
    private void expandAllPaths(TreePath... paths) {
        for (TreePath p : paths) {
            expandPath(p);
            Object end = p.getLastPathComponent();
            int count = getModel().getChildCount(end);
            // One list holds the current path; each child is appended, expanded recursively and
            // removed again, so after the loop the list is back to the parent's path. For [root,
            // A] with children B and C it becomes [root, A, B], then [root, A], then [root, A, C].
            ArrayList<Object> newPathComp = new ArrayList<Object>(
                    Arrays.asList(p.getPath()));
            for (int i = 0; i < count; i++) {
                Object child = getModel().getChild(end, i);
                // Null children from the model are skipped rather than put into a path.
                if (child != null) {
                    newPathComp.add(child);
                    // toArray takes a snapshot, so removing the child afterwards does not change
                    // the TreePath handed to the recursive call.
                    expandAllPaths(new TreePath(newPathComp.toArray()));
                    newPathComp.remove(newPathComp.size() - 1);
                }
            }
        }
    }

    /**
     * Picks the label for each tree cell; the branches are tested in order, so a value matching
     * several of these types gets the label of the first one.
     */
    public String convertValueToText(Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {

        if (value instanceof ProjectItem) return "Context";


        // Counts from two filter modes are appended only when non-zero, so a source with 3 valids
        // and 2 completes reads "Alternatives: 3 valids: 2 completes" and one with neither reads
        // just "Alternatives".
        if (value instanceof ListElementSource) {
            String tempStr = "Alternatives";
            ListElementSource root = (ListElementSource) value;
            int valids = root.getElements(FilterMode.VALIDS).size();
            if (valids > 0) {
                tempStr += ": " + valids + " valids";
            }
            int completes = root.getElements(FilterMode.COMPLETES).size();
            if (completes > 0) {
                tempStr += ": " + completes + " completes";
            }

            return tempStr;
        } else if (value instanceof TreeElementSource) {
            // Element sources keyed by a filter show only that key's text.
            TreeElementSource val = (TreeElementSource) value;
            return val.getFilterKey().toString();
        } else if (value instanceof NodeElementSource) {
            // Same counting scheme as the alternatives branch, under a different prefix.
            String tempStr = "ResultGroup";
            NodeElementSource root = (NodeElementSource) value;
            int valids = root.getElements(FilterMode.VALIDS).size();
            if (valids > 0) {
                tempStr += ": " + valids + " valids";
            }
            int completes = root.getElements(FilterMode.COMPLETES).size();
            if (completes > 0) {
                tempStr += ": " + completes + " completes";
            }

            return tempStr;

        } else if (value instanceof ResultNode) {
            // Builds one line from the queue element and the result state, for example "12. (depth
            // 3)(complete)(valid) 'Expr' starts 4, ends 9, terminals 2" when no template node is
            // attached; the complete and valid flags appear only when true.
            ResultNode node = (ResultNode) value;
            StringBuilder sb = new StringBuilder();
            ParserQueueElement elem = node.getQueueElement();
            sb.append(elem.getIndex());
            sb.append(". ");
            sb.append("(depth ");
            sb.append(elem.getNestingDepth());
            sb.append(")");
            if (node.isComplete()) {
                sb.append("(complete)");
            }
            if (node.getState().isValid()) {
                sb.append("(valid)");
            }
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("'");
            sb.append(elem.getTemplate().getName());
            sb.append("'");
            
            // When a template node is attached, its class name and hash code are shown so results
            // from the same template can be told apart by node instance.
            TreeNode templ = elem.getTemplateNode();
            if (templ != null) {
                sb.append("'");
                sb.append(templ.getClass().getSimpleName()+"#"+templ.hashCode());
                sb.append("'");
            }
            
            sb.append(" starts ");
            sb.append(elem.getPosition());
            sb.append(", ends ");
            sb.append(node.getState().getEndPosition());
            sb.append(", terminals ");
            sb.append(node.getTerminalCount());
            return sb.toString();

        } else if (value instanceof Compartment) {
            // A fresh index is built from the compartment every time the label is drawn; its
            // element count prefixes both the success and the failure text.
            NodeIndex idx = new NodeIndex((Compartment) value);
            String tempStr = idx.getElementCount() + " elements";
            if (idx.isValid()) {
                return "Result: " + tempStr;
            } else {
                // For an invalid compartment the failing template info chooses the suffix: the
                // literal of a text node, the identifier of an argument, or for generic node info
                // a description of the node it wraps; with no failing info the label ends in
                // "failed.".
                TemplateInfo t = idx.getFailedInfo();
                if (t != null) {
                    String tt = "";
                    if (t instanceof TextInfo) {
                        // Literals are escaped before display; the cast requires the info's node
                        // to be a text node.
                        String text = StringUtil.escape(((TextNode) ((TextInfo) t)
                                .getNode()).getLiteral());
                        tt = " '" + text + "'";
                    } else if (t instanceof TextSpanInfo) {
                        String text = StringUtil.escape(((TextNode) ((TextSpanInfo) t)
                                .getNode()).getLiteral());
                        tt = " '" + text + "'";
                    } else if (t instanceof ArgumentInfo) {
                        ArgumentInfo td = (ArgumentInfo) t;
                        String name = ((ArgumentNode) td
                                .getNode()).getIdentifier().getLiteral();
                        tt = " '" + name + "'";
                    } else if (t instanceof NodeInfo) {

                        NodeInfo tc = (NodeInfo) t;
                        TreeNode tcNode = tc.getNode();
                        if (tcNode instanceof ArgumentNode) {
                            ArgumentNode atcNode = (ArgumentNode) tcNode;
                            tt = ": '" + atcNode.getIdentifier().getLiteral() + "'";
                            // The argument's convention is looked up against this compartment's
                            // template and index, and appended only when the resolver returns one.
                            Convention val = ConventionResolver.resolveConvention(null,
                                    idx.getTemplate(), idx, atcNode.getIdentifier(), true, null);
                            if (val!=null) {
                                tt +=": "+val.toString();
                            }
                        } else if (tcNode instanceof TextNode) {
                            String text = StringUtil.escape(((TextNode) tcNode)
                                    .getLiteral());
                            tt = ": TextNode '" + text + "'";
                        } else {
                            ReferenceNode xtcNode = (ReferenceNode)tc
                            .getNode();
                            String name = xtcNode
                                    .getIdentifier().toString();
                            tt = ": *TODO* '" + name+" "+
                            tcNode.toString() + "'";
                       
                        }
                    }
                    // The suffix follows the info's simple class name, giving for example "5
                    // elements: TextInfo 'abc'".
                    return tempStr + ": " + t.getClass().getSimpleName()
                            + tt;
                }
                return tempStr + ": failed.";
            }
        } else if (value instanceof ConstraintSet) {
            ConstraintSet chain = (ConstraintSet) value;
            // Shows the assignments and, for a chain, its content flag, which has three states:
            // true, false, or null for not yet known.
            StringBuilder sb = new StringBuilder();
            sb.append("Assignments: ");
            sb.append(chain.getAssignments());
            if (chain instanceof ConstraintChain) {
                Boolean hasContent = ((ConstraintChain)chain).hasContent();
                if (hasContent==null) {
                    sb.append(" (UNKNOWN content)");
                } else {
                    sb.append(hasContent?" (has content)":" (no content)");
                }
            }
            
            return sb.toString();
        } else if (value instanceof ConstraintList) {
            ConstraintList clist = (ConstraintList)value;
            // Either side falls back to this marker text when its node is missing, so a label is
            // produced even for an incomplete constraint list; otherwise it reads like "x in
            // items".
            String left = "${!ERROR!->NULL}";
            String right = "${!ERROR!->NULL}";
            
            ReferenceNode xleft = clist.getConstraint().getReference();
            if (xleft != null) {
                left = xleft.getIdentifier().getLiteral();
            }
            ArgumentNode xright = clist.getArgument();
            if (xright != null) {
                right = xright.getIdentifier().getLiteral();
            }
            return left+" in "+right;
        } else if (value instanceof ConstraintLeaf) {
            return value.toString();
        } else if (value instanceof ConditionExpression) {
            return "ConditionExpression: "+value.toString();
        } else if (value instanceof ConditionTerm) {
            return value.toString();
        } else if (value instanceof AssignmentRule) {
            AssignmentRule rule = (AssignmentRule)value;
            // Conditions are joined with " && " inside "(IF: ...)", so a rule with two conditions
            // renders as "Assignment: x := y (IF: a && b)"; with none the suffix is empty.
            String conditionStr="";
            if (rule.getConditionCount()>0) {
                conditionStr = " (IF: ";
                Iterator<?> itr = rule.getConditions();
                while (itr.hasNext()) {
                    conditionStr += itr.next();
                    if (itr.hasNext()) {
                        conditionStr += " && ";
                    }
                }
                conditionStr+=")";
            }
            SetDirective dir=rule.getDirective();
            return "Assignment: "+
                dir.getTarget().getIdentifier().getLiteral()+
                " := "+dir.getValue().getArgument().getIdentifier().getLiteral()
                +conditionStr;
        } else if (value instanceof ConstraintGroup) {
            // Shows only the number of inferred constraints in the group.
            return "Infered Constraints: "+
                ((ConstraintGroup)value).getConstraints().size();
        
        } else if (value instanceof ChoiceSet || 
                value instanceof RootNode) {
            
            // Both types share the "Template: " prefix; a root node takes the name from its filter
            // key, a choice set uses its own name.
            return "Template: " + (value instanceof RootNode?
               ((RootNode)value).getFilterKey().getName():
                ((ChoiceSet)value).getName());
        } else if (value instanceof ConstraintEntry) {
            // Entries show their expression text followed by their value.
            ConstraintEntry ce = (ConstraintEntry)value;
            String str = ce.getValue().toString();
            return ce.getExpressionString()+" - "+str;
        }
        
        // Unmatched values get JTree's default label, which is the value's toString, or empty text
        // for null.
        return super.convertValueToText(value, selected, expanded, leaf, row,
                hasFocus);
    }

}
