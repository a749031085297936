/*
 * Abstract base for parse-tree elements, each holding a rule node, a parent, a position that
 * starts at -1, a link to its previous element and the match context containing it. resolve walks
 * backwards from an element: first through its previous link, then through the chain containing it
 * and that chain's predecessors, and finally into the frame itself. setContainer keeps the
 * element's container field and the container's membership in step.
 */
package com.velmetia.obf.parsetree;

import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.ParseFrame;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.ast.Node;

import java.util.Stack;

public abstract class ParseElement
 {
  private Node rule;

  private ParseElement parent;

  public abstract int getLength();

  /**
   * Detaches from the container and the parent but keeps rule, previous link and position.
   */
  public void reset()
   {
    setContainer(null);
    setParent(null);
   }

  /**
   * Default step: search backwards, not for a literal, not upwards, with no start stack.
   */
  public ParseElement advance( WalkContext context )
   {
    return resolve( true, false, false, context, null );
   }

  public ParseElement advance( boolean searchBackwards, boolean isResolvedLiteralToken, boolean searchUpwards, WalkContext context )
   {
    return resolve( searchBackwards, isResolvedLiteralToken, searchUpwards, context, null );
   }


  /**
   * Example: with A, a LiteralElement, before loop marker L before B, B.resolve(true, false, ...)
   * skips L and returns A; B.resolve(false, true, ...) also recurses through L to reach A. Returns
   * null when there is no distinct previous element and the container is not a Chain.
   */
  public ParseElement resolve( boolean searchBackwards, boolean isResolvedLiteralToken, boolean searchUpwards, WalkContext context, Stack<ResultNode> searchStarts )
   {
    ParseElement prev = getPrevious();

    boolean searchedBackwards = prev != null && !equals( prev );
    // a distinct previous element takes precedence
    if( searchedBackwards )
     {
      if( isResolvedLiteralToken )
       {
        return prev instanceof LiteralElement ? prev : prev.resolve( false, true, searchUpwards, context, searchStarts );
       }
      else
       {
        return ( searchBackwards && prev instanceof LoopMarkerElement )
         ? prev.resolve( true, false, searchUpwards, context, searchStarts )
         : prev;
       }
     }

    // otherwise continue from the container; a container that is no chain leaves chain null
    MatchContext c = getContainer();

    Chain chain = c instanceof Chain ? (Chain)c : null;
    Chain previousChain = chain != null ? chain.getPrevious() : null;

    if( chain == null )
     return null;

    searchedBackwards = previousChain != null
     &&
       !chain.equals( previousChain );

    if( searchedBackwards )
     {
      return previousChain.resolve( searchBackwards, isResolvedLiteralToken, searchUpwards, context, searchStarts );
     }
    else
     {
      // A chain without a distinct predecessor must be a ParseFrame here; a null stack is replaced
      // by an empty one.
      return ((ParseFrame)chain ).resolveInFrame( searchBackwards, isResolvedLiteralToken, searchUpwards, context, searchStarts == null ? new Stack<ResultNode>() : searchStarts );
     }
   }

  public boolean setRule( Node re )
   {
    if( rule == re )
     return false;

    Node old = rule;
    rule = re;

    return true;
   }

  public Node getRule()
   {
    return rule;
   }

  public boolean setParent( ParseElement element )
   {
    if( parent == element )
     return false;

    ParseElement old = parent;
    parent = element;

    return true;
   }

  public ParseElement getParent()
   {
    return parent;
   }

  private int position = -1;

  private ParseElement previous;

  private MatchContext container;

  public void setPosition( int position )
   {
    this.position = position;
   }

  public int getPosition()
   {
    return position;
   }

  public boolean setPrevious( ParseElement pe )
   {
    if( previous == pe )
     return false;

    ParseElement old = previous;
    previous = pe;


    return true;
   }

  public ParseElement getPrevious()
   {
    return previous;
   }

  public boolean setContainer( MatchContext c )
   {
    if( container == c )
     return false;

    MatchContext old = container;

    // The field is cleared before calling removeElement so the element already reads as detached
    // while the old container updates, and the new container is told only after the field holds
    // it.
    if( container != null )
     {
      container = null;
      old.removeElement( this );
     }


    container = c;
    if( c != null )
     c.addElement( this );

    return true;
   }

  public MatchContext getContainer()
   {
    return container;
   }

  public String toString()
   {
    StringBuilder b = new StringBuilder();

    b.append( " " );
    b.append( getClass().getSimpleName() );
    b.append( " '" );
    b.append( "'" );
    b.append( " at " );
    b.append( getPosition() );
    b.append( " (length " );
    b.append( getLength() );
    b.append( ")" );

    return b.toString();
   }

  public void removeYou()
   {
    setRule( null );
    setParent( null );
    setPrevious( null );
    setContainer( null );
   }
 }
