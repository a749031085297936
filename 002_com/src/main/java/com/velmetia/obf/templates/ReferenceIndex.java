/*
 * Insertion-ordered lookup tables filled while templates are processed: references per owner and
 * name, variable links per name and owner, groups of related templates per member, a set of every
 * name seen, and a map of conventions. All maps and sets are LinkedHash types, so iteration
 * follows the order entries were first added. OptimizingGenerator.clearEntity calls removeEntity
 * for each template it clears, and reset empties every table.
 */
package com.velmetia.obf.templates;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.ast.Template;
import com.velmetia.language.TargetLanguage;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferenceIndex
{
    /**
     * Owner template, then name, then the references recorded under that name.
     */
    private final Map<Template, Map<String, Set<Expressible>>> referencesByOwner =
        new LinkedHashMap<Template, Map<String, Set<Expressible>>>();
    /**
     * Keyed the other way round from referencesByOwner: name first, then owner, then the linked
     * variables.
     */
    private final Map<String, Map<Template, Set<Variable>>> linksByName =
        new LinkedHashMap<String, Map<Template, Set<Variable>>>();
    /**
     * Each template maps to one set per addGroup call that included it, holding the other members
     * of that group.
     */
    private final Map<Template, List<Set<Template>>> groupsByOwner;
    /**
     * No method here adds to it; it is filled through the live map from getConventions and emptied
     * by reset.
     */
    private final Map<String, Convention> conventionsByName;
    private final Set<String> names;
    
    public ReferenceIndex ()
    {
        names = new LinkedHashSet<String>();
        conventionsByName = new LinkedHashMap<String, Convention>();
        groupsByOwner = new LinkedHashMap<Template, List<Set<Template>>>();
    }

    
    /**
     * Each member is stored against a copy of the group without itself: {A,B,C} adds {B,C} under
     * A, {A,C} under B and {A,B} under C. Repeating the call appends another set to each list, and
     * a single-member group stores an empty set.
     */
    public void addGroup (Set<Template> group)
    {
        for (Iterator<Template> iter = group.iterator (); iter.hasNext (); )
        {
            Template t = iter.next ();
            List<Set<Template>> sets = groupsByOwner.get (t);

            if (sets == null)
            {
                sets = new ArrayList<Set<Template>> ();
                groupsByOwner.put (t, sets);
            }

            Set<Template> items = new LinkedHashSet<Template> (group);

            items.remove (t);
            sets.add (items);
        }
    }

    
    public Map<Template, List<Set<Template>>> getGroups ()
    {
        return this.groupsByOwner;
    }
    
    
    /**
     * The reference is stored as given. The name is also recorded in names, which
     * only reset empties, not removeEntity.
     */
    public void addReference (Template owner, String name, Expressible reference)
    {
        Map<String, Set<Expressible>> items = referencesByOwner.get (owner);
        
        if (items == null)
        {
            items = new LinkedHashMap<String, Set<Expressible>> ();
            referencesByOwner.put (owner, items);
        }
        
        Set<Expressible> refs = items.get (name);
        
        if (refs == null)
        {
            refs = new LinkedHashSet<Expressible> ();
            items.put (name, refs);
        }
        
        refs.add (reference);
        this.names.add (name);
    }
    
    
    /**
     * Argument order differs from addReference, with the link before the name. A variable already
     * linked for that name and owner is not added again.
     */
    public void addLink (Template owner, Variable link, String name)
    {
        Map<Template, Set<Variable>> items = linksByName.get (name);
        
        if (items == null)
        {
            items = new LinkedHashMap<Template, Set<Variable>> ();
            linksByName.put (name, items);
        }
        
        Set<Variable> links = items.get (owner);
        
        if (links == null)
        {
            links = new LinkedHashSet<Variable> ();
            items.put (owner, links);
        }
        
        links.add (link);
    }
    
    
    public void removeEntity (Template entity)
    {
        referencesByOwner.remove (entity);
        
        // The entity's entry is removed from each per-name map, but a per-name map left empty
        // stays in linksByName.
        for (Iterator<Map<Template, Set<Variable>>> iter = linksByName.values ().iterator (); iter.hasNext (); )
        {
            Map<Template, Set<Variable>> items = iter.next ();
            
            items.remove (entity);
        }
        
        // Groups are dropped by language, not by entity: every owner whose getTargetLanguage() is
        // the same object (==) as the entity's loses its whole list, and the entity stays inside
        // sets held by owners with another language.
        TargetLanguage language = entity.getTargetLanguage ();
        // Matching owners are collected first and removed afterwards, because removing through the
        // map while iterating its keySet would throw ConcurrentModificationException.
        List<Template> items = new ArrayList<Template> ();
        
        for (Iterator<Template> iter = this.groupsByOwner.keySet ().iterator (); iter.hasNext (); )
        {
            Template item = iter.next ();
            
            if (item.getTargetLanguage () == language)
            {
                items.add (item);
            }
        }
        
        for (Iterator<Template> iter = items.iterator (); iter.hasNext (); )
        {
            Template item = iter.next ();
            
            this.groupsByOwner.remove (item);            
        }
    }
    
    
    /**
     * Getters return the live maps and set, so changes made by callers go straight into the index.
     */
    public Map<Template, Map<String, Set<Expressible>>> getReferences ()
    {
        return this.referencesByOwner;
    }
    
    
    public Set<String> getNames ()
    {
        return this.names;
    }
    
    
    public Map<String, Map<Template, Set<Variable>>> getLinks ()
    {
        return this.linksByName;
    }
    
    
    public Map<String, Convention> getConventions ()
    {
        return this.conventionsByName;
    }
    
    
    /**
     * The only method that empties names and conventionsByName.
     */
    public void reset ()
    {
        names.clear ();
        conventionsByName.clear ();
        referencesByOwner.clear ();
        linksByName.clear ();
        groupsByOwner.clear ();
    }
}
