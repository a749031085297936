/*
 * Collects what is known about variable assignments from the binding lists of a main result node
 * and its function nodes, then rewrites and prunes the main node's source map. propagate fills one
 * shared AssignmentMap by walking each processor tree node and its parent chain.
 * propagateInstructions places values, branches and choices in that map through findBranch and
 * getOrCreateChoice. Next, propagateOnce runs until no target changes, substituting statement
 * right-hand sides into the source map's targets. Last, entries are removed if a mutable
 * assignment kills them, if their value belongs to a declared tag, or if their target is
 * constant-like; ProcessingStage.isReverseOrder flips the order in which trees are walked.
 */
package com.velmetia.obf.assignment;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.MutableAssignment;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.config.ProcessingStage;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Composite;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.AbstractNode;
import com.velmetia.ast.Not;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds no fields, so each propagate call works only on the nodes and maps it is given.
 */
public class Propagator {
    /**
     * Order matters: every binding list is read before the substitution passes, and the three
     * removal steps run only after substitution has settled. In reverse order the function trees
     * are read last to first and the main tree comes last; otherwise main comes first and the
     * functions follow in list order. So with functions F1 and F2 the reads go F2, F1, main, or
     * else main, F1, F2, all into the same assignmentMap.
     */
    public void propagate(ResultNode beanMain, List<ResultNode> beanAsFuncs) {
        TreeNode irTreeNode;
        AssignmentMap assignmentMap = new AssignmentMap();
        assignmentMap.setOwner(beanMain);
        if (ProcessingStage.isReverseOrder()) {
            int i2 = beanAsFuncs.size() - 1;
            while (i2 >= 0) {
                irTreeNode = beanAsFuncs.get(i2).getProcessor();
                this.propagateStatements(irTreeNode, assignmentMap);
                --i2;
            }
            this.propagateStatements(beanMain.getProcessor(), assignmentMap);
        } else {
            irTreeNode = beanMain.getProcessor();
            this.propagateStatements(irTreeNode, assignmentMap);
            Iterator<ResultNode> funcIterator = beanAsFuncs.iterator();
            while (funcIterator.hasNext()) {
                irTreeNode = funcIterator.next().getProcessor();
                this.propagateStatements(irTreeNode, assignmentMap);
            }
        }
        // repeat until no assignment target is rewritten any more
        while (this.propagateOnce(beanMain, beanAsFuncs)) {
        }
        // All three removal steps prune beanMain's source map; removeKilled also looks through
        // every function tree for mutable assignments.
        this.removeKilled(beanMain, beanAsFuncs);
        this.removeDeclared(beanMain);
        this.removeDefinitions(beanMain);
    }

    /**
     * Does nothing, since the class keeps no state between calls.
     */
    public void reset() {
    }

    /**
     * Feeds one tree node and every ancestor reached through getParent into the shared map. For a
     * chain N, P, R with R the root, reverse order processes R, P, N; otherwise it processes N, P,
     * R. Later bindings see what earlier ones recorded, so the order can change the result.
     */
    private void propagateStatements(TreeNode irTreeNode, AssignmentMap beanMapLocal2) {
        TreeNode treeRoot;
        if (ProcessingStage.isReverseOrder()) {
            ArrayList<TreeNode> treeList = new ArrayList<TreeNode>();
            TreeNode treeNode = irTreeNode;
            while ( treeNode != null ) {
                treeList.add(treeNode);
                treeNode = treeNode.getParent();
            }
            for (int j= treeList.size()-1; j>=0; j--) {
               treeRoot = treeList.get(j);
               this.propagateInstructions(treeRoot, beanMapLocal2);
            }
        } else {
            treeRoot = irTreeNode;
            while ( treeRoot != null ) {
              this.propagateInstructions(treeRoot, beanMapLocal2);
              treeRoot = treeRoot.getParent();
            }
        }
    }

