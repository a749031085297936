/*
 * Holds assignments keyed by each assignment's value, kept in insertion order, with the storage
 * created only on first put. Alongside them it carries a list of variables, a two-way set of links
 * to other maps, a domain node, a lock flag, a level and an owning ResultNode. setOwner keeps that
 * owner's source pointing back at this map. copy rebuilds a map of the same runtime class with
 * copied assignments. reset empties every one of these except the lock flag and level.
 */
package com.velmetia.obf.assignment;

import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.tree.Element2;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: Assignment Map</p>
 *
 */
public class AssignmentMap {
    /**
     * Stays null until the first put; every reader treats null as an empty map. As a
     * LinkedHashMap, replacing the value of an existing key keeps that key's original position.
     */
    private java.util.Map assignments;
    private List variables;
    /**
     * Links are kept on both sides: addLink and removeLink update the other map as well.
     */
    private FHashSet links;
    
    private InfoNode domain;
    
    private boolean locked;
    private int level;
    private ResultNode owner;
    
    /**
     * Reports a change only when the stored reference differs from the one displaced. Putting the
     * same object under the same key again returns false.
     */
    protected boolean put(Object key, Assignment assignment) {
        boolean modified = false;
        
        if (assignments == null) {
            assignments = new java.util.LinkedHashMap();
        }
        
        Assignment oldAssignment = (Assignment) assignments.put(key, assignment);
        
        if (oldAssignment != assignment) {
            modified = true;
        }
        
        return modified;
    }
    
    protected boolean putEntry(Map.Entry entry) {
        return put(entry.getKey(), (Assignment) entry.getValue());
    }
    
