package com.velmetia.obf.inlining;

import com.velmetia.codegen.util.CoreHandlers;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.expand.ExpansionState;
import com.velmetia.obf.expression.ApplyNode;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ArgumentList;
import com.velmetia.obf.expression.ArgumentNode;
import com.velmetia.obf.expression.AssignmentNode;
import com.velmetia.obf.expression.ChainedResult;
import com.velmetia.obf.expression.CommutativeBinaryNode;
import com.velmetia.obf.expression.DataType;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.IntLiteralNode;
import com.velmetia.obf.expression.NodeList;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.expression.ResultSink;
import com.velmetia.obf.expression.StringNode;
import com.velmetia.obf.handlers.HandlerRegistry;
import com.velmetia.template.util.TemplateUtil;
import com.velmetia.obf.services.ServiceLocator;
import com.velmetia.obf.sites.CallSite;
import com.velmetia.obf.templates.TemplateKey;
import com.velmetia.obf.templates.TreeRewriter;
import com.velmetia.obf.visitor.VisitContext;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Collects the call sites reached through ${this} calls from a simple AssignmentNode whose class
 * matches, and adds them to the site set held in the expansion state.
 */
public class ThisReferenceInliner extends LayoutVisitor<BaseSetContainer>
{
  private static final String templateKey = "${this}";

  private final CoreHandlers handlers = HandlerRegistry.getInstance().getCoreHandlers();
  private final TemplateKey                     templateKeyNode = TreeRewriter.getInstance().getKey(templateKey);
  /**
   * This is resolved lazily by getStyledElementHandler and cached afterwards.
   */
  private ClassHandler                          styledElementHandler;

  public boolean isApplicable()
  {
    return true;
  }

  public Class<ListAliasOptimizer> getNodeClass()
  {
    return ListAliasOptimizer.class;
  }

  @Override
  public void visit(AssignmentNode assignment, BaseSetContainer context)
  {
    // Children are visited first, so nested assignments are handled before this one.
    this.visit((Argument)assignment.getBody(), (VisitContext)context);

    Iterator<ArgumentNode> paths = assignment.paths();
    while( paths.hasNext() )
    {
      ArgumentNode path = paths.next();
      this.visit((Argument)path, context);
    }

    this.visit(assignment.getElse(), context);

    CallSite site = assignment.getSite();
    if( !this.isSimpleThisAssignment(assignment) )
    {
      return;
    }
    if( site.isAbstract() )
    {
      return;
    }

    ClassHandler type = site.getClassHandler();
    if( type == null )
    {
      return;
    }
    ExpressionNode value = site.getResult();
    if( value == null )
    {
      return;
    }
    Binding exprRef = value.getBinding();
    if( exprRef == null )
    {
      return;
    }
    if( exprRef.getClassHandler() == null )
    {
      return;
    }

    // collect all sites that need inlining
    Set<CallSite> set = new LinkedHashSet<>();

    // The LinkedHashSet keeps insertion order and drops duplicates. Nested sites are searched only
    // when the chain walk found at least one match.
    this.collectHandlerMatches(assignment, type, set);
    if( set.size() == 0 )
    {
      return;
    }

    // add the sites reached through nested 'this' calls
    this.collectNested(assignment, type, set);

    this.getSetCollector().addSites(set);
  }

  /**
   * Walks up from firstInChain and stops at the first ResultSink, or at a DataType whose
   * expression contains a handler call. At a ResultSink it follows every matching ${this} call,
   * adds the template site if anything matched and the site is not static, and reports whether
   * anything matched. Reaching the root returns false.
   */
  private boolean collectHandlerMatches(Argument firstInChain, ClassHandler type, Set<CallSite> set)
  {
    for( Argument node = firstInChain; node != null; node = node.getParent() )
    {
      if( node instanceof ResultSink )
      {
        ResultSink chain = (ResultSink) node;
        CallSite templateSite = chain.getTemplateSite();
        boolean match = false;
        Iterator<ApplyNode> templateSites = templateSite.calls();
        while( templateSites.hasNext() )
        {
          ApplyNode defcall = templateSites.next();

          if( this.isThisReference(defcall) )
          {
            CallSite targetSite = defcall.getSite();
            if( targetSite != null && this.handlerMatches(type, targetSite) )
            {
              // The |= means one match is enough, but every call is still followed.
              match |= this.collectHandlerMatches(defcall, type, set);
            }
          }
        }

        if( match && !templateSite.isStatic() )
        {
          this.addDeduplicated(set, templateSite);
        }

        return match;
      }
      else if( node instanceof DataType )
      {
        DataType applyNode = (DataType) node;
        Argument handlerCall = (Argument) applyNode.getExpression();
        CallSite site = node.getSite();
        // A DataType without a site ends the walk with false.
        if( site == null )
        {
          return false;
        }

        if( this.containsHandlerCall(handlerCall) )
        {
          this.collectFromBlock(applyNode.getBody(), type, set);

          if( !site.isStatic() )
          {
            this.addDeduplicated(set, site);
          }

          return true;
        }
      }
    }

    return false;
  }

