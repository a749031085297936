/*
 * Represents a macro call made of an expansion Template, an ordered list of actual parameter
 * expressions, a callee, a declared Variable, an enclosing loop and an expanded flag. resolve maps
 * an expression between the formal parameters of the expansion and the actual parameters, pairing
 * them by position, and can cache results separately for each direction. setExpansion keeps the
 * template's entries in step with this node through addEntry and removeEntry, while the other
 * references are one-way. copy shares the expansion and callee, and dispose clears the parameters
 * and detaches from the template before the inherited cleanup.
 */
package com.velmetia.ast;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.MacroHandler;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MacroInvocation
    extends TreeNode
{
    private static final long serialVersionUID = 1L;

    /**
     * Static, so one rule serves every MacroInvocation; getFactory returns null until
     * setStatementDescriptor runs.
     */
    private static MacroHandler statementDescriptor;

    public static void setStatementDescriptor(MacroHandler factory)
    {
        statementDescriptor = factory;
    }

    @Override
    public AbstractRule<? extends TreeNode> getFactory()
    {
        return statementDescriptor;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T argument)
    {
        visitor.visit(this, argument);
    }

    /**
     * Results of resolve, keyed by the Literal returned from an input's getCache, with one map per
     * direction; both stay null until a cached call stores a result.
     */
    private Map<Literal, Expressible> directCache;

    private Map<Literal, Expressible> invertedCache;

    /**
     * Replaces the formal parameters of the expansion by the actual parameters,
     * or the actual parameters by the formal ones when inverted.
     * Results are kept per literal when cached is set.
     */
    public Expressible resolve(Expressible uncoded, boolean inverted, boolean cached)
    {
        // Each direction has its own map, so a direct result is never returned for an inverted
        // request.
        Map<Literal, Expressible> cache = (inverted) ? invertedCache : directCache;

        if (cached && cache != null)
        {
            // A miss returns null and falls through to the full substitution. With cached false,
            // the maps are neither read nor written.
            Expressible encoded = cache.get(uncoded.getCache());

            if (encoded != null)
            {
                return encoded;
            }
        }
        Expressible encoded = uncoded;
        ExpressionCache expressionCache = ExpressionCache.getInstance();
        // Actual parameter i is paired with formal parameter i of the expansion, so the expansion
        // must be set whenever any actual parameter exists.
        Template macro = getExpansion();

        for (int index = 0; index < getActualParameterCount(); ++index)
        {
            Expressible actual = getActualParameterAt(index);
            Variable formal = macro.getParameterAt(index);

            // A pair whose two getCache results are the same object is skipped.
            if (formal.getCache() != actual.getCache())
            {
                // Inverted replaces each actual by its formal, and direct replaces each formal by
                // its actual. Each step works on the result of the previous one, so a term
                // produced by one pair can be replaced again by a later pair.
                if (inverted)
                {
                    // Substitution is attempted only when TreeUtils.contains finds the term to be
                    // replaced in the current result.
                    if (TreeUtils.contains(encoded, actual))
                    {
                        encoded = expressionCache.substitute(encoded, actual, formal);
                    }
                }
                else if (TreeUtils.contains(encoded, formal))
                {
                    encoded = expressionCache.substitute(encoded, formal, actual);
                }
            }
        }
        if (cached)
        {
            // The map for the requested direction is created on the first store. It is a
            // ConcurrentHashMap, which rejects null keys and values.
            if (cache == null)
            {
                if (inverted)
                {
                    invertedCache = new ConcurrentHashMap<Literal, Expressible>();
                    cache = invertedCache;
                }
                else
                {
                    directCache = new ConcurrentHashMap<Literal, Expressible>();
                    cache = directCache;
                }
            }
            // Stored under the key of the input, not of the output, so the next call with an input
            // of the same key returns this result directly.
            cache.put(uncoded.getCache(), encoded);
        }
        return encoded;
    }

    /**
     * The declaration is deep-copied and must be non-null. Callee and expansion are shared.
     * setExpansion also registers the copy with the template. enclosingLoop and the expanded flag are
     * not carried over.
     */
    @Override
    public TreeNode copy()
    {
        MacroInvocation result = new MacroInvocation();

        result.setDeclaration(declaration.copyVariable());
        result.setCallee(callee);
        result.setExpansion(expansion);
        if (this.actualParameters != null)
        {
            for (Expressible expression : this.actualParameters)
            {
                // Each parameter is duplicated with duplicateAsExpressible and appended in order,
                // so the copy's list mirrors this one.
                result.addActualParameter(expression.duplicateAsExpressible());
            }
        }
        return result;
    }

    /**
     * Created on first insert, and a null list reads as empty. Unlike the else-if entries of
     * IfStatement, parameters get no back-link.
     */
    private FLinkedList<Expressible> actualParameters;

    /**
     * Plain one-way reference, set only through setEnclosingLoop.
     */
    private Loop enclosingLoop;

    public boolean addActualParameter(Expressible newElement)
    {
        boolean result = false;

        // Null and parameters already in the list are rejected; contains decides what counts as
        // already present.
        if (newElement != null && !containsActualParameter(newElement))
        {
            if (actualParameters == null)
            {
                actualParameters = new FLinkedList<Expressible>();
            }
            result = actualParameters.add(newElement);
        }
        return result;
    }

    public boolean removeActualParameter(Expressible element)
    {
        boolean result = false;

        if (actualParameters != null && element != null)
        {
            result = actualParameters.remove(element);
        }
        return result;
    }

    public void clearActualParameters()
    {
        // The list object is kept and only emptied, so a later add reuses it.
        if (actualParameters != null && actualParameters.size() > 0)
        {
            actualParameters.clear();
        }
    }

    public boolean containsActualParameter(Expressible element)
    {
        boolean result;

        if (actualParameters == null || element == null)
        {
            result = false;
        }
        else
        {
            result = actualParameters.contains(element);
        }
        return result;
    }

    public ListIterator<Expressible> actualParameterIterator()
    {
        ListIterator<Expressible> result;

        if (actualParameters == null)
        {
            result = FEmptyListIterator.get();
        }
        else
        {
            result = actualParameters.listIterator();
        }
        return result;
    }

    public int getActualParameterCount()
    {
        int result;

        if (actualParameters == null)
        {
            result = 0;
        }
        else
        {
            result = actualParameters.size();
        }
        return result;
    }

    public Expressible getFirstActualParameter()
    {
        Expressible result;

        if (actualParameters == null)
        {
            result = null;
        }
        else if (actualParameters.size() == 0)
        {
            result = null;
        }
        else
        {
            result = actualParameters.getFirst();
        }
        return result;
    }

    public Expressible getLastActualParameter()
    {
        Expressible result;

        if (actualParameters == null)
        {
            result = null;
        }
        else if (actualParameters.size() == 0)
        {
            result = null;
        }
        else
        {
            result = actualParameters.getLast();
        }
        return result;
    }

    public Expressible getActualParameterAt(int index)
    {
        Expressible result;

        // Out-of-range indexes throw IllegalArgumentException; with no list, every index is out of
        // range.
        if (index < 0 || index >= getActualParameterCount())
        {
            throw new IllegalArgumentException("getActualParametersAt(" + index + ")");
        }
        result = actualParameters.get(index);
        return result;
    }

    public int indexOfActualParameter(Expressible o)
    {
        int result;

        // The lookups below return -1, false or null when no list exists, and otherwise delegate
        // to FLinkedList.
        if (actualParameters == null)
        {
            result = -1;
        }
        else
        {
            result = actualParameters.indexOf(o);
        }
        return result;
    }

    public int indexOfActualParameterFrom(Expressible o, int startIndex)
    {
        int result;

        if (actualParameters == null)
        {
            result = -1;
        }
        else
        {
            result = actualParameters.indexOf(o, startIndex);
        }
        return result;
    }

    public int lastIndexOfActualParameter(Expressible o)
    {
        int result;

        if (actualParameters == null)
        {
            result = -1;
        }
        else
        {
            result = actualParameters.lastIndexOf(o);
        }
        return result;
    }

    public int lastIndexOfActualParameterFrom(Expressible o, int startIndex)
    {
        int result;

        if (actualParameters == null)
        {
            result = -1;
        }
        else
        {
            result = actualParameters.lastIndexOf(o, startIndex);
        }
        return result;
    }

    public boolean isActualParameterBefore(Expressible o1, Expressible o2)
    {
        boolean result;

        if (actualParameters == null)
        {
            result = false;
        }
        else
        {
            result = actualParameters.isBefore(o1, o2);
        }
        return result;
    }

    public boolean isActualParameterAfter(Expressible o1, Expressible o2)
    {
        boolean result;

        if (actualParameters == null)
        {
            result = false;
        }
        else
        {
            result = actualParameters.isAfter(o1, o2);
        }
        return result;
    }

    public Expressible getNextActualParameter(Expressible o)
    {
        Expressible result;

        if (actualParameters == null)
        {
            result = null;
        }
        else
        {
            result = actualParameters.getNextOf(o);
        }
        return result;
    }

    public Expressible getNextActualParameterFrom(Expressible o, int startIndex)
    {
        Expressible result;

        if (actualParameters == null)
        {
            result = null;
        }
        else
        {
            result = actualParameters.getNextOf(o, startIndex);
        }
        return result;
    }

    public Expressible getPreviousActualParameter(Expressible o)
    {
        Expressible result;

        if (actualParameters == null)
        {
            result = null;
        }
        else
        {
            result = actualParameters.getPreviousOf(o);
        }
        return result;
    }

    public Expressible getPreviousActualParameterFrom(Expressible o, int startIndex)
    {
        Expressible result;

        if (actualParameters == null)
        {
            result = null;
        }
        else
        {
            result = actualParameters.getPreviousOf(o, startIndex);
        }
        return result;
    }

    public boolean insertActualParameterAfter(Expressible element, Expressible newElement)
    {
        boolean result = false;

        if (actualParameters != null)
        {
            // A missing element gives index -1, so the new parameter goes to the front. With no
            // list, nothing happens and false is returned.
            int index = actualParameters.indexOf(element);

            result = insertActualParameterAt(index + 1, newElement);
        }
        return result;
    }

    public boolean insertActualParameterBefore(Expressible element, Expressible newElement)
    {
        boolean result = false;

        if (actualParameters != null)
        {
            // A missing element gives index -1, which add rejects with IndexOutOfBoundsException;
            // it is caught and false is returned.
            int index = actualParameters.indexOf(element);

            result = insertActualParameterAt(index, newElement);
        }
        return result;
    }

    public boolean insertActualParameterAt(int index, Expressible newElement)
    {
        boolean result = false;

        if (newElement != null)
        {
            if (actualParameters == null)
            {
                actualParameters = new FLinkedList<Expressible>();
            }
            int oldIndex = indexOfActualParameter(newElement);

            // Returns false without any change when the parameter already sits at index.
            if (oldIndex != index)
            {
                try
                {
                    if (oldIndex > -1)
                    {
                        // A parameter already present may only move to an index in 0..size-1. This
                        // is checked before removal, so a bad index leaves the list unchanged. For
                        // [a, b, c], moving a to 3 returns false, while moving c to 0 gives [c, a,
                        // b].
                        if (index < 0 || index >= actualParameters.size())
                        {
                            throw new IndexOutOfBoundsException("insertActualParameterAt(" + index + ")");
                        }
                        actualParameters.remove(oldIndex);
                    }
                    // A new parameter may go to any index in 0..size, and index size appends, so
                    // [a, b] with x at 2 becomes [a, b, x].
                    actualParameters.add(index, newElement);
                    result = true;
                }
                catch (IndexOutOfBoundsException y)
                {
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean setActualParameterAt(int index, Expressible newElement)
    {
        boolean result = false;

        if (newElement != null)
        {
            if (actualParameters == null)
            {
                actualParameters = new FLinkedList<Expressible>();
            }
            int oldIndex = indexOfActualParameter(newElement);

            if (oldIndex != index)
            {
                try
                {
                    // set replaces the parameter at index, then the new parameter's earlier slot
                    // is removed. For [a, b, c], setting c at 0 gives [c, b, c] and then [c, b].
                    Expressible oldElement = actualParameters.set(index, newElement);

                    if (oldIndex > -1)
                    {
                        actualParameters.remove(oldIndex);
                    }
                    if (oldElement != newElement)
                    {
                        result = true;
                    }
                }
                catch (IndexOutOfBoundsException y)
                {
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean removeActualParameterAt(int index)
    {
        boolean result = false;

        // Range-checked, so an out-of-range index returns false instead of throwing.
        if (actualParameters != null && index >= 0 && index < actualParameters.size())
        {
            Expressible oldElement = actualParameters.remove(index);

            if (oldElement != null)
            {
                result = true;
            }
        }
        return result;
    }

    public boolean removeActualParameterIfMatches(int index, Expressible element)
    {
        boolean result = false;

        if (actualParameters != null && element != null && index >= 0 && index < actualParameters.size())
        {
            // Reference comparison: an equal but different object at index is not removed.
            if (actualParameters.get(index) == element)
            {
                result = removeActualParameterAt(index);
            }
        }
        return result;
    }

    public ListIterator actualParameterIteratorAfter(Expressible element)
    {
        ListIterator result = FEmptyListIterator.get();

        if (actualParameters != null && element != null)
        {
            // An element not in the list gives -1 + 1 = 0, so iteration starts at the beginning,
            // as it does for null.
            int index = actualParameters.indexOf(element) + 1;

            result = actualParameters.listIterator(index);
        }
        else if (actualParameters != null && element == null)
        {
            result = actualParameters.listIterator(0);
        }
        return result;
    }

    public ListIterator actualParameterIteratorAt(int index)
    {
        ListIterator result;

        if (actualParameters == null)
        {
            result = FEmptyListIterator.get();
        }
        else
        {
            // Clamped into 0..size: with two parameters, 5 becomes 2 and -1 becomes 0.
            index = Math.max(0, Math.min(index, actualParameters.size()));
            result = actualParameters.listIterator(index);
        }
        return result;
    }

    /**
     * Plain flag, read and written only through its accessors here.
     */
    private boolean expanded;

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public boolean setEnclosingLoop(Loop newEnclosingLoop)
    {
        boolean result = false;

        if (enclosingLoop != newEnclosingLoop)
        {
            enclosingLoop = newEnclosingLoop;
            result = true;
        }
        return result;
    }

    public Loop getEnclosingLoop()
    {
        return enclosingLoop;
    }

    private Template expansion;

    public boolean setExpansion(Template newExpansion)
    {
        boolean result = false;

        if (expansion != newExpansion)
        {
            Template oldExpansion = expansion;

            // The field is cleared before removeEntry is called, so a re-entrant call back into
            // setExpansion from the old template finds nothing to detach.
            if (expansion != null)
            {
                expansion = null;
                oldExpansion.removeEntry(this);
            }
            expansion = newExpansion;
            if (newExpansion != null)
            {
                // addEntry registers this invocation with the new template, keeping both sides in
                // step.
                newExpansion.addEntry(this);
            }
            result = true;
        }
        return result;
    }

    public Template getExpansion()
    {
        return expansion;
    }

    /**
     * callee and declaration are one-way references; their setters return true only when the
     * reference changes.
     */
    private NamedItemSet callee;

    public boolean setCallee(NamedItemSet newCallee)
    {
        boolean result = false;

        if (callee != newCallee)
        {
            callee = newCallee;
            result = true;
        }
        return result;
    }

    public NamedItemSet getCallee()
    {
        return callee;
    }

    private Variable declaration;

    public boolean setDeclaration(Variable newDeclaration)
    {
        boolean result = false;

        if (declaration != newDeclaration)
        {
            declaration = newDeclaration;
            result = true;
        }
        return result;
    }

    public Variable getDeclaration()
    {
        return declaration;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(String.valueOf(super.toString()));

        // Calls getDisplayName on the expansion, so the expansion must be set before toString is
        // used.
        result.append(" EXPAND ").append(getExpansion().getDisplayName());
        return result.toString();
    }

    @Override
    public void dispose()
    {
        // The parameters are cleared and the template entry is removed through setExpansion before
        // the inherited dispose runs.
        clearActualParameters();
        setEnclosingLoop(null);
        setExpansion(null);
        setCallee(null);
        setDeclaration(null);
        super.dispose();
    }

}
