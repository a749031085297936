/*
 * Models a conditional statement as a tree node holding a condition, a term, an ordered list of
 * else-if entries, an optional else entry, a location and two flags. The condition, each else-if
 * entry and the else entry are linked both ways. The setters and list methods call setThird or
 * setSecond on the child with this node when attaching it, and with null when detaching it; term
 * and location are plain references. The else-if list is created on first insert, and every query
 * treats a missing list as empty. dispose detaches all linked children before the inherited
 * cleanup, and copy builds a deep copy.
 */
package com.velmetia.ast;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.ChainPropagator;
import com.velmetia.obf.match.SelectorHandler;
import com.velmetia.obf.matcher.MatchStrategy;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.util.Iterator;
import java.util.ListIterator;

public class IfStatement
    extends TreeNode
{
    private static final long serialVersionUID = 1L;

    /**
     * Both descriptors are static and shared by every IfStatement. getFactory returns the first
     * and getAltFactory the second, and each stays null until its setter is called.
     */
    private static SelectorHandler statementDescriptor;

    private static ChainPropagator alternateDescriptor;

    public static void setStatementDescriptor(SelectorHandler factory)
    {
        statementDescriptor = factory;
    }

    public static SelectorHandler getStatementDescriptor()
    {
        return statementDescriptor;
    }

    /**
     * The parameter shares its name with the other static field but is stored in
     * alternateDescriptor.
     */
    public static void setAlternateDescriptor(ChainPropagator statementDescriptor)
    {
        alternateDescriptor = statementDescriptor;
    }

    @Override
    public AbstractRule<? extends TreeNode> getFactory()
    {
        return statementDescriptor;
    }

    @Override
    public AbstractRule<? extends TreeNode> getAltFactory()
    {
        return alternateDescriptor;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T argument)
    {
        visitor.visit(this, argument);
    }

    /**
     * Deep copy that copies term, condition, every else-if entry and the else entry, and
     * attaches each copy as a child. Location is not carried over. term and condition must be
     * non-null, or the copy call throws NullPointerException.
     */
    public IfStatement copyIfStatement()
    {
        IfStatement result = new IfStatement();

        result.setNegated(negated);
        result.setElseIfAllowed(elseIfAllowed);
        {
            TermWrapper termCopy = term.copyTermWrapper();

            // Children are appended in the order term, condition, else-ifs, else. This fixes
            // the child order of the copy.
            result.appendChild(termCopy);
            result.setTerm(termCopy);
        }
        {
            // copy() is declared to return TreeNode, so the cast relies on a Block2 copying itself
            // as a Block2.
            Block2 conditionCopy = (Block2) condition.copy();

            result.appendChild(conditionCopy);
            result.setCondition(conditionCopy);
        }
        // Each else-if entry is copied in list order and added through addElseIfStatement, so the
        // copy keeps the same order and every copied entry gets its back-link to the new node.
        if (elseIfStatements != null)
        {
            for (PairNode entry : elseIfStatements)
            {
                PairNode entryCopy = entry.copyPairNode();

                result.appendChild(entryCopy);
                result.addElseIfStatement(entryCopy);
            }
        }
        if (elseStatement != null)
        {
            // The else copy is linked through setElseStatement, which calls setSecond on it with
            // the new node.
            LinkedPair elseStatementCopy = elseStatement.copyLinkedPair();

            result.appendChild(elseStatementCopy);
            result.setElseStatement(elseStatementCopy);
        }
        return result;
    }

    /**
     * Two-way link: the condition is told its owner through setThird, and setCondition keeps both
     * ends consistent.
     */
    private Block2 condition;

    public boolean setCondition(Block2 newCondition)
    {
        boolean result = false;

        // Returns true only when a different reference is set; setting the current condition again
        // changes nothing and returns false.
        if (condition != newCondition)
        {
            Block2 oldCondition = condition;

            if (condition != null)
            {
                // The field is cleared before the old condition is unlinked, so a re-entrant
                // setCondition call made from setThird finds nothing left to detach and cannot
                // loop.
                condition = null;
                oldCondition.setThird(null);
            }
            condition = newCondition;
            if (newCondition != null)
            {
                newCondition.setThird(this);
            }
            result = true;
        }
        return result;
    }

    public Block2 getCondition()
    {
        return condition;
    }

    /**
     * Stays null until the first insert; every read method below answers as for an empty list
     * while it is null.
     */
    private FLinkedList<PairNode> elseIfStatements;

    public boolean addElseIfStatement(PairNode newElement)
    {
        boolean result = false;

        // Null and entries already in the list are rejected. Adding the same entry twice returns
        // true the first time and false the second, with only one back-link set.
        if (newElement != null && !containsElseIfStatement(newElement))
        {
            if (elseIfStatements == null)
            {
                elseIfStatements = new FLinkedList<PairNode>();
            }
            result = elseIfStatements.add(newElement);
            if (result)
            {
                newElement.setThird(this);
            }
        }
        return result;
    }

    public boolean removeElseIfStatement(PairNode element)
    {
        boolean result = false;

        if (elseIfStatements != null && element != null)
        {
            result = elseIfStatements.remove(element);
            // Only an entry that was actually removed has its back-link cleared; an entry that was
            // not in this list is left untouched.
            if (result)
            {
                element.setThird(null);
            }
        }
        return result;
    }

    public void clearElseIfStatements()
    {
        // Goes through removeElseIfStatement for each entry so that every removed entry also loses
        // its back-link, rather than emptying the list in one call.
        Iterator<PairNode> itr = elseIfStatementIterator();

        while (itr.hasNext())
        {
            PairNode element = itr.next();

            removeElseIfStatement(element);
        }
    }

    public boolean containsElseIfStatement(PairNode element)
    {
        boolean result;

        if (elseIfStatements == null || element == null)
        {
            result = false;
        }
        else
        {
            result = elseIfStatements.contains(element);
        }
        return result;
    }

    public ListIterator<PairNode> elseIfStatementIterator()
    {
        ListIterator<PairNode> result;

        if (elseIfStatements == null)
        {
            result = FEmptyListIterator.get();
        }
        else
        {
            result = elseIfStatements.listIterator();
        }
        return result;
    }

    public int getElseIfStatementCount()
    {
        int result;

        if (elseIfStatements == null)
        {
            result = 0;
        }
        else
        {
            result = elseIfStatements.size();
        }
        return result;
    }

    public PairNode getFirstElseIfStatement()
    {
        PairNode result;

        if (elseIfStatements == null)
        {
            result = null;
        }
        else if (elseIfStatements.size() == 0)
        {
            result = null;
        }
        else
        {
            result = elseIfStatements.getFirst();
        }
        return result;
    }

    public PairNode getLastElseIfStatement()
    {
        PairNode result;

        if (elseIfStatements == null)
        {
            result = null;
        }
        else if (elseIfStatements.size() == 0)
        {
            result = null;
        }
        else
        {
            result = elseIfStatements.getLast();
        }
        return result;
    }

    public PairNode getElseIfStatementAt(int index)
    {
        PairNode result;

        // Out-of-range indexes throw IllegalArgumentException rather than
        // IndexOutOfBoundsException. With no list the count is 0, so every index throws.
        if (index < 0 || index >= getElseIfStatementCount())
        {
            throw new IllegalArgumentException("getElseIfStatementsAt(" + index + ")");
        }
        result = elseIfStatements.get(index);
        return result;
    }

    public int indexOfElseIfStatement(PairNode o)
    {
        int result;

        // These lookups return -1, false or null when the list was never created, and otherwise
        // delegate to FLinkedList.
        if (elseIfStatements == null)
        {
            result = -1;
        }
        else
        {
            result = elseIfStatements.indexOf(o);
        }
        return result;
    }

    public int indexOfElseIfStatementFrom(PairNode o, int startIndex)
    {
        int result;

        if (elseIfStatements == null)
        {
            result = -1;
        }
        else
        {
            result = elseIfStatements.indexOf(o, startIndex);
        }
        return result;
    }

    public int lastIndexOfElseIfStatement(PairNode o)
    {
        int result;

        if (elseIfStatements == null)
        {
            result = -1;
        }
        else
        {
            result = elseIfStatements.lastIndexOf(o);
        }
        return result;
    }

    public int lastIndexOfElseIfStatementFrom(PairNode o, int startIndex)
    {
        int result;

        if (elseIfStatements == null)
        {
            result = -1;
        }
        else
        {
            result = elseIfStatements.lastIndexOf(o, startIndex);
        }
        return result;
    }

    public boolean isElseIfStatementBefore(PairNode o1, PairNode o2)
    {
        boolean result;

        if (elseIfStatements == null)
        {
            result = false;
        }
        else
        {
            result = elseIfStatements.isBefore(o1, o2);
        }
        return result;
    }

    public boolean isElseIfStatementAfter(PairNode o1, PairNode o2)
    {
        boolean result;

        if (elseIfStatements == null)
        {
            result = false;
        }
        else
        {
            result = elseIfStatements.isAfter(o1, o2);
        }
        return result;
    }

    public PairNode getNextElseIfStatement(PairNode o)
    {
        PairNode result;

        if (elseIfStatements == null)
        {
            result = null;
        }
        else
        {
            result = elseIfStatements.getNextOf(o);
        }
        return result;
    }

    public PairNode getNextElseIfStatementFrom(PairNode o, int startIndex)
    {
        PairNode result;

        if (elseIfStatements == null)
        {
            result = null;
        }
        else
        {
            result = elseIfStatements.getNextOf(o, startIndex);
        }
        return result;
    }

    public PairNode getPreviousElseIfStatement(PairNode o)
    {
        PairNode result;

        if (elseIfStatements == null)
        {
            result = null;
        }
        else
        {
            result = elseIfStatements.getPreviousOf(o);
        }
        return result;
    }

    public PairNode getPreviousElseIfStatementFrom(PairNode o, int startIndex)
    {
        PairNode result;

        if (elseIfStatements == null)
        {
            result = null;
        }
        else
        {
            result = elseIfStatements.getPreviousOf(o, startIndex);
        }
        return result;
    }

    public boolean insertElseIfStatementAfter(PairNode element, PairNode newElement)
    {
        boolean result = false;

        if (elseIfStatements != null)
        {
            // If element is not in the list, indexOf gives -1 and the new entry is inserted at
            // index 0, the front. With no list at all, nothing is inserted and false is returned.
            int index = elseIfStatements.indexOf(element);

            result = insertElseIfStatementAt(index + 1, newElement);
        }
        return result;
    }

    public boolean insertElseIfStatementBefore(PairNode element, PairNode newElement)
    {
        boolean result = false;

        if (elseIfStatements != null)
        {
            // If element is missing, index is -1; insertElseIfStatementAt then gets
            // IndexOutOfBoundsException from add, catches it and returns false.
            int index = elseIfStatements.indexOf(element);

            result = insertElseIfStatementAt(index, newElement);
        }
        return result;
    }

    public boolean insertElseIfStatementAt(int index, PairNode newElement)
    {
        boolean result = false;

        if (newElement != null)
        {
            if (elseIfStatements == null)
            {
                elseIfStatements = new FLinkedList<PairNode>();
            }
            // An entry already in the list is moved rather than duplicated; false is returned when
            // it already sits at index.
            int oldIndex = indexOfElseIfStatement(newElement);

            if (oldIndex != index)
            {
                try
                {
                    // Removal happens before the insert, so index counts positions in the
                    // shortened list. For [a, b, c], inserting c at 0 removes it from 2 and gives
                    // [c, a, b].
                    if (oldIndex > -1)
                    {
                        elseIfStatements.remove(oldIndex);
                    }
                    elseIfStatements.add(index, newElement);
                    // Only a newly added entry gets its back-link; a moved entry already has it.
                    if (oldIndex < 0)
                    {
                        newElement.setThird(this);
                    }
                    result = true;
                }
                catch (IndexOutOfBoundsException y)
                {
                    // On a bad index, a moved entry is put back at its old position, so the list
                    // ends as it started; a list created lazily above still remains.
                    if (oldIndex > -1)
                    {
                        elseIfStatements.add(oldIndex, newElement);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean setElseIfStatementAt(int index, PairNode newElement)
    {
        boolean result = false;

        if (newElement != null)
        {
            if (elseIfStatements == null)
            {
                elseIfStatements = new FLinkedList<PairNode>();
            }
            int oldIndex = indexOfElseIfStatement(newElement);

            if (oldIndex != index)
            {
                try
                {
                    // set replaces the entry at index and returns it; then the new entry's earlier
                    // slot, if any, is removed. For [a, b, c], setting c at 0 gives [c, b, c] and
                    // then [c, b], and a loses its back-link.
                    PairNode oldElement = elseIfStatements.set(index, newElement);

                    if (oldIndex > -1)
                    {
                        elseIfStatements.remove(oldIndex);
                    }
                    if (oldElement != newElement)
                    {
                        if (oldElement != null)
                        {
                            oldElement.setThird(null);
                        }
                        if (oldIndex < 0)
                        {
                            newElement.setThird(this);
                        }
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

    public boolean removeElseIfStatementAt(int index)
    {
        boolean result = false;

        // The range check means this never throws; an index outside 0..size-1 returns false.
        if (elseIfStatements != null && index >= 0 && index < elseIfStatements.size())
        {
            PairNode oldElement = elseIfStatements.remove(index);

            if (oldElement != null)
            {
                oldElement.setThird(null);
                result = true;
            }
        }
        return result;
    }

    public boolean removeElseIfStatementIfMatches(int index, PairNode element)
    {
        boolean result = false;

        if (elseIfStatements != null && element != null && index >= 0 && index < elseIfStatements.size())
        {
            // Compares by reference, so an equal but different entry at index is not removed.
            if (elseIfStatements.get(index) == element)
            {
                result = removeElseIfStatementAt(index);
            }
        }
        return result;
    }

    public ListIterator elseIfStatementIteratorAfter(PairNode element)
    {
        ListIterator result = FEmptyListIterator.get();

        if (elseIfStatements != null && element != null)
        {
            // An element not in the list gives index -1 + 1 = 0, so iteration starts at the
            // beginning, the same as passing null.
            int index = elseIfStatements.indexOf(element) + 1;

            result = elseIfStatements.listIterator(index);
        }
        else if (elseIfStatements != null && element == null)
        {
            result = elseIfStatements.listIterator(0);
        }
        return result;
    }

    public ListIterator elseIfStatementIteratorAt(int index)
    {
        ListIterator result;

        if (elseIfStatements == null)
        {
            result = FEmptyListIterator.get();
        }
        else
        {
            // The index is clamped into 0..size. With three entries, 7 becomes 3 (iterator at the
            // end) and -2 becomes 0.
            index = Math.max(0, Math.min(index, elseIfStatements.size()));
            result = elseIfStatements.listIterator(index);
        }
        return result;
    }

    /**
     * Two-way link like condition, but kept through setSecond instead of setThird.
     */
    private LinkedPair elseStatement;

    public boolean setElseStatement(LinkedPair newElement)
    {
        boolean result = false;

        if (elseStatement != newElement)
        {
            LinkedPair oldElement = elseStatement;

            if (elseStatement != null)
            {
                // Cleared before unlinking for the same re-entrancy reason as in setCondition.
                elseStatement = null;
                oldElement.setSecond(null);
            }
            elseStatement = newElement;
            if (newElement != null)
            {
                newElement.setSecond(this);
            }
            result = true;
        }
        return result;
    }

    public LinkedPair getElseStatement()
    {
        return elseStatement;
    }

    private TermWrapper term;

    /**
     * This stores term only. Unlike condition, no back-link is maintained.
     */
    public boolean setTerm(TermWrapper newTerm)
    {
        boolean result = false;

        if (term != newTerm)
        {
            term = newTerm;
            result = true;
        }
        return result;
    }

    public TermWrapper getTerm()
    {
        return term;
    }

    /**
     * Plain reference; setLocation returns true only when the reference changes.
     */
    private MatchStrategy location;

    public boolean setLocation(MatchStrategy newLocation)
    {
        boolean result = false;

        if (location != newLocation)
        {
            location = newLocation;
            result = true;
        }
        return result;
    }

    public MatchStrategy getLocation()
    {
        return location;
    }

    private boolean negated;

    public void setNegated(boolean negated)
    {
        this.negated = negated;
    }

    public boolean isNegated()
    {
        return negated;
    }

    private boolean elseIfAllowed;

    public void setElseIfAllowed(boolean elseIfAllowed)
    {
        this.elseIfAllowed = elseIfAllowed;
    }

    public boolean isElseIfAllowed()
    {
        return elseIfAllowed;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(100);

        result.append("IfStatement#").append(Integer.toHexString(hashCode()));
        result.append(" (");
        // When term or its operand is missing, the output ends in empty parentheses, e.g.
        // "IfStatement#1f ()".
        if (getTerm() != null)
        {
            // The operand is appended through its own toString.
            Expressible expression = getTerm().getOperand();

            if (expression != null)
            {
                result.append(expression);
            }
        }
        result.append(")");
        return result.toString();
    }

    @Override
    public void dispose()
    {
        // Condition, else-ifs and else are unlinked first, so each child's back-link is cleared
        // before the inherited dispose runs; term and location are only dropped.
        setCondition(null);
        clearElseIfStatements();
        setElseStatement(null);
        setTerm(null);
        setLocation(null);
        super.dispose();
    }

    @Override
    public TreeNode copy()
    {
        // Delegates to copyIfStatement, so the tree-level copy is the deep copy.
        return copyIfStatement();
    }

}