  // adds the site, replacing an entry with the same signature whose styled element parameters are more general
  private void addDeduplicated(Set<CallSite> set, CallSite site)
  {
    // A site without a signature is added without any comparison.
    String sigature = TemplateUtil.getMethodName(site);
    if( sigature == null )
    {
      set.add(site);
      return;
    }

    CallSite toBeRemoved = null;

    Iterator<CallSite> entries = set.iterator();
    CONTINUE :
      while( entries.hasNext() )
      {
        CallSite entry = entries.next();
        if( entry == site )
        {
          continue;
        }

        String entrysig = TemplateUtil.getMethodName(entry);
        if( entrysig == null || !sigature.equals(entrysig) )
        {
          continue;
        }
        if( entry.getArity() != site.getArity() )
        {
          continue;
        }

        int i = 0;
        boolean newEntryMoreSpecific = false;
        boolean oldEntryMoreSpecific = false;
        Iterator<ExpressionNode> args = site.parameters();
        while( args.hasNext() )
        {
          ExpressionNode arg = args.next();
          // The index i walks the entry's parameters in step with the site's. The equal-arity
          // check above keeps the two in line.
          ClassHandler entryType = entry.getParameter(i++).getBinding().getClassHandler();
          ClassHandler siteType = arg.getBinding().getClassHandler();
          // For a StyledElement parameter, both types must be StyledElements, and assignability
          // decides which entry is more specific. Any other parameter type must be equal on both
          // sides, or the entry is skipped.
          if( this.getStyledElementHandler().isAssignableFrom(entryType) )
          {
            if( this.getStyledElementHandler().isAssignableFrom(siteType) )
            {
              if( entryType.isAssignableFrom(siteType) )
              {
                newEntryMoreSpecific = true;
              }
              else
              {
                oldEntryMoreSpecific = true;
              }
            }
            else
            {
              continue CONTINUE;
            }
          }
          else if( !entryType.equals(siteType) )
          {
            continue CONTINUE;
          }
        }
        // If the old entry is more specific in any parameter, the new site is dropped, even when
        // other parameters favour it.
        if( oldEntryMoreSpecific )
        {
          return;
        }
        if( newEntryMoreSpecific )
        {
          toBeRemoved = entry;
        }

      }
    if( toBeRemoved != null )
    {
      set.remove(toBeRemoved);
    }
    set.add(site);
  }

  /**
   * Returns true when the target's handler should be inlined for type. An unknown or static target
   * always qualifies. Otherwise the target class must be type itself, or a supertype of it that
   * does not yet implement the handler.
   */
  private boolean handlerMatches(ClassHandler type, CallSite targetSite)
  {
    ClassHandler exitType = targetSite.getClassHandler();
    if( exitType == null || targetSite.isStatic() )
    {
      return true;
    }

    if( exitType == type )
    {
      // same class, same handler
      return true;
    }

    if( !exitType.isAssignableFrom(type) )
    {
      // template class and inherited class are not in this relation
      return false;
    }

    if( targetSite.isImplementedIn(type) )
    {
      // the handler is already implemented in target class
      return false;
    }

    // the handler is not yet implemented
    return true;
  }

  /**
   * A call is a ${this} reference when it has at least one argument and its receiver's key is the
   * same instance as the ${this} template key.
   */
  private boolean isThisReference(ApplyNode node)
  {
    if( node.getArgumentCount() == 0 )
    {
      return false;
    }

    Operand target = node.getReceiver();
    if( this.templateKeyNode == target.getKey() )
    {
      return true;
    }

    return false;
  }

  /**
   * Unlike collectHandlerMatches, this walks every ancestor. It stops at the first ChainedResult
   * that may exit early, and the calls of each ResultSink's site are followed recursively.
   */
  private void collectFromBlock(Argument firstInChain, ClassHandler type, Set<CallSite> set)
  {
    for( Argument node = firstInChain; node != null; node = node.getParent() )
    {
      if( node instanceof ChainedResult && hasEarlyExit((ChainedResult) node) )
      {
        // stop at a block that may exit early
        return;
      }
      if( node instanceof ResultSink )
      {
        ResultSink chain = (ResultSink) node;
        Iterator<ApplyNode> nested = ((ResultSink) chain).getSite().calls();
        while( nested.hasNext() )
        {
          ApplyNode defcall = nested.next();

          CallSite method = defcall.getSite();
          if( method != null )
          {
            if( this.isThisReference(defcall) )
            {
              if( !this.handlerMatches(type, method) )
              {
                continue;
              }

              this.collectFromBlock(defcall, type, set);

              if( !method.isStatic() )
              {
                this.addDeduplicated(set, method);
              }
            }
          }
        }
      }
    }
  }