    /**
     * Sorts each binding by kind; the instanceof tests run in this order and the first match wins,
     * so a binding matching two kinds is handled only by the earlier branch.
     */
    private void propagateInstructions(TreeNode node, AssignmentMap beanMapLocal2) {
        TreeNode treeNode = node ;
        Iterator iterator = treeNode.bindingIterator();
        while ( iterator.hasNext()) {
           Expression expression = (Expression)iterator.next();
             
           if ((expression instanceof InitialAssignment) &&
                ((InitialAssignment)expression).getAssignment().getExpansion().isInline() ) {
                   continue;
           } else if (expression instanceof ConditionExpression) {
                    AssignmentHelper.putAssignment(beanMapLocal2,(ConditionExpression)expression,this);
           } else if (expression instanceof ValueAccess) {
               // A value access nested in a local variable is stored inside that variable's branch
               // rather than in the top-level map.
               LocalVariableAccess exprLvBean = expression.getLocalVariable();
               AssignmentMap innerMap;
               if (exprLvBean != null) {
                   innerMap = this.findBranch(beanMapLocal2, exprLvBean);
               } else {
                   innerMap = beanMapLocal2;
               }
               // A name is recorded only when it has no entry yet or its first value is a null or
               // boolean constant; an existing non-constant value is kept. The value must be
               // present, otherwise a NullPointerException stops the walk.
               if ( ! this.isSingleAssigned(innerMap,expression.getName()) ) {
                   Value value =((ValueAccess)expression).getValue();
                   if (value == null) {
                       throw new NullPointerException();
                   }   
                   SingleAssignment assignment = new SingleAssignment();
                   assignment.setTarget(expression.getVariable());
                   assignment.addAssignment(value);
                   innerMap.add(assignment);
               }
           } else if (expression instanceof LocalVariableAccess) {
                      LocalVariableAccess ctx2bean = (LocalVariableAccess)expression;
                      // A non-empty access only needs its branch to exist; an empty one gets a
                      // list choice keyed by its declaration.
                      if ( ! ctx2bean.isEmpty() ) {
                              this.findBranch(beanMapLocal2, ctx2bean);
                      } else {
                              this.getOrCreateChoice(beanMapLocal2, ctx2bean);
                      }
           } else if (expression instanceof MutableAssignment) {
             // Removal is asked of the top-level map, not of any branch found through findBranch.
             beanMapLocal2.removeKey(expression.getName());
           }   
        }
    }

    /**
     * A missing entry, or one whose first value is a NullValue or BooleanValue, counts as not
     * assigned, so a later binding may record a value. Any entry that is not a SingleAssignment is
     * rejected with IllegalStateException.
     */
    private boolean isSingleAssigned(AssignmentMap assignmentMap, Literal name) {
        Assignment assignment = assignmentMap.getAssignment(name);
        if (assignment == null) {
            return false;
        } else if (assignment instanceof SingleAssignment) {
            // Only the first value decides, and the entry must hold at least one value.
            Value value = ((SingleAssignment)assignment).firstAssignment();
            if ((value instanceof NullValue) || 
                              (value instanceof BooleanValue) ) {
                    return false;
            } else {
                    return true;
            }
        } else {
            throw new IllegalStateException("Should be a SingleAssignment, but is a '" + assignment.getClass().getName() + "'");
        }
    }

