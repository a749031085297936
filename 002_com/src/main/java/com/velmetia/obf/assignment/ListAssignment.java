/*
 * An assignment over a Loop formula that holds an ordered list of CompositeAssignment items, one
 * per list entry. Within an AssignmentMap it is keyed by the formula itself. When no explicit
 * target is set, its target is the formula's graph. The item list is created lazily and rejects
 * null and items it already contains. The methods navigate the list by index or by neighbour, and
 * insert, move, replace or remove items. copy returns a new ListAssignment whose items are copies
 * of these.
 */
package com.velmetia.obf.assignment;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * <p>Title: List Assignment</p>
 *
 */
public class ListAssignment extends Assignment {
    private Loop formula;
    
    /**
     * Null until the first item is added or inserted; each reader treats null as an empty list.
     */
    private FLinkedList items;
    
    @SuppressWarnings("unchecked")
    public ListAssignment copyItems() {
    	ListAssignment copy = null;
        Loop formula = getFormula();
       
        if (formula != null) {
	        copy = new ListAssignment();
	        copy.setMutable(isMutable());
	            
	        copy.setFormula(formula);
        }
        
        for (Iterator<CompositeAssignment> iter = itemIterator(); iter.hasNext();) {
            CompositeAssignment item = iter.next();
         
            CompositeAssignment listItem = item.copyWithExpression();
         
            if (listItem != null && copy != null) {
            	copy.addItem(listItem);
            }
        }
           
        return copy;
    }
    
    public boolean setFormula(Loop formula) {
        boolean modified = false;
        
        if (this.formula != formula) {
            this.formula = formula;
            modified = true;
        }
        
        return modified;
    }
    
    public Loop getFormula() {
        return formula;
    }
    
    @SuppressWarnings("unchecked")
    public Expressible getTarget() {
    	Expressible result = super.getTarget();
    	
    	if (result != null) {
    		return result;
    	} else {
    		return getFormula().getGraph();
    	}
    }
    
    @SuppressWarnings("unchecked")
    Object getValue() {
        return getFormula();
    }
    
    public boolean addItem(CompositeAssignment item) {
        boolean modified = false;
        
        // Rejects null and any item that items.contains already finds, so the list holds no
        // duplicates under that comparison.
        if (item != null && !containsItem(item)) {
            if (items == null) {
                items = new FLinkedList();
            }
            
            modified = items.add(item);
        }
        
        return modified;
    }
    
    public boolean removeItem(CompositeAssignment item) {
        boolean modified = false;
        
        if ((items != null) && (item != null)) {
            modified = items.remove(item);
        }
        
        return modified;
    }
    
    public void clearItems() {
        if ((items != null) && (items.size() > 0)) {
            items.clear();
        }
    }
    
    public boolean containsItem(CompositeAssignment item) {
        if ((items != null) && (item != null)) {
            if (items.contains(item)) {
                return true;
            }
        }
        
        return false;
    }
    
    public ListIterator<CompositeAssignment> itemIterator() {
        return (items == null) ? FEmptyListIterator.get() : items.listIterator();
    }
    
    public int itemCount() {
        return (items == null) ? 0 : items.size();
    }
    
    public CompositeAssignment getFirstItem() {
        if (items == null) 	 return null;
        else if(items.size()==0) return null;
        
        return (CompositeAssignment) items.getFirst();
    }
    
    public CompositeAssignment getLastItem() {
        if (items == null) 	 return null;
        else if(items.size()==0) return null;
        
        return (CompositeAssignment) items.getLast();
    }
    
    /**
     * Valid indexes run from 0 to itemCount minus 1. Anything else, including any index while the
     * list is empty, throws IllegalArgumentException.
     */
    public CompositeAssignment getItemAt(int index) {
        if ((index >= 0) && (index < itemCount())) {
            return (CompositeAssignment) items.get(index);
        } else {
            throw new IllegalArgumentException("getListAssignmentContainerAt("+index+")");
        }
    }
    
    public int indexOfItem(CompositeAssignment item) {
        return (items == null) ? -1 : items.indexOf(item);
    }
    
    public int indexOfItemFrom(CompositeAssignment item, int startIndex) {
        return (items == null) ? -1 : items.indexOf(item, startIndex);
    }
    
    public int lastIndexOfItem(CompositeAssignment item) {
        return (items == null) ? -1 : items.lastIndexOf(item);
    }
    
    public int lastIndexOfItemFrom(CompositeAssignment item, int startIndex) {
        return (items == null) ? -1 : items.lastIndexOf(item, startIndex);
    }
    
    public boolean isBeforeItem(CompositeAssignment first, CompositeAssignment second) {
        if (items == null) {
            return false;
        } else {
            return items.isBefore(first, second);
        }
    }
    
    public boolean isAfterItem(CompositeAssignment first, CompositeAssignment second) {
        if (items == null) {
            return false;
        } else {
            return items.isAfter(first, second);
        }
    }
    
    public CompositeAssignment getNextItem(CompositeAssignment item) {
        if (items == null) {
            return null;
        } else {
            return (CompositeAssignment) items.getNextOf(item);
        }
    }
    
