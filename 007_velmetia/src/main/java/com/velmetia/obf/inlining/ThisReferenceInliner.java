package com.velmetia.obf.inlining;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.expand.ExpansionState;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Method;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TextNode;
import com.velmetia.template.util.TemplateUtil;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.ast.Template;
import com.velmetia.expressions.Literal;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Collects the call sites reached through ${this} calls from a simple IfStatement whose class
 * matches, and adds them to the site set held in the expansion state.
 */
public class ThisReferenceInliner extends LayoutVisitor<BaseSetContainer>
{
  private static final String templateKey = "${this}";

  private final MemberFragmentTupleAccessor handlers = CodegenPlugin.getDefault().getGenerationHelper();
  private final Literal                     templateKeyNode = ExpressionCache.getInstance().getExpression(templateKey);
  /**
   * This is resolved lazily by getStyledElementHandler and cached afterwards.
   */
  private ClassHandler                          styledElementHandler;

  @Override
  public boolean isEnabled()
  {
    return true;
  }

  @Override
  public Class<ListAliasOptimizer> getHandledType()
  {
    return ListAliasOptimizer.class;
  }

  @Override
  public void visit(IfStatement assignment, BaseSetContainer context)
  {
    // Children are visited first, so nested assignments are handled before this one.
    this.visit((TreeNode)assignment.getCondition(), context);

    Iterator<PairNode> paths = assignment.elseIfStatementIterator();
    while( paths.hasNext() )
    {
      PairNode path = paths.next();
      this.visit((TreeNode)path, context);
    }

    this.visit(assignment.getElseStatement(), context);

    Template site = assignment.findLanguage();
    if( !this.isSimpleThisAssignment(assignment) )
    {
      return;
    }
    if( site.getLayout() == null )
    {
      return;
    }

    ClassHandler type = site.getClassHandler();
    if( type == null )
    {
      return;
    }
    Variable value = site.getParameterCount() == 0 ? null : site.getParameter(0);
    if( value == null )
    {
      return;
    }
    FeatureBinding exprRef = value.getKind();
    if( exprRef == null )
    {
      return;
    }
    if( exprRef.getClassHandler() == null )
    {
      return;
    }

    // collect all sites that need inlining
    Set<Template> set = new LinkedHashSet<>();

    // The LinkedHashSet keeps insertion order and drops duplicates. Nested sites are searched only
    // when the chain walk found at least one match.
    this.collectHandlerMatches(assignment, type, set);
    if( set.size() == 0 )
    {
      return;
    }

    // add the sites reached through nested 'this' calls
    this.collectNested(assignment, type, set);

    this.getSetCollector().addGroup(set);
  }