    /**
     * True only when the key maps to this exact object. A null assignment matches a key that is
     * present with a null value, but not an absent key.
     */
    protected boolean matches(Object key, Assignment assignment) {
        if (assignments != null) {
            if (assignment == null && !assignments.containsKey(key)) {
                return false;
            } else if (assignments.get(key) == assignment) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean hasKey(Object key) {
        if ((assignments != null) && (assignments.containsKey(key))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Keys by keyOf, so a second assignment with an equal value replaces the first and add returns
     * true.
     */
    public boolean add(Assignment assignment) {
        return put(keyOf(assignment), assignment);
    }
    
    public boolean remove(Assignment assignment) {
        return removeEntry(keyOf(assignment), assignment);
    }
    
    /**
     * Removes only when the stored object is identical to the given one. The containsKey check
     * lets a null assignment remove a key mapped to null, while an absent key reports false.
     */
    protected boolean removeEntry(Object key, Assignment assignment) {
        boolean removed = false;
        
        if (assignments != null) {
            Assignment oldAssignment = (Assignment) assignments.get(key);
            
            if (oldAssignment == assignment) {
                if ((oldAssignment != null) || (assignments.containsKey(key))) {
                    assignments.remove(key);
                    removed = true;
                }
            }
        }
        
        return removed;
    }
    
    /**
     * Returns true whenever the key was present, even if it mapped to null.
     */
    public boolean removeKey(Object key) {
        boolean removed = false;
        
        if (assignments != null) {
            removed = assignments.containsKey(key);
            
            if (removed) {
                Assignment assignment = (Assignment) assignments.remove(key);
            }
        }
        
        return removed;
    }
    
    public Assignment getAssignment(Object key) {
        return (assignments == null) ? null : (Assignment) assignments.get(key);
    }
    
    /**
     * The iterator walks the values as they stood when it was made, so the model mapper may add
     * and remove assignments while it walks them.
     */
    public Iterator<Assignment> assignmentIterator() {
        return (assignments == null) ? FEmptyIterator.get() : new java.util.ArrayList<Assignment>(assignments.values()).iterator();
    }
    /**
     * Unlike assignmentIterator this is a live read-only view, so the map must not change while it
     * is being walked.
     */
    public Collection<Assignment> unmodifiableAssignments() {
    	if (assignments == null) {
    		return Collections.emptyList();
    	}
    	return Collections.unmodifiableCollection(assignments.values());
    }
    /**
     * Both this iterator and entryIterator are live over the backing map rather than snapshots.
     */
    public Iterator keyIterator() {
        return (assignments == null) ? FEmptyIterator.get() : assignments.keySet().iterator();
    }
    
    public Iterator entryIterator() {
        return (assignments == null) ? FEmptyIterator.get() : assignments.entrySet().iterator();
    }
    
    public void clearAssignments() {
        if ((assignments != null) && (assignments.size() > 0)) {
            assignments.clear();
        }
    }
    
    public boolean contains(Assignment assignment) {
        return matches(keyOf(assignment), assignment);
    }
    
    public int assignmentCount() {
        return (assignments == null) ? 0 : assignments.size();
    }
    
    public Object keyOf(Assignment assignment) {
        return (assignment == null) ? null : assignment.getValue();
    }
    
    /**
     * Moves an assignment whose value has changed from its old key to keyOf(assignment), placing
     * it at the end of the order. It does nothing unless the assignment is stored under the old
     * key by reference. Any other assignment already under the new key is replaced.
     */
    public void rekey(Object key, Assignment assignment) {
        if ((assignments != null) && (key != keyOf(assignment))) {
            Assignment oldAssignment = (Assignment) assignments.get(key);
            
            if (oldAssignment == assignment) {
                assignments.remove(key);
                
                oldAssignment = (Assignment) assignments.put(keyOf(assignment), assignment);
            }
        }
    }
    
    public boolean setVariables(List variables) {
        boolean modified = false;
        
        if (this.variables != variables) {
            this.variables = variables;
            modified = true;
        }
        
        return modified;
    }
    
    @SuppressWarnings("unchecked")
    public List<Element2> getVariables() {
        return variables;
    }
    
    public AssignmentMap copy() {
        return copyWithAssignments(true);
    }
    
    /**
     * Instantiates the runtime class reflectively, so each subclass needs a no-argument
     * constructor reachable from here; failures are rethrown as RuntimeException. The variables
     * list is shared, not copied. Links, domain, lock, level and owner are not carried over.
     */
    public AssignmentMap copyWithAssignments(boolean copyAssignments) {
        AssignmentMap copy;
        
        try {
            copy = (AssignmentMap) this.getClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        if (copyAssignments) {
            Iterator iter = assignmentIterator();
            
            while (iter.hasNext()) {
                // Each copy recomputes its key from its own value when added.
                copy.add(((Assignment) iter.next()).copy());
            }
        }
        
        copy.setVariables(variables);
        
        return copy;
    }
    
    /**
     * The mutual call ends after one round trip. For a.addLink(b): a adds b, b.addLink(a) adds a,
     * then a.addLink(b) finds b already present and returns false.
     */
    public boolean addLink(AssignmentMap link) {
        boolean modified = false;
        
        if (link != null) {
            if (links == null) {
                links = new FHashSet();
            }
            
            modified = links.add(link);
            
            if (modified) {
                link.addLink(this);
            }
        }
        
        return modified;
    }
    
    public boolean removeLink(AssignmentMap link) {
        boolean modified = false;
        
        if (links != null) {
            if (link != null) {
                modified = links.remove(link);
                
                if (modified) {
                    link.removeLink(this);
                }
            }
        }
        
        return modified;
    }
    
    public void removeAllLinks() {
        Iterator iter = linkIterator();
        
        while (iter.hasNext()) {
            removeLink((AssignmentMap) iter.next());
        }
    }
    
    public boolean hasLink(AssignmentMap link) {
        if ((links != null) && (link != null) && (links.contains(link))) {
            return true;
        } else {
            return false;
        }
    }
    
    public Iterator linkIterator() {
        return (links == null) ? FEmptyIterator.get() : links.iterator();
    }
    
    public int linkCount() {
        return (links == null) ? 0 : links.size();
    }
    
    public boolean setDomain(InfoNode node) {
        boolean modified = false;
        
        if (domain != node) {
            domain = node;
            modified = true;
        }
        
        return modified;
    }
    
    public InfoNode getDomain() {
        return domain;
    }
    
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    public int getLevel() {
        return level;
    }
    
    /**
     * The field is cleared before the old owner's source is reset, so getOwner reads null during
     * that call. The new owner's source is then pointed at this map.
     */
    public boolean setOwner(ResultNode owner) {
        boolean modified = false;
        
        if (this.owner != owner) {
            ResultNode oldOwner = this.owner;
            
            if (this.owner != null) {
                this.owner = null;
                oldOwner.setSource((AssignmentMap) null);
            }
            
            this.owner = owner;
            
            if (owner != null) {
                owner.setSource(this);
            }
            
            modified = true;
        }
        
        return modified;
    }
    
    public ResultNode getOwner() {
        return owner;
    }
    
    /**
     * setOwner(null) runs last, which also resets the previous owner's source to null.
     */
    public void reset() {
        clearAssignments();
        
        setVariables(null);
        
        removeAllLinks();
        setDomain(null);
        setOwner(null);
    }
}