  /**
   * An early exit is any direct ExpressionNode child, or a StringNode with a level above zero.
   */
  private boolean hasEarlyExit(ChainedResult block)
  {
    ListIterator<Argument> statements = block.children();
    while( statements.hasNext() )
    {
      Argument statement = statements.next();
      if( statement instanceof ExpressionNode )
      {
        return true;
      }
      if( statement instanceof StringNode && ((StringNode) statement).getLevel() > 0 )
      {
        return true;
      }
    }
    return false;
  }

  private void collectNested(Argument firstInChain, ClassHandler type, Set<CallSite> set)
  {
    Iterator<Argument> expressions = firstInChain.children();
    while( expressions.hasNext() )
    {
      Argument expression = expressions.next();
      if( expression instanceof ApplyNode )
      {
        ApplyNode potentialApply = (ApplyNode) expression;
        if( this.isThisReference(potentialApply) )
        {
          CallSite site = potentialApply.getTargetSite();
          if( !this.handlerMatches(type, site) )
          {
            continue;
          }
          // Skipping sites already in the set stops the recursion from looping through definitions
          // that reach each other.
          if( set.contains(site) )
          {
            continue;
          }
          if( !site.isStatic() )
          {
            this.addDeduplicated(set, site);
          }
          this.collectNested(site.getDefinition(), type, set);
        }
      }
      else
      {
        this.collectNested(expression, type, set);
      }
    }
  }

  /**
   * Depth-first search for an ArgumentList bound to the core call handler, compared by identity.
   */
  private boolean containsHandlerCall(Argument node)
  {
    MethodHandler methodHandler = this.handlers.getCallHandler();
    if( node instanceof ArgumentList )
    {
      Binding callRef = ((ArgumentList) node).getBinding();
      if( callRef != null && callRef.getMethodHandler() == methodHandler )
      {
        return true;
      }
    }

    Iterator<Argument> nested = node.children();
    while( nested.hasNext() )
    {
      Argument element = nested.next();
      if( this.containsHandlerCall(element) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A simple assignment has no else, and its condition and every path condition are a
   * CommutativeBinaryNode of a variable (left) and an int literal (right). Only the main
   * condition's variable must be bound to the element handler.
   */
  private boolean isSimpleThisAssignment(AssignmentNode site)
  {
    if( site.getElse() != null )
    {
      // has else branch
      return false;
    }

    Operand value = site.getCondition().getOperand();
    if( !(value instanceof CommutativeBinaryNode) )
    {
      // assignment of not a binary operation
      return false;
    }
    CommutativeBinaryNode expr = (CommutativeBinaryNode) value;
    Operand lhs = expr.getLeft();
    Operand rhs = expr.getRight();
    if( !(lhs instanceof ExpressionNode) || !(rhs instanceof IntLiteralNode) )
    {
      // assignment of not id + literal
      return false;
    }

    ExpressionNode idRef = (ExpressionNode) lhs;
    Binding nodeExprRef = idRef.getBinding();
    if( nodeExprRef == null )
    {
      return false;
    }

    MethodHandler elementHandler = this.handlers.getElementHandler();
    if( nodeExprRef.getMethodHandler() != elementHandler )
    {
      return false;
    }

    // every path must be of the form id + literal as well
    Iterator<ArgumentNode> paths = site.paths();
    while( paths.hasNext() )
    {
      ArgumentNode path = paths.next();
      Operand prev = path.getCondition().getOperand();
      if( !(prev instanceof CommutativeBinaryNode) )
      {
        // assignment of not a binary operation
        return false;
      }
      expr = (CommutativeBinaryNode) prev;
      lhs = expr.getLeft();
      rhs = expr.getRight();
      if( !(lhs instanceof ExpressionNode) || !(rhs instanceof IntLiteralNode) )
      {
        // assignment of not id + literal
        return false;
      }
    }

    return true;
  }

  private ExpansionState getSetCollector()
  {
    return (ExpansionState) this.getConfiguration().getIndex();
  }

  /**
   * Looked up once on first use. A missing class surfaces as an unchecked RuntimeException.
   */
  private ClassHandler getStyledElementHandler()
  {
    if( this.styledElementHandler == null )
    {
      FeatureAccessModule access = ServiceLocator.getInstance().getFeatureAccessModule();
      try
      {
        this.styledElementHandler = access.getClassHandler("UMLLabProfile::StyledElement");
      }
      catch( ClassNotFoundException classNotFoundException )
      {
        throw new RuntimeException(classNotFoundException);
      }
    }
    return this.styledElementHandler;
  }

  /**
   * NodeLists are not descended into.
   */
  @Override
  public void visit(NodeList nodeList, BaseSetContainer context)
  {
    // Nothing to do here
  }
}
