package com.velmetia.obf.inlining;

import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Block2;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Variable;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Expressible;
import com.velmetia.messages.OptimizerMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.optimizer.AssignmentRemover;
import com.velmetia.obf.optimizer.BasicOptimizer;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.ast.Template;

import java.util.Iterator;

/**
 * Merges a variable into the conditional assignment that produces it. This only happens when every
 * reader of the variable takes its value from one IfStatement, and only while the
 * RemoveAssignments setting is true.
 */
public class AssignmentInliner extends InlinerBase<BaseSetContainer>
{

  /**
   * Holds the result of findSingleSource. source is the single IfStatement that all readers
   * lead to, or null when no reader gave one. trailing is set when some reader sits directly under
   * a LoopNode.
   */
  class InlineCandidate
  {
    IfStatement source;
    boolean        trailing;
  }

  private final AssignmentRemover rewriter;
  private final BasicOptimizer  outputSink;

  /**
   * rewriterLocal must not be null, or a NullPointerException is thrown. outputSink is stored
   * without a check.
   */
  public AssignmentInliner(AssignmentRemover rewriterLocal, BasicOptimizer outputSinkLocal)
  {
    this.outputSink = outputSinkLocal;
    if( rewriterLocal == null )
    {
      throw new NullPointerException();
    }

    this.rewriter = rewriterLocal;
  }

  public BaseSetContainer createContainer(ErrorReporter reporter)
  {
    return new BaseSetContainer(reporter);
  }