  /**
   * Walks up from firstInChain and stops at the first Reference, or at a Loop whose
   * expression contains a handler call. At a Reference it follows every matching ${this} call,
   * adds the template site if anything matched and the site is not static, and reports whether
   * anything matched. Reaching the root returns false.
   */
  private boolean collectHandlerMatches(TreeNode firstInChain, ClassHandler type, Set<Template> set)
  {
    for( TreeNode node = firstInChain; node != null; node = node.getParent() )
    {
      if( node instanceof Reference )
      {
        Reference chain = (Reference) node;
        Template templateSite = chain.getTarget();
        boolean match = false;
        Iterator<MacroInvocation> templateSites = templateSite.entryIterator();
        while( templateSites.hasNext() )
        {
          MacroInvocation defcall = templateSites.next();

          if( this.isThisReference(defcall) )
          {
            Template targetSite = defcall.getExpansion();
            if( targetSite != null && this.handlerMatches(type, targetSite) )
            {
              // The |= means one match is enough, but every call is still followed.
              match |= this.collectHandlerMatches(defcall, type, set);
            }
          }
        }

        if( match && templateSite.getParameterCount() > 0 )
        {
          this.addDeduplicated(set, templateSite);
        }

        return match;
      }
      else if( node instanceof Loop )
      {
        Loop applyNode = (Loop) node;
        TreeNode handlerCall = (TreeNode) applyNode.getGraph();
        Template site = node.findLanguage();
        // A Loop without a site ends the walk with false.
        if( site == null )
        {
          return false;
        }

        if( this.containsHandlerCall(handlerCall) )
        {
          this.collectFromBlock(applyNode.getInfo(), type, set);

          if( site.getParameterCount() > 0 )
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
  private void addDeduplicated(Set<Template> set, Template site)
  {
    // A site without a signature is added without any comparison.
    String sigature = TemplateUtil.getMethodName(site);
    if( sigature == null )
    {
      set.add(site);
      return;
    }

    Template toBeRemoved = null;

    Iterator<Template> entries = set.iterator();
    CONTINUE :
      while( entries.hasNext() )
      {
        Template entry = entries.next();
        if( entry == site )
        {
          continue;
        }

        String entrysig = TemplateUtil.getMethodName(entry);
        if( entrysig == null || !sigature.equals(entrysig) )
        {
          continue;
        }
        if( entry.getParameterCount() != site.getParameterCount() )
        {
          continue;
        }

        int i = 0;
        boolean newEntryMoreSpecific = false;
        boolean oldEntryMoreSpecific = false;
        Iterator<Variable> args = site.parameterIterator();
        while( args.hasNext() )
        {
          Variable arg = args.next();
          // The index i walks the entry's parameters in step with the site's. The equal-arity
          // check above keeps the two in line.
          ClassHandler entryType = entry.getParameter(i++).getKind().getClassHandler();
          ClassHandler siteType = arg.getKind().getClassHandler();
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
  private boolean handlerMatches(ClassHandler type, Template targetSite)
  {
    ClassHandler exitType = targetSite.getClassHandler();
    if( exitType == null || targetSite.getParameterCount() == 0 )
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

    if( targetSite.hasClassHandler(type) )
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
  private boolean isThisReference(MacroInvocation node)
  {
    if( node.getActualParameterCount() == 0 )
    {
      return false;
    }

    Variable target = node.getDeclaration();
    if( this.templateKeyNode == target.getCache() )
    {
      return true;
    }

    return false;
  }

  /**
   * Unlike collectHandlerMatches, this walks every ancestor. It stops at the first LoopNode
   * that may exit early, and the calls of each Reference's site are followed recursively.
   */
  private void collectFromBlock(TreeNode firstInChain, ClassHandler type, Set<Template> set)
  {
    for( TreeNode node = firstInChain; node != null; node = node.getParent() )
    {
      if( node instanceof LoopNode && hasEarlyExit((LoopNode) node) )
      {
        // stop at a block that may exit early
        return;
      }
      if( node instanceof Reference )
      {
        Reference chain = (Reference) node;
        Iterator<MacroInvocation> nested = chain.getTarget().entryIterator();
        while( nested.hasNext() )
        {
          MacroInvocation defcall = nested.next();

          Template method = defcall.getExpansion();
          if( method != null )
          {
            if( this.isThisReference(defcall) )
            {
              if( !this.handlerMatches(type, method) )
              {
                continue;
              }

              this.collectFromBlock(defcall, type, set);

              if( method.getParameterCount() > 0 )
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
   * An early exit is any direct Variable child, or a TextNode with a level above zero.
   */
  private boolean hasEarlyExit(LoopNode block)
  {
    ListIterator<TreeNode> statements = block.childIterator();
    while( statements.hasNext() )
    {
      TreeNode statement = statements.next();
      if( statement instanceof Variable )
      {
        return true;
      }
      if( statement instanceof TextNode && ((TextNode) statement).getIndex() > 0 )
      {
        return true;
      }
    }
    return false;
  }

  private void collectNested(TreeNode firstInChain, ClassHandler type, Set<Template> set)
  {
    Iterator<TreeNode> expressions = firstInChain.childIterator();
    while( expressions.hasNext() )
    {
      TreeNode expression = expressions.next();
      if( expression instanceof MacroInvocation )
      {
        MacroInvocation potentialApply = (MacroInvocation) expression;
        if( this.isThisReference(potentialApply) )
        {
          Template site = potentialApply.getExpansion();
          if( site == null || !this.handlerMatches(type, site) )
          {
            continue;
          }
          // Skipping sites already in the set stops the recursion from looping through definitions
          // that reach each other.
          if( set.contains(site) )
          {
            continue;
          }
          if( site.getParameterCount() > 0 )
          {
            this.addDeduplicated(set, site);
          }
          this.collectNested(site.getLayout(), type, set);
        }
      }
      else
      {
        this.collectNested(expression, type, set);
      }
    }
  }

  /**
   * Depth-first search for a Method bound to getListOfMemberFragmentTuple, compared by identity.
   */
  private boolean containsHandlerCall(TreeNode node)
  {
    MethodHandler methodHandler = this.handlers.getTupleListMethod();
    if( node instanceof Method )
    {
      FeatureBinding callRef = ((Method) node).getKind();
      if( callRef != null && callRef.getFeatureHandler() == methodHandler )
      {
        return true;
      }
    }

    Iterator<TreeNode> nested = node.childIterator();
    while( nested.hasNext() )
    {
      TreeNode element = nested.next();
      if( this.containsHandlerCall(element) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A simple assignment has no else, and its condition and every path condition are a
   * EqualsOperator of a variable (left) and an int literal (right). Only the main
   * condition's variable must be bound to the member fragment tuple's partId field.
   */
  private boolean isSimpleThisAssignment(IfStatement site)
  {
    if( site.getElseStatement() != null )
    {
      // has else branch
      return false;
    }

    Expressible value = site.getTerm().getOperand();
    if( !(value instanceof EqualsOperator) )
    {
      // assignment of not a binary operation
      return false;
    }
    EqualsOperator expr = (EqualsOperator) value;
    Expressible lhs = expr.getLeftOperand();
    Expressible rhs = expr.getRightOperand();
    if( !(lhs instanceof Variable) || !(rhs instanceof NumberLiteral) )
    {
      // assignment of not id + literal
      return false;
    }

    Variable idRef = (Variable) lhs;
    FeatureBinding nodeExprRef = idRef.getKind();
    if( nodeExprRef == null )
    {
      return false;
    }

    FieldHandler elementHandler = this.handlers.getPartIdField();
    if( nodeExprRef.getFeatureHandler() != elementHandler )
    {
      return false;
    }

    // every path must be of the form id + literal as well
    Iterator<PairNode> paths = site.elseIfStatementIterator();
    while( paths.hasNext() )
    {
      PairNode path = paths.next();
      Expressible prev = path.getSecond().getOperand();
      if( !(prev instanceof EqualsOperator) )
      {
        // assignment of not a binary operation
        return false;
      }
      expr = (EqualsOperator) prev;
      lhs = expr.getLeftOperand();
      rhs = expr.getRightOperand();
      if( !(lhs instanceof Variable) || !(rhs instanceof NumberLiteral) )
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
      FeatureAccessModule access = Activator.getDefault().getFeatureAccessModule();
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
  public void visit(TermWrapper nodeList, BaseSetContainer context)
  {
    // Nothing to do here
  }
}