    /**
     * One substitution pass. It visits the main processor and its ancestors, then each function's
     * processor and its ancestors in list order. For every enabled statement var := expr, it
     * rewrites the targets of the main node's source map by replacing var with expr. It returns
     * true when at least one target's cached literal changed, which makes propagate run another
     * pass.
     */
    private boolean propagateOnce(ResultNode beanAnalysis, List<ResultNode> beanAsFuncs) {
        AssignmentMap assignmentMap;
        ExpressionList expressionlist;
        boolean changed = false;
        TreeNode treeRoot = null;
        AssignmentMap beanAnalysisMap = null;
        Iterator iterator = null;
        Assignment assignment = null;
        Iterator iterator1 = null;
        Expressible expressible = null;
        ExpressionCache expressionCache = null;
        Variable var = null;
        TermWrapper termWrapper = null;
        int i = 0;
        // The source map is taken only when the main node has a processor; without one the
        // function trees are still walked, but every statement is skipped for lack of a map.
        if (beanAnalysis != null) {
            treeRoot = beanAnalysis.getProcessor();
            if (treeRoot != null) {
                beanAnalysisMap = beanAnalysis.getSource();
            }
        }
        while (true) {
            if (treeRoot != null) {
                iterator = treeRoot.groupIterator();
                while (iterator.hasNext()) {
                    expressionlist = (ExpressionList)iterator.next();
                    com.velmetia.ast.Assignment statement = expressionlist.getStatement();
                    if (statement == null) {
                        continue;
                    }
                    var = statement.getVariable();
                    if (var == null) {
                        continue;
                    }
                    termWrapper = statement.getValue();
                    if (termWrapper == null) {
                        continue;
                    }
                    expressible = termWrapper.getOperand();
                    if (expressible == null) {
                        continue;
                    }
                    // Statements that assign a variable to itself, are disabled, or whose right
                    // side contains the variable are skipped; substituting x by x + 1 would change
                    // the target on every pass and keep propagate looping.
                    boolean insertValue = (!expressible.equals(var) && expressionlist.isEnabled() && !TreeUtils.contains(expressible, var));
                    if (!insertValue) {
                        continue;
                    }
                    assignmentMap = beanAnalysisMap;
                    if (assignmentMap == null) {
                        continue;
                    }
                    iterator1 = assignmentMap.assignmentIterator();
                    while (iterator1.hasNext()) {
                        assignment = (Assignment)iterator1.next();
                        Expressible target = assignment.getTarget();
                        if (target == null) {
                            continue;
                        }
                        Literal name = target.getCache();
                        if (name == null) {
                            continue;
                        }
                        expressionCache = ExpressionCache.getInstance();
                        // The result is judged by its cached literal: a null literal, or one equal
                        // to the old name, means nothing changed. With x := y + 1, a target x * 2
                        // becomes (y + 1) * 2 and counts as a change, while a target z that yields
                        // the same literal is left alone.
                        Expressible tmpExpr = expressionCache.substitute(target, var, expressible );
                        boolean checkValue = tmpExpr != null && name != null;
                        if (checkValue) {
                            Literal tmpName = tmpExpr.getCache();
                            if (tmpName == null || tmpName.equals(name)) {
                                checkValue = false;
                            } else {
                                changed = true;
                            }
                        }
                        if (!checkValue) {
                            continue;
                        }
                        // The entry is taken out of the map before its target is replaced and put
                        // back afterwards.
                        if (assignment != null && assignmentMap != null && assignmentMap.contains(assignment)) {
                            assignmentMap.remove(assignment);
                        }
                        if (assignment != null && assignmentMap != null && tmpExpr != null) {
                            assignment.setTarget(tmpExpr);
                            assignmentMap.add(assignment);
                        }
                    }
                }
            }
            // Moves up to the parent. At the root of a chain, the next function's processor starts
            // a new chain, and the loop ends when the functions are used up. With main chain A to
            // B and functions F1, F2, the visits go A, B, then F1's chain, then F2's chain.
            treeRoot = treeRoot != null ? treeRoot.getParent() : null;
            if ( treeRoot != null ) 
                continue;
            if ( beanAsFuncs != null && beanAsFuncs.size() > i ) {
                 treeRoot = beanAsFuncs.get(i++).getProcessor();
                 continue;
            }
            break;
        }
        return changed;
    }

    /**
     * Returns the list choice stored under the access's declaration, creating one if needed.
     * Without an enclosing local variable the choice lives in the top-level map; otherwise it
     * lives in the enclosing variable's branch, found or created through findBranch. A non-list
     * entry under the same declaration does not stop a new ListAssignment from being added.
     */
    private ListAssignment getOrCreateChoice(AssignmentMap irAssignmentMap, LocalVariableAccess lookup) {
        Assignment assignment = irAssignmentMap.getAssignment(lookup.getDeclaration());
        if ( assignment instanceof ListAssignment ) {
            return (ListAssignment)assignment; 
        } else  {
            ListAssignment listAssignment;
            LocalVariableAccess exprLocal = lookup.getLocalVariable();
            if (exprLocal == null) {
                listAssignment = new ListAssignment();
                listAssignment.setFormula(lookup.getDeclaration());
                irAssignmentMap.add(listAssignment);
                return listAssignment;
            }
            CompositeAssignment compositeAssignment = this.findBranch(irAssignmentMap, exprLocal);
            assignment = compositeAssignment.getAssignment(lookup.getDeclaration());
            if (assignment instanceof ListAssignment) {
                return (ListAssignment)assignment;
            }
            listAssignment = new ListAssignment();
            listAssignment.setFormula(lookup.getDeclaration());
            compositeAssignment.add(listAssignment);
            return listAssignment;
        }
    }