  @Override
  public void assign(Template callSite, BaseSetContainer context)
  {
    // This setting defaults to off. While it is unset, nothing under the call site is visited.
    if( !ReversePlugin.getInstance().getPreferences().getBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments", false) )
    {
      return;
    }
    super.assign(callSite, context);
  }

  @Override
  public void visit(Variable expression, BaseSetContainer context)
  {
    // A variable that nobody reads has nothing to inline.
    if( expression.dependentCount() == 0 )
    {
      return;
    }

    TreeNode parent = expression.getParent();
    // The new node is put in the expression's place through this parent, so only variables held by
    // a LoopNode are rewritten.
    if( !(parent instanceof LoopNode) )
    {
      return;
    }

    final InlineCandidate candidate = this.findSingleSource(expression);
    if( candidate == null || candidate.source == null )
    {
      // not all readers read from the same source, bail out
      return;
    }

    ErrorReporter reporter = context.getContext();
    reporter.report(OptimizerMessage.ASSIGNMENTS_OPTIMIZER_INLINING_VARIABLE, new Object[]
    {
      expression });

    IfStatement newAssignment = new IfStatement();
    // The new node takes the expression's slot before the structure is copied into it (the
    // engine's nodes carry no source range).
    parent.insertBefore(expression, newAssignment);

    this.copyAssignmentStructure(newAssignment, expression, candidate.source, reporter);

    // and remove the assignments
    TreeUtils.removeSubtree(expression);
    // A trailing reader reads the variable outside the source assignment, so the source is kept.
    // Otherwise both nodes are removed.
    if( !candidate.trailing )
    {
      TreeUtils.removeSubtree(candidate.source);
    }

    // The merged node goes to outputSink with a fresh context built on the same reporter.
    outputSink.visit(newAssignment, outputSink.createContainer(reporter));
  }

  // returns null if the readers of the variable do not all come from one assignment
  private InlineCandidate findSingleSource(Variable expression)
  {
    // Each reader is classified by its parent. It is accepted if it is an Assignment in a block
    // owned by an IfStatement, by one of its paths or by its else branch, or if it is a
    // LoopNode. Any other shape returns null. With no readers at all, the candidate has a
    // null source, which callers treat as failure.
    InlineCandidate candidate = new InlineCandidate();

    Iterator<Variable> readers = expression.dependentIterator();
    while( readers.hasNext() )
    {
      Variable reader = readers.next();

      TreeNode grandParent = reader.getParent();
      if( grandParent instanceof Assignment )
      {
        Assignment assignExpr = (Assignment) grandParent;
        Expressible value = assignExpr.getValue().getOperand();
        // Only a list or another variable can be inlined further by inlineOperand.
        if( !(value instanceof StringValueNode) && !(value instanceof Variable) )
        {
          return null;
        }

        if( assignExpr.getParent() instanceof Block2 )
        {
          // The block's owner determines how the IfStatement is reached. A main body belongs to
          // it directly, while a path (PairNode) or a LinkedPair has it as parent.
          TreeNode argument = assignExpr.getParent().getParent();
          IfStatement arrowAssignment;
          if( argument instanceof IfStatement )
          {
            arrowAssignment = (IfStatement) argument;

            if( candidate.source == null )
            {
              candidate.source = arrowAssignment;
            }
            else if( candidate.source != arrowAssignment )
            { // different source, bail out
              return null;
            }

            // Every branch of the source must end by assigning this reader, so that the merged
            // copy has a value on each branch.
            if( !isInlinable(reader, arrowAssignment) )
            {
              return null;
            }
          }
          else if( argument instanceof PairNode )
          {
            arrowAssignment = (IfStatement) ((PairNode) argument).getParent();

            if( candidate.source == null )
            {
              candidate.source = arrowAssignment;
            }
            else if( candidate.source != arrowAssignment )
            { // different source, bail out
              return null;
            }

            if( !isInlinable(reader, arrowAssignment) )
            {
              return null;
            }
          }
          else if( argument instanceof LinkedPair )
          {
            arrowAssignment = (IfStatement) ((LinkedPair) argument).getParent();

            if( candidate.source == null )
            {
              candidate.source = arrowAssignment;
            }
            else if( candidate.source != arrowAssignment )
            { // different source, bail out
              return null;
            }

            if( !isInlinable(reader, arrowAssignment) )
            {
              return null;
            }
          }
          else
          {
            return null;
          }
        }
        else
        {
          return null;
        }
      }
      else if( reader.getParent() instanceof LoopNode )
      {
        // A reader outside any branch does not stop inlining, but it keeps the source assignment
        // alive (see visit).
        candidate.trailing = true;
      }
      else
      {
        return null;
      }
    }

    return candidate;
  }

  /**
   * Rebuilds the shape of source under newAssignment. Label and mode are copied, conditions are
   * duplicated, and each body (main, each path, optional else) is filled by inlineOperand.
   * Duplicating the conditions lets the source tree be removed afterwards.
   */
  private void copyAssignmentStructure(IfStatement newAssignment, final Variable expression,
      IfStatement source, ErrorReporter reporter)
  {

    newAssignment.setNegated(source.isNegated());
    newAssignment.setElseIfAllowed(source.isElseIfAllowed());

    TermWrapper inlinedIncoming = new TermWrapper();
    newAssignment.addChild(inlinedIncoming);
    newAssignment.setTerm(inlinedIncoming);
    Expressible out = source.getTerm().getOperand().duplicateAsExpressible();
    inlinedIncoming.addChild((TreeNode) out);
    inlinedIncoming.setOperand(out);

    Block2 initialer = new Block2();
    newAssignment.addChild(initialer);
    newAssignment.setCondition(initialer);
    this.inlineOperand(expression, source.getCondition(), initialer, reporter);

    Iterator<PairNode> paths = source.elseIfStatementIterator();
    while( paths.hasNext() )
    {
      PairNode path = paths.next();

      PairNode newPath = new PairNode();
      newAssignment.addChild(newPath);
      newAssignment.addElseIfStatement(newPath);

      TermWrapper innerPathIncoming = new TermWrapper();
      newPath.addChild(innerPathIncoming);
      newPath.setSecond(innerPathIncoming);
      Expressible outInner = path.getSecond().getOperand().duplicateAsExpressible();
      innerPathIncoming.addChild((TreeNode) outInner);
      innerPathIncoming.setOperand(outInner);

      Block2 pathPath = new Block2();
      newPath.addChild(pathPath);
      newPath.setFirst(pathPath);
      this.inlineOperand(expression, path.getFirst(), pathPath, reporter);
    }
    
    LinkedPair elsePath = source.getElseStatement();
    if( elsePath != null )
    {
      LinkedPair newElsePath = new LinkedPair();
      newAssignment.addChild(newElsePath);
      newAssignment.setElseStatement(newElsePath);

      Block2 pathPath = new Block2();
      newElsePath.addChild(pathPath);
      newElsePath.setFirst(pathPath);
      this.inlineOperand(expression, elsePath.getFirst(), pathPath, reporter);
    }
  }

  // copies the assignment to the variable into the new block and inlines
  // variables used in its value that have a single source as well
  private void inlineOperand(final Variable expression, Block2 oldInitialer, Block2 newInitialer,
      ErrorReporter reporter)
  {
    // A branch body holds one or two statements, and the Assignment is the only one or the last
    // one. Any other size throws IllegalStateException, and so does an Assignment whose target key
    // is not the same instance as the variable's key.
    Assignment ax = null;
    if( oldInitialer.getChildCount() == 1 )
    {
      if( oldInitialer.getFirstChild() instanceof Assignment )
      {
        ax = (Assignment) oldInitialer.getFirstChild();
      }
    }
    else if( oldInitialer.getChildCount() == 2 )
    {
      if( oldInitialer.getLastChild() instanceof Assignment )
      {
        ax = (Assignment) oldInitialer.getLastChild();
      }
    }
    else
    {
      throw new IllegalStateException();
    }

    if( ax != null && ax.getVariable().getCache() == expression.getCache() )
    {
      // A copy of the variable is placed in the new block so the rewriter can rewrite the
      // assignment against it. The copy is then removed.
      Variable newExpression = (Variable) expression.copy();
      newInitialer.addChild(newExpression);
      this.rewriter.rewriteAssignment(ax, newExpression);
      TreeUtils.removeSubtree(newExpression);

      // With a single statement there is no preceding assignment to merge.
      if( oldInitialer.getChildCount() == 1 )
      {
        return;
      }

      Expressible value = ax.getValue().getOperand();

      // In a two-statement body, a value variable that has a single source is merged recursively
      // into the new block. Leftover nodes in the block with that variable's key are then removed.
      if( value instanceof Variable )
      {
        Variable variable = (Variable) value;
        InlineCandidate candidate = this.findSingleSource(variable);
        if( candidate != null && candidate.source != null )
        {
          IfStatement newEAssignment = candidate.source;
          reporter.report(OptimizerMessage.ASSIGNMENTS_OPTIMIZER_INLINING_VARIABLE, new Object[]
          {
            variable });

          IfStatement variableAssignment = new IfStatement();
          newInitialer.addChild(variableAssignment);
          this.copyAssignmentStructure(variableAssignment, variable, newEAssignment, reporter);

          Iterator<TreeNode> cleanup = newInitialer.childIterator();
          while( cleanup.hasNext() )
          {
            TreeNode arg = cleanup.next();
            if( arg instanceof Variable )
            {
              Variable expr = (Variable) arg;
              if( expr.getCache() == variable.getCache() )
              {
                TreeUtils.removeSubtree(expr);
              }
            }
          }
        }
      }

      // Each variable element of a list value is handled the same way as a single variable.
      if( value instanceof StringValueNode )
      {
        Iterator<TreeNode> es = ((StringValueNode) value).childIterator();
        while( es.hasNext() )
        {
          TreeNode eArg = es.next();
          if( eArg instanceof Variable )
          {
            Variable variable = (Variable) eArg;
            InlineCandidate candidate = this.findSingleSource(variable);
            if( candidate != null && candidate.source != null )
            {
              IfStatement newEAssignment = candidate.source;
              reporter.report(OptimizerMessage.ASSIGNMENTS_OPTIMIZER_INLINING_VARIABLE, new Object[]
              {
                variable });

              IfStatement variableAssignment = new IfStatement();
              newInitialer.addChild(variableAssignment);
              this.copyAssignmentStructure(variableAssignment, variable, newEAssignment, reporter);

              Iterator<TreeNode> cleanup = newInitialer.childIterator();
              while( cleanup.hasNext() )
              {
                TreeNode arg = cleanup.next();
                if( arg instanceof Variable )
                {
                  Variable expr = (Variable) arg;
                  if( expr.getCache() == variable.getCache() )
                  {
                    TreeUtils.removeSubtree(expr);
                  }
                }
              }
            }
          }
        }
      }
      return;
    }
    else
    {
      throw new IllegalStateException();
    }
  }

  /**
   * This holds only when the main body, every path and the else branch (if present) each end by
   * assigning expression. One failing branch rejects the whole assignment.
   */
  private boolean isInlinable(Variable expression, IfStatement assignment)
  {
    if( !referencesVariable(expression, assignment.getCondition()) )
    {
      return false;
    }

    Iterator<PairNode> paths = assignment.elseIfStatementIterator();
    while( paths.hasNext() )
    {
      PairNode path = paths.next();
      if( !referencesVariable(expression, path.getFirst()) )
      {
        return false;
      }
    }

    LinkedPair path = assignment.getElseStatement();
    if( path != null && !referencesVariable(expression, path.getFirst()) )
    {
      return false;
    }
    return true;
  }

  /**
   * A one-statement block must be the assignment to expression. In a two-statement block, the
   * first statement must also be an IfStatement that is the single source of the assigned
   * value. Empty blocks and blocks with more statements are rejected.
   */
  private boolean referencesVariable(Variable expression, Block2 initialer)
  {
    if( initialer.getChildCount() == 0 || initialer.getChildCount() > 2 )
    {
      return false;
    }

    if( initialer.getLastChild() instanceof Assignment )
    {
      Assignment candidateAssignment = (Assignment) initialer.getLastChild();
      if( candidateAssignment.getVariable().getCache() == expression.getCache() )
      {
        if( initialer.getChildCount() == 1 )
        {
          return true;
        }
        else
        {
          if( initialer.getFirstChild() instanceof IfStatement )
          {
            IfStatement assignment = (IfStatement) initialer.getFirstChild();
            return isSourceOf(assignment, (TreeNode) candidateAssignment.getValue().getOperand());
          }
          else
          {
            return false;
          }
        }
      }
    }
    return false;
  }

  /**
   * For a list, this is true if any element qualifies. For a variable, it is true when
   * findSingleSource yields exactly this assignment. Any other operand gives false.
   */
  private boolean isSourceOf(IfStatement assignment, TreeNode operand)
  {
    if( operand instanceof StringValueNode )
    {
      Iterator<TreeNode> arguments = ((StringValueNode) operand).childIterator();
      while( arguments.hasNext() )
      {
        TreeNode argument = arguments.next();
        if( isSourceOf(assignment, argument) )
        {
          return true;
        }
      }
      return false;
    }

    if( operand instanceof Variable )
    {
      Variable expr = (Variable) operand;
      InlineCandidate candidate = this.findSingleSource(expr);
      if( candidate != null && candidate.source == assignment )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    return false;
  }

}
