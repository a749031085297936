/*
 * A parse element for a value matched against a Variable rule: it holds the matched token, the
 * binding it targets, a constraining component, a content convention and whether a matcher or a
 * constraint produced it. Each setter returns whether the stored reference changed, and removeYou
 * clears these links before the base class detaches the element.
 */
package com.velmetia.obf.parsetree;

import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.component.Component;
import com.velmetia.obf.naming.Identifier;
import com.velmetia.obf.printer.GraphPrinter;
import com.velmetia.values.Value;

public class MatchElement
 extends ParseElement
 {
  private boolean byMatcher;

  public void setByMatcher( boolean bm )
   {
    byMatcher = bm;
   }

  public boolean isByMatcher()
   {
    return byMatcher;
   }

  /**
   * Leaves byMatcher, rule and position in place while clearing the four match-specific
   * references.
   */
  public void reset()
   {
    super.reset();

    constraint = null;
    convention = null;
    target = null;
    token = null;
   }

  /**
   * The copy is a fresh object and no class in this hierarchy overrides equals, so each valid
   * check holds and every non-null attribute is carried over; the copy's parent is this element.
   */
  public MatchElement copy()
   {
    MatchElement e = new MatchElement();
    e.setPosition( getPosition() );
    e.setByMatcher( isByMatcher() );
    e.setParent( this );

    boolean valid = e != null
     && !equals( e  );

    Value t = valid ? getToken() : null;
    if( t != null )
     e.setToken( t  );

    valid = e != null
     && !equals( e  );

    Node  r = valid ? getRule()  : null;
    if( r != null )
     e.setRule(   r );

    valid = e != null
     && !equals( e  );

    ContentConvention c = valid ? getConvention() : null;
    if( c != null )
     e.setConvention( c );

    valid = e != null
     && !equals( e  );

    Binding r2 = valid ? getTarget() : null;
    if( r2 != null )
     e.setTarget( r2 );

    valid = e != null
     && !equals( e  );

    Component c2 = valid ? getConstraint() : null;
    if( c2 != null )
     e.setConstraint( c2 );

    return e;
   }


  /**
   * Length is the token's string length, for example 3 for a token reading abc, or -1 when there
   * is no token.
   */
  public int getLength()
   {
    return token != null ? getToken().getStringValue().length() : -1;
   }

  public String getValue()
   {
    Value t = getToken();

    return t != null ? t.getStringValue() : null;
   }

  public Variable getMatchRule()
   {
    return (Variable)getRule();
   }

  private Binding target;

  /**
   * Identity comparison: passing the current binding again returns false and changes nothing.
   */
  public boolean setTarget( Binding b )
   {
    if( target == b )
     return false;

    Binding old = target;
    target = b;


    return true;
   }

  public Binding getTarget()
   {
    return target;
   }

  private Component constraint;

  public boolean setConstraint( Component   c )
   {
    if( constraint == c )
     return false;

    Component   old = constraint;
    constraint = c;


    return true;
   }

  public Component  getConstraint()
   {
    return constraint;
   }

  private ContentConvention convention;

  public boolean setConvention( ContentConvention c )
   {
    if( convention == c )
     return false;

    ContentConvention old = convention;
    convention = c;


    return true;
   }

  public ContentConvention getConvention()
   {
    return convention;
   }

  public String toString()
   {
    // Requires a non-null rule that is a Variable; a missing token prints as no value rather than
    // failing.
    Identifier nt = getMatchRule().getIdentifier();

    StringBuilder b = new StringBuilder();

    // from superclass
    b.append( super.toString() );

    b.append( " '" );
    b.append( nt );
    b.append( "'" );
    b.append( " => " );
    b.append( "'" );
    if( token == null )
     b.append( "no value" );
    else
     b.append( GraphPrinter.escape( token.getStringValue() ) );
    b.append( "'" );

    // When byMatcher is false the element is labelled as produced by a constraint.
    if( byMatcher )
     b.append( " (by matcher)" );
    else
     b.append( " (by constraint)" );

    return b.toString();
   }


  private Value token;

  public boolean setToken( Value v )
   {
    if( token == v )
     return false;

    Value old = token;
    token = v;


    return true;
   }

  public Value getToken()
   {
    return token;
   }

  public void removeYou()
   {
    setTarget( null );
    setConstraint( null );
    setConvention( null );
    setToken( null );
    super.removeYou();
   }
 }