    /**
     * Resolves the branch for a local variable access by recursing through enclosing accesses, so
     * the outermost branch is resolved first and each inner branch is placed inside its parent's.
     * For an access c inside b inside a, a's branch comes from the top map, b's from a's branch,
     * and c's from b's branch. A CompositeAssignment serves as the map for the next level down.
     */
    CompositeAssignment findBranch(AssignmentMap irAssignmentMap, LocalVariableAccess exprLocal) {
        CompositeAssignment branch = this.findExistingBranch(irAssignmentMap, exprLocal);
        if (branch != null) {
            return branch;
        }
        LocalVariableAccess exprLocal2 = exprLocal.getLocalVariable();
        if (exprLocal2 == null) {
             return this.createBranch(irAssignmentMap, exprLocal);
        }
        CompositeAssignment assignmentMap2 = this.findBranch(irAssignmentMap, exprLocal2);
        CompositeAssignment res = this.findExistingBranch(assignmentMap2, exprLocal);
        if (res != null) {
            return res;
        }
        res = this.createBranch(assignmentMap2, exprLocal);
        return res;
    }

    /**
     * Adds a new ListAssignment keyed by the access's declaration, holding a single
     * CompositeAssignment for that access, and returns that composite.
     */
    private CompositeAssignment createBranch(AssignmentMap assignmentMap, LocalVariableAccess exprLocal) {
        ListAssignment listAssignment = new ListAssignment();
        CompositeAssignment compositeAssignment = new CompositeAssignment();
        listAssignment.addItem(compositeAssignment);
        compositeAssignment.setExpression(exprLocal);
        listAssignment.setFormula(exprLocal.getDeclaration());
        assignmentMap.add(listAssignment);
        return compositeAssignment;
    }

    /**
     * Returns null only when the map has no ListAssignment under the declaration. Otherwise it
     * returns the item whose expression is this very access object, compared by reference, or adds
     * a new item for it. The new item is appended in reverse order and placed first otherwise, so
     * a found list always yields a branch.
     */
    private CompositeAssignment findExistingBranch(AssignmentMap assignmentMap, LocalVariableAccess exprLocal) {
        Assignment assignment = assignmentMap.getAssignment(exprLocal.getDeclaration());
        if (assignment instanceof ListAssignment) {
            ListAssignment listAssignment = (ListAssignment)assignment;
            ListIterator listItr = listAssignment.itemIterator();
            while (listItr.hasNext()) {
                // Every item is taken to be a CompositeAssignment; any other item type would throw
                // ClassCastException.
                CompositeAssignment assignmentMapTmp = (CompositeAssignment)listItr.next();
                if (exprLocal != assignmentMapTmp.getExpression()) continue;
                return assignmentMapTmp;
            }
            CompositeAssignment compositeAssignment = new CompositeAssignment();
            if (ProcessingStage.isReverseOrder()) {
              listAssignment.addItem(compositeAssignment);
            } else {
                listAssignment.insertItemAt(0, compositeAssignment);
            }
            compositeAssignment.setExpression(exprLocal);
            return compositeAssignment;
        }
        return null;
    }