    public CompositeAssignment getNextItemFrom(CompositeAssignment item, int startIndex) {
        if (items == null) {
            return null;
        } else {
            return (CompositeAssignment) items.getNextOf(item, startIndex);
        }
    }
    
    public CompositeAssignment getPreviousItem(CompositeAssignment item) {
        if (items == null) {
            return null;
        } else {
            return (CompositeAssignment) items.getPreviousOf(item);
        }
    }
    
    public CompositeAssignment getPreviousItemFrom(CompositeAssignment item, int startIndex) {
        if (items == null) {
            return null;
        } else {
            return (CompositeAssignment) items.getPreviousOf(item, startIndex);
        }
    }
    
    /**
     * If the reference item is absent, indexOf gives -1, so the new container goes to the front.
     * When the list was never created this returns false without inserting.
     */
    public boolean insertAfter(CompositeAssignment item, CompositeAssignment container) {
        boolean result = false;
        
        if (items != null) {
            result = insertItemAt(items.indexOf(item)+1, container);
        }
        
        return result;
    }
    
    /**
     * If the reference item is absent, the index is -1. insertItemAt then hits
     * IndexOutOfBoundsException and returns false, leaving the list unchanged.
     */
    public boolean insertBefore(CompositeAssignment item, CompositeAssignment container) {
        boolean result = false;
        
        if (items != null) {
            result = insertItemAt(items.indexOf(item), container);
        }
        
        return result;
    }
    
    /**
     * Moves an item that is already present; the index is applied after its removal. For example,
     * with [A,B,C], insertItemAt(2, A) removes A to give [B,C], then yields [B,C,A]. The same
     * index returns false with no change. An out-of-range index puts the item back at its old
     * position and returns false.
     */
    public boolean insertItemAt(int index, CompositeAssignment item) {
        boolean result = false;
        
        if (item != null) {
            if (items == null) {
                items = new FLinkedList();
            }
            
            int oldIndex = indexOfItem(item);
            
            if (oldIndex != index) {
                try {
                    if (oldIndex > -1) {
                        items.remove(oldIndex);
                    }
                    items.add(index, item);
                    result = true;
                } catch (IndexOutOfBoundsException e) {
                    if (oldIndex > -1) {
                        items.add(oldIndex, item);
                    }
                    return false;
                }
            }
        }
        
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public boolean replaceItemAt(int index, CompositeAssignment item) {
        boolean result = false;
        
        if (item != null) {
            if (items == null) {
                items = new FLinkedList();
            }
            
            int oldIndex = indexOfItem(item);
            
            if (oldIndex != index) {
                try {
                    CompositeAssignment oldItem = (CompositeAssignment) items.set(index, item);
                    
                    if (oldIndex > -1) {
                        items.remove(oldIndex);
                    }
                    
                    if (oldItem != item) {
                        result = true;
                    }
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            }
        }
        
        return result;
    }
    
    public boolean removeItemAt(int index) {
        boolean modified = false;
        
        // Out-of-range indexes are ignored and return false instead of throwing.
        if ((items != null) && (index >= 0) && (index < items.size())) {
            CompositeAssignment item = (CompositeAssignment) items.remove(index);
            
            if (item != null) {
                modified = true;
            }
        }
        
        return modified;
    }
    
    public boolean removeItemIfAt(int index, CompositeAssignment item) {
        boolean modified = false;
        
        if ((items != null) && (item != null)) {
            if ((index >= 0) && (index < items.size())) {
                // Compares by reference, so the item is removed only if this exact object sits at
                // the index.
                if ((CompositeAssignment) items.get(index) == item) {
                    modified = removeItemAt(index);
                }
            }
        }
        
        return modified;
    }
    /**
     * A null afterItem starts from the beginning. An afterItem not in the list gives indexOf -1,
     * so iteration also starts at index 0.
     */
    public ListIterator itemIteratorAfter(CompositeAssignment afterItem) {
        ListIterator iteratorAfter = FEmptyListIterator.get();
        
        if ((items != null) && (afterItem != null)) {
            int index = items.indexOf(afterItem);
            iteratorAfter = items.listIterator(index+1);
        } else if ((items != null) && (afterItem == null)) {
            iteratorAfter = items.listIterator(0);
        }
        
        return iteratorAfter;
    }
    
    public ListIterator itemIteratorAt(int startIndex) {
        // Clamps the start into range. With 3 items, 7 becomes 3 (an exhausted iterator) and -2
        // becomes 0.
        return (items == null) ? FEmptyListIterator.get() :
            items.listIterator(Math.max(0, Math.min(startIndex, items.size())));
    }
    
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Needs a formula to be set; items are then numbered from #0 and separated by semicolons.
        result.append("ListAssignment: '" + formula.getGraph().getCache() + "': ");
        
        int i = 0;
        for (ListIterator iter = itemIterator(); iter.hasNext();) {
            CompositeAssignment item = (CompositeAssignment) iter.next();
            
            result.append("#" + (i++) + " - " + item.toString());
            if (iter.hasNext()) {
                result.append("; ");
            }
        }
        
        return result.toString();
    }
    
    /**
     * Drops the formula and items, then the base clear resets the explicit target to null.
     */
    public void clear() {
        setFormula(null);
        clearItems();
        
        super.clear();
    }
    
    public Assignment copy() {
        return copyItems();
    }
}