    /**
     * Drops entries from the main source map whose target is a BooleanLiteral, a AbstractNode, or a Not
     * of a BooleanLiteral. Composite targets are tested first and are always kept.
     */
    private void removeDefinitions(ResultNode beanMain) {
        boolean remove;
        int x;
        Assignment varAssignment;
        AssignmentMap beanMap = null; 
        Iterator iterator = null;
        Expressible expressible = null;
        int i = 0;
        // The flag i is set only when the main node has a source map, so otherwise nothing is
        // examined.
        if (beanMain != null) {
           beanMap = beanMain.getSource();
           if (beanMap != null) {
               i = 1;
           }
        }
        if (i > 0) {
            iterator = beanMap.assignmentIterator();
            while ( iterator.hasNext() ) {
               varAssignment = (Assignment)iterator.next();
               expressible = varAssignment.getTarget();
               if (expressible == null) {
                 continue;
               }
               remove = false;
               // x holds each type test as 1 or 0, and each later test runs only when the earlier
               // ones failed.
               x = expressible instanceof Composite ? 1 : 0;
               if (x == 0) {
                   x = expressible instanceof BooleanLiteral ? 1 : 0;
                   if ( x != 0) {
                      remove = true;
                   } else {
                       x = expressible instanceof AbstractNode ? 1 : 0;
                       if (x != 0) {
                          remove = true;
                       } else {
                          x = expressible instanceof Not ? 1 : 0;
                          if  (x != 0) {
                              // The Not's operand is read through getOwner; a Not of anything
                              // other than a BooleanLiteral stays in the map.
                              Expressible operand = ((Not)expressible).getOwner();
                              x = operand instanceof BooleanLiteral ? 1 : 0; 
                              if (x != 0) {
                                remove = true;
                            }
                         }
                     }
                   }
            
               }     
               // A removed assignment is also cleared, emptying its own contents.
               if ( varAssignment != null && beanMap != null && beanMap.contains(varAssignment) && 
                    remove == true ) {
                   beanMap.remove(varAssignment);
                   varAssignment.clear();
                }
            }
        }   
} 

      
    /**
     * Walks the same tree order as propagateOnce: the main chain, then each function's chain. For
     * each mutable assignment to a variable, it drops every entry of the main source map whose
     * target mentions that variable. If y is mutable, entries targeting y or y + 1 go, while one
     * targeting z stays. Nothing is removed when the main node lacks a processor or a source map.
     */
    private void removeKilled(ResultNode   beanMainAnalysis,  
                              List<ResultNode> beanAsFuncs) {
        TreeNode tree = null;
        Iterator iterator = null;
        Iterator iterator1 = null;
        Assignment assignment = null;
        Expressible expressible = null;
        AssignmentMap beanMap = null;
        Expression expression = null;
        Variable var = null;
        int i = 0;
   
        if (beanMainAnalysis != null) {
            tree = beanMainAnalysis.getProcessor();
            if (tree != null) {
              beanMap = beanMainAnalysis.getSource();
             }
        }
   
        while (true) {
            if (tree != null) {
                iterator = tree.bindingIterator();
                while (iterator.hasNext()) {
                    expression = (Expression)iterator.next();
                    if (expression instanceof MutableAssignment) {
                        var = ((MutableAssignment)expression).getTarget();
                        if (var != null && beanMap != null) {
                            iterator1 = beanMap.assignmentIterator();
                            while (iterator1.hasNext()) {
                                assignment = (Assignment)iterator1.next();
                                expressible = assignment.getTarget();
                                if (expressible != null && TreeUtils.contains(expressible, var)) {
                                    beanMap.remove(assignment);
                                        assignment.clear();
                                }
                            }
                        }
                    }
                }
            }
            // At a root, the walk continues with the next function's processor; i counts the
            // functions already started.
            tree = tree != null ? tree.getParent() : null;
            if (tree == null) {
                if (beanAsFuncs != null && beanAsFuncs.size() > i) {
                   ResultNode beanAsFunc = beanAsFuncs.get(i++);
                   tree = beanAsFunc.getProcessor();
                   continue;
                }
                break;
            }
        }
    }
   
    /**
     * For each tag of the rule behind the main node's mapping, looks up the cached literal for the
     * tag's name. It then removes the first entry of the main source map whose value is that same
     * literal object, compared by reference. At most one entry goes per tag, and tags with no
     * cached literal are skipped.
     */
    private void removeDeclared(ResultNode beanMain) {
        AssignmentMap beanMap = null;
        Template dslSpec0 = null;
        Iterator iterator0 = null;
        Iterator iterator1 = null;
        NamedItemSet item0 = null;
        Literal literal0 = null;
        Assignment assignment = null;

        if (beanMain != null) {
            beanMap = beanMain.getSource();
            if (beanMap != null) {
                ParseNode treeNode = beanMain.getMapping();
                if (treeNode != null) {
                    dslSpec0 = treeNode.getRule();
                }
            }
        }

        if (dslSpec0 != null) {
            iterator0 = dslSpec0.tagIterator();
            while (iterator0.hasNext()) {
                // Reset for each tag so that an entry found for an earlier tag is not removed
                // again.
                assignment = null;
                item0 = (NamedItemSet)iterator0.next();
                literal0 = ExpressionCache.getInstance().getExpression(item0.getName());
                if (literal0 != null) {
                    if ((beanMap != null) && (literal0 != null)) {
                        iterator1 = beanMap.assignmentIterator();
                        while (iterator1.hasNext()) {
                            assignment = (Assignment)iterator1.next();
                            if (literal0 == assignment.getValue())
                               break;
                            // Cleared after each mismatch so that a loop which finds nothing
                            // leaves null and removes nothing.
                            assignment = null;
                        }
                        if ( assignment != null) {
                             beanMap.remove(assignment);
                             assignment.clear();
                        }
                    }
                }
            }
        }
    }
}
