/*
 * Abstract base for template generators that hold an ordered chain of AssignmentStrategy
 * optimizers and run it over a template and its expansions. The constructor calls buildChain to
 * fill the chain and, when the USE_CONSTRAINTS_KEY preference is on, stores the rule bases from
 * StrategyLoader as sources. runOptimizers is gated by a plugin preference, walks the chain in
 * list order and then calls every registered TemplateListener. The chain-editing methods tell
 * optimizers about membership through supports(this) when they join and supports(null) when they
 * leave. clearEntity resets a template tree using the host's factory and the optional
 * ReferenceIndex, and subclasses supply expand and shouldProcess.
 */
package com.velmetia.obf.templates;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.config.TemplateLoader;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.mapping.StrategyLoader;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.ast.MemberHandler;
import com.velmetia.ast.Reference;
import com.velmetia.obf.optimizer.AssignmentRemover;
import com.velmetia.obf.optimizer.AssignmentStrategy;
import com.velmetia.obf.optimizer.BasicOptimizer;
import com.velmetia.obf.optimizer.BlockNodeOptimizer;
import com.velmetia.obf.optimizer.BooleanSimplifier;
import com.velmetia.obf.optimizer.ConditionFolder;
import com.velmetia.obf.optimizer.ConventionAnalyzer;
import com.velmetia.obf.optimizer.ConventionApplier;
import com.velmetia.obf.optimizer.EntryPathOrderer;
import com.velmetia.obf.optimizer.MutabilityChecker;
import com.velmetia.obf.optimizer.RedundantRemover;
import com.velmetia.obf.optimizer.ScopedAliasAnalyzer;
import com.velmetia.obf.optimizer.StateMachineOptimizer;
import com.velmetia.obf.optimizer.StrategyAssigner;
import com.velmetia.obf.optimizer.TextJoinVisitor;
import com.velmetia.obf.optimizer.TextNodeOptimizer;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FHashSet;
import de.upb.tools.fca.FLinkedList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.SubMonitor;

public abstract class OptimizingGenerator
{	
    /**
     * Created on the first addListener call; null means no listener was ever added, and every
     * reader checks for that.
     */
    private FHashSet<TemplateListener> listeners;
    private List<RuleBase> sources;
    /**
     * List order is run order in runOptimizers. The list is created lazily by addOptimizer,
     * insertOptimizerAt or setOptimizerAt, while insertAfter and insertBefore do nothing until it
     * exists.
     */
    private FLinkedList<AssignmentStrategy<BaseSetContainer>> optimizers;
    /**
     * Two-way link: setHost keeps the loader's store pointing back here, and clearEntity needs the
     * host to reach the parser.
     */
    private TemplateLoader host;
    /**
     * Optional; when set, clearEntity removes each cleared template from it.
     */
    private ReferenceIndex index;
    /**
     * After construction this is the same TextNodeOptimizer instance that buildChain places in the
     * chain.
     */
    private TextNodeOptimizer settings;
    
    
    public OptimizingGenerator ()
    {
        super ();
        
        // Kept ahead of buildChain; placed after it, this line would wipe the TextNodeOptimizer
        // that buildChain stores through setSettings.
        settings = null;
        index = null;
        buildChain ();
		
		// The chain is built either way; this preference (default false) only decides whether rule
		// bases are loaded as sources.
		if (!ReversePreferences.getInstance ().getBoolean (StrategyLoader.USE_CONSTRAINTS_KEY, false))
		{
			return;
		}
		
		StrategyLoader loader = new StrategyLoader ();
		List<RuleBase> sources = loader.loadStrategies ();
        
        // A null result from loadStrategies leaves sources null instead of storing it.
        if (sources != null)
        {
            setSources (sources);
        }
    }

    
    /**
     * Rejects null; a listener already in the set is not added twice, and the call then returns
     * false.
     */
    public boolean addListener (TemplateListener listener)
    {
        boolean ret = false;

        if (listener != null)
        {
            if (listeners == null)
            {
                listeners = new FHashSet<TemplateListener> ();
            }

            ret = listeners.add (listener);
        }

        return ret;
    }
    
    
    public boolean removeListener (TemplateListener listener)
    {
        boolean ret = false;

        if (listeners != null && listener != null)
        {
            ret = listeners.remove (listener);
        }

        return ret;
    }
	
	
	/**
	 * Empties the set but keeps the instance, so listeners stays non-null once created.
	 */
	public void clearListeners ()
	{
		if (listeners == null)
		{
			return;
		}
		
		if (listeners.size () > 0)
		{
			listeners.clear ();
		}
	}
	
	
	public boolean containsListener (TemplateListener listener)
	{
		if (listeners != null && listener != null)
		{
			if (listeners.contains (listener))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Never returns null: when no set exists yet it hands back an empty iterator.
	 */
	public Iterator getListeners ()
	{
	    return listeners == null ? FEmptyIterator.<TemplateListener>get () : listeners.iterator ();
	}
    
    
    public int getListenerCount ()
    {
        return listeners == null ? 0 : listeners.size ();
    }
    
    
    /**
     * Starts with an empty visited set, so each template reached through tags is cleared at most
     * once per call.
     */
    public final void clearEntity (Template entity, boolean recursive)
    {
        clearEntityRecursive (entity, new HashSet<Template> (), recursive);
    }
    
    
    /**
     * Marks the entity visited before clearing, so a cycle through tags stops when it comes back:
     * if A's tag holds B and B's tag holds A, clearing A visits B, whose recursion finds A already
     * in the set and returns. Precondition: getHost() is non-null and its factory is a
     * ReverseFrontendParser, or the cast and call below fail. The visited set is shared down the
     * recursion and relies on Template equals/hashCode.
     */
    public void clearEntityRecursive (Template entity, Set<Template> clearedTemplates, boolean recursive)
    {
        if (clearedTemplates.contains (entity))
        {
            return;
        }
        
        clearedTemplates.add (entity);
        // Resets scalar state to defaults: flags off, priority and depth 0, timestamp 0, position
        // -1, and convention, class handler and parent cleared.
        entity.setEmpty (false);
        entity.setInline (false);
        entity.setPriority (0);
        entity.setConvention ((Convention)null);
        entity.setTimestamp (0l);
        entity.setDirty (false);
        entity.setClassHandler ((ClassHandler)null);
        entity.setPosition (-1);
        entity.setParent ((Template)null);
        entity.setDepth (0);
        entity.setFinal (false);
        entity.clearBindings ();
        entity.clearAttributes ();
        entity.clearParameters ();
        entity.getLiterals ().clear ();                
        entity.getClassHandlers ().clear ();                
        entity.getChildren ().clear ();                
        entity.getMetadata ().clear ();                
        // The template engine gets the entity only after its fields and collections are emptied,
        // so it sees the cleared state.
        ReversePlugin.getInstance ().getTemplateEngine ().applyEdit (entity);
        // Throws if no host is set, for example after dispose, because getHost() is dereferenced
        // here.
        ReverseFrontendParser parser = (ReverseFrontendParser) this.getHost ().getFactory ();
        
        parser.removeFragments (entity);
        
        // The layout is disposed and the reference dropped, so the cleared template keeps no
        // disposed object.
        Reference layout = entity.getLayout ();
        
        if (layout != null)
        {
            layout.dispose ();
            entity.setLayout ((Reference)null);
        }
        
        // Handlers are disposed one by one before clearSlots empties the slots, since after that
        // they can no longer be reached through slotValues.
        for (Iterator iter = entity.slotValues (); iter.hasNext (); )
        {
            MemberHandler handler = (MemberHandler) iter.next ();
            
            handler.dispose ();
        }
        
        entity.clearSlots ();

        if (index != null)
        {
            index.removeEntity (entity);
        }

        // Recursion follows the items of every tag, each cast to Template, and only when recursive
        // is true; the children list was already emptied above and plays no part here.
        if (recursive)
        {
            for (Iterator iter = entity.tagIterator (); iter.hasNext (); )
            {
                NamedItemSet tag = (NamedItemSet) iter.next ();

                for (Iterator citer = tag.iterateItems (); citer.hasNext (); )
                {
                    clearEntityRecursive ((Template) citer.next (), clearedTemplates, recursive);
                }
            }
        }

        // Tags are cleared last because the recursive walk above reads them; with recursive false
        // they are dropped without visiting their items.
        entity.clearTags ();
    }
    
    
    /**
     * Builds the default chain in this run order: BasicOptimizer, BooleanSimplifier,
     * ConventionAnalyzer, BlockNodeOptimizer, TextJoinVisitor, AssignmentRemover,
     * MutabilityChecker, RedundantRemover, ConventionApplier, TextNodeOptimizer, ConditionFolder,
     * ScopedAliasAnalyzer, StateMachineOptimizer, EntryPathOrderer. StrategyAssigner is not in the
     * chain; it becomes the ConventionAnalyzer's resolver and takes the ConventionApplier as
     * context.
     */
    protected void buildChain ()
    {
        AssignmentRemover remover = null;
        MutabilityChecker mutability = null;
        ConventionApplier apply = null;
        TextNodeOptimizer textOpt = null;
        TextJoinVisitor join = null;
        BlockNodeOptimizer bno = null;
        BasicOptimizer opt1 = null;
        BooleanSimplifier nodes = null;
        RedundantRemover redundant = null;
        ScopedAliasAnalyzer aliases = null;
        StateMachineOptimizer states = null;
        ConventionAnalyzer conventions = null;
        ConditionFolder folder = null;
        StrategyAssigner assigner = null;
        EntryPathOrderer entryPath = null;

        remover = new AssignmentRemover ();
        mutability = new MutabilityChecker ();
        apply = new ConventionApplier ();
        textOpt = new TextNodeOptimizer ();
        join = new TextJoinVisitor ();
        bno = new BlockNodeOptimizer ();
        opt1 = new BasicOptimizer ();
        nodes = new BooleanSimplifier ();
        redundant = new RedundantRemover ();
        aliases = new ScopedAliasAnalyzer ();
        states = new StateMachineOptimizer ();
        conventions = new ConventionAnalyzer ();
        folder = new ConditionFolder ();
        assigner = new StrategyAssigner ();
        assigner.setContext (apply);
        entryPath = new EntryPathOrderer ();
        conventions.setResolver (assigner);
        setSettings (textOpt);
        // addOptimizer must come first because it creates the list, and insertAfter returns false
        // while the list is null. Each later insertAfter puts the new optimizer directly behind
        // the previous one, so the call order below is the run order.
        addOptimizer (opt1);
        insertAfter (opt1, nodes);
        insertAfter (nodes, conventions);
        insertAfter (conventions, bno);
        insertAfter (bno, join);
        insertAfter (join, remover);
        insertAfter (remover, mutability);
        insertAfter (mutability, redundant);
        insertAfter (redundant, apply);
        insertAfter (apply, textOpt);
        insertAfter (textOpt, folder);
        insertAfter (folder, aliases);
        insertAfter (aliases, states);
        insertAfter (states, entryPath);
    }
    
    
    public abstract List<Template> expand (Template template, ErrorReporter reporter, SubMonitor monitor);
    
    
    /**
     * Compares by reference: passing the list already held returns false, while a different list
     * or null replaces it and returns true.
     */
    public boolean setSources (List<RuleBase> sources)
    {
        boolean ret = false;

        if (this.sources != sources)
        {
            this.sources = sources;
            ret = true;
        }

        return ret;
    }
    
    
    public List<RuleBase> getSources ()
    {
        return this.sources;
    }
    
    
    /**
     * Does nothing, not even notify listeners, unless the OptimizeTemplates preference is true
     * (default false). expandedTemplates must be non-null whenever a disabled optimizer is in the
     * chain, because that branch iterates it.
     */
    public final void runOptimizers (Template template, List<Template> expandedTemplates, ErrorReporter reporter,
                                     SubMonitor monitor)
    {
        if (ReversePlugin.getInstance ().getPreferences ().getBoolean (
                "com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates", false) == false)
        {
            return;
        }
        
        // Used only in progress text; throws if the template has no target language.
        String language = template.getTargetLanguage ().getName ();        
        int size = getOptimizerCount ();

        if (size > 0)
        {
            // Local progress counter, separate from the index field. It starts at 0 and only
            // advances when a monitor is given, so with 14 optimizers the messages read #0 through
            // #13 (of 14).
            int index = 0;
			AssignmentStrategy<BaseSetContainer> optimizer;
            Iterator<AssignmentStrategy<BaseSetContainer>> iter;            
            
            for (iter = optimizers.iterator (); iter.hasNext (); )
            {
                optimizer = iter.next ();

                if (monitor != null)
                {
                    // One unit of work per optimizer, whichever branch below then runs.
                    monitor.newChild (1);
                    monitor.subTask (String.format ("%s templates: Invoking optimizer #%s (of %s)", language,
                                                    index++, size)); 
                }

                // An enabled optimizer runs once on the root template with a fresh container of
                // its own; the expansions are not passed to it.
                if (optimizer.isEnabled () == true)
                {
                    optimizer.assign (template, optimizer.createContainer (reporter));
                }
                else
                {
                    // A disabled optimizer gets one container, and the same instance is passed
                    // along with every expanded template.
                    BaseSetContainer container = optimizer.createContainer (reporter);

                    // Notify optimizer of all found expansions

                    for (Iterator<Template> citer = expandedTemplates.iterator (); citer.hasNext (); )
                    {
                        Template expanded = citer.next ();

                        optimizer.assign (expanded, container);
                    }
                }
            }
        }
		
		// Listeners run after the whole chain, also when the chain is empty, and each gets the
		// same reporter.
		if (listeners != null)
		{
			for (TemplateListener l : listeners)
			{
				l.process (reporter);
			}
		}
    }
    
    
    /**
     * Rejects null and optimizers already present (by equals, through contains), appends at the
     * end, and calls supports(this) only when the add succeeded.
     */
    public boolean addOptimizer (AssignmentStrategy optimizer)
	{
		boolean ret = false;

		if (optimizer != null && containsOptimizer (optimizer) == false)
		{
            if (optimizers == null)
            {
                optimizers = new FLinkedList<AssignmentStrategy<BaseSetContainer>> ();
            }

			ret = optimizers.add (optimizer);

			if (ret == true)
			{
				optimizer.supports (this);
			}
		}

		return ret;
	}
	
	
	/**
	 * Calls supports(null) only when the optimizer was actually in the list, so a miss leaves its
	 * generator link untouched.
	 */
	public boolean removeOptimizer (AssignmentStrategy optimizer)
	{
		boolean ret = false;
		
		if (optimizers != null && optimizer != null)
		{
			ret = optimizers.remove (optimizer);

			if (ret == true)
			{
				optimizer.supports (null);
			}
		}

		return ret;
	}


	/**
	 * Removes through removeOptimizer instead of clearing the list, so the supports(null)
	 * detachment runs for the optimizers it removes.
	 */
	public void clearOptimizers ()
	{		
		for (Iterator iter = optimizerIterator (); iter.hasNext (); )
		{
			removeOptimizer ((AssignmentStrategy) iter.next ());
		}
	}
	
	
	public boolean containsOptimizer (AssignmentStrategy optimizer)
	{
		if (optimizers != null && optimizer != null)
		{
			if (optimizers.contains (optimizer))
			{
				return true;
			}
		}
		
		return false;
	}

    
    public ListIterator<AssignmentStrategy<BaseSetContainer>> optimizerIterator ()
	{
		return optimizers == null ? FEmptyListIterator.<AssignmentStrategy<BaseSetContainer>>get ()
                : optimizers.listIterator ();
	}
    
    
    public int getOptimizerCount ()
	{
        return optimizers == null ? 0 : optimizers.size ();
	}
    
    
    public AssignmentStrategy getFirstOptimizer ()
	{
	    if (optimizers == null)
	    {
	        return null;
	    }
	    
		if (optimizers.size () == 0)
		{
			return null;
		}

		return (AssignmentStrategy) optimizers.getFirst ();
	}
	
	
    public AssignmentStrategy getLastOptimizer ()
	{
	    if (optimizers == null)
	    {
	        return null;
	    }
	    
		if (optimizers.size () == 0)
		{
			return null;
		}

		return (AssignmentStrategy) optimizers.getLast ();
	}
	
	
    /**
     * Throws IllegalArgumentException, not IndexOutOfBoundsException, for any index outside
     * 0..count-1, including every index while no list exists.
     */
    public AssignmentStrategy getOptimizerAt (int index)
	{
		if (index < 0 || index >= getOptimizerCount ())
		{
			throw new IllegalArgumentException ("getOptimizersAt(" + index + ")");
		}

		return (AssignmentStrategy) optimizers.get (index);
	}	
	
	
    /**
     * Returns -1 both when the list was never created and when the optimizer is absent.
     */
    public int indexOfOptimizer (AssignmentStrategy optimizer)
	{
        return optimizers == null ? -1 : optimizers.indexOf (optimizer);
	}


    public int indexOfOptimizer (AssignmentStrategy optimizer, int startIndex)
	{
        return optimizers == null ? -1 : optimizers.indexOf (optimizer, startIndex);
	}


    public int lastIndexOfOptimizer (AssignmentStrategy optimizer)
	{
        return optimizers == null ? -1 : optimizers.lastIndexOf (optimizer);
	}


    public int lastIndexOfOptimizer (AssignmentStrategy optimizer, int startIndex)
	{
        return optimizers == null ? -1 : optimizers.lastIndexOf (optimizer, startIndex);
	}


    /**
     * False whenever no list exists; otherwise FLinkedList decides the ordering test.
     */
    public boolean isBefore (AssignmentStrategy optimizer1, AssignmentStrategy optimizer2)
    {
        if (optimizers == null)
        {
            return false;
        }

        return optimizers.isBefore (optimizer1, optimizer2);
    }


    public boolean isAfter (AssignmentStrategy optimizer1, AssignmentStrategy optimizer2)
    {
        if (optimizers == null)
        {
            return false;
        }

        return optimizers.isAfter (optimizer1, optimizer2);
    }


    /**
     * Null when no list exists; otherwise FLinkedList.getNextOf decides.
     */
    public AssignmentStrategy getNextOptimizer (AssignmentStrategy optimizer)
    {
        if (optimizers == null)
        {
            return null;
        }

        return (AssignmentStrategy) optimizers.getNextOf (optimizer);
    }


    public AssignmentStrategy getNextOptimizer (AssignmentStrategy optimizer, int index)
    {
        if (optimizers == null)
        {
            return null;
        }

        return (AssignmentStrategy) optimizers.getNextOf (optimizer, index);
    }


    public AssignmentStrategy getPreviousOptimizer (AssignmentStrategy optimizer)
    {
        if (optimizers == null)
        {
            return null;
        }

        return (AssignmentStrategy) optimizers.getPreviousOf (optimizer);
    }


    public AssignmentStrategy getPreviousOptimizer (AssignmentStrategy optimizer, int index)
    {
        if (optimizers == null)
        {
            return null;
        }

        return (AssignmentStrategy) optimizers.getPreviousOf (optimizer, index);
    }


    /**
     * Inserts one position past oldOptimizer. If oldOptimizer is absent, indexOf gives -1, so the
     * optimizer goes to the front at index 0. Returns false without change while the list has not
     * been created.
     */
    public boolean insertAfter (AssignmentStrategy oldOptimizer, AssignmentStrategy optimizer)
    {
        boolean ret = false;

        if (optimizers != null)
        {
            ret = insertOptimizerAt (optimizers.indexOf (oldOptimizer) + 1, optimizer);
        }

        return ret;
    }


    /**
     * If oldOptimizer is absent the target index is -1, which insertOptimizerAt never accepts, so
     * nothing is inserted and false is returned.
     */
    public boolean insertBefore (AssignmentStrategy oldOptimizer, AssignmentStrategy optimizer)
    {
        boolean ret = false;

        if (optimizers != null)
        {
            ret = insertOptimizerAt (optimizers.indexOf (oldOptimizer), optimizer);
        }

        return ret;
    }


    /**
     * Moves an optimizer already in the list, or inserts a new one; the index applies after the
     * old entry is removed. Example: in [A,B,C], insertOptimizerAt(2, A) removes A to get [B,C],
     * then adds it at 2, giving [B,C,A]. Returns false without change when the optimizer already
     * sits at index. Only a newly added optimizer gets supports(this).
     */
    public boolean insertOptimizerAt (int index, AssignmentStrategy optimizer)
	{
		boolean ret = false;

		if (optimizer != null)
		{
            if (optimizers == null)
            {
                optimizers = new FLinkedList<AssignmentStrategy<BaseSetContainer>> ();
            }

			int old = indexOfOptimizer (optimizer);

			if (old != index)
			{
				try
				{
					if (old > -1)
					{
                        optimizers.remove (old);
					}

					optimizers.add (index, optimizer);

					if (old < 0)
					{
						optimizer.supports (this);
					}

                    ret = true;
				}
				catch (IndexOutOfBoundsException e)
				{
					// Out-of-range index: the removed optimizer is put back at its old position so
					// the list is unchanged, and false is returned.
					if (old > -1)
					{
                        optimizers.add (old, optimizer);
					}

                    return false;
				}
			}
		}

		return ret;
	}
	

    /**
     * Replaces an entry that must already exist, so this cannot append. If the optimizer was also
     * elsewhere, that entry is removed afterwards: in [A,B,C], setOptimizerAt(0, C) gives [C,B,C],
     * then [C,B]; A gets supports(null), C is not registered again, and true is returned. Returns
     * false when the optimizer already sits at index.
     */
    public boolean setOptimizerAt (int index, AssignmentStrategy optimizer)
	{
		boolean ret = false;

		if (optimizer != null)
		{
            if (optimizers == null)
            {
                optimizers = new FLinkedList<AssignmentStrategy<BaseSetContainer>> ();
            }

			int old = indexOfOptimizer (optimizer);

			if (old != index)
			{
				try
				{
					AssignmentStrategy oldOptimizer =
                        optimizers.set (index, optimizer);

					if (old > -1)
					{
                        optimizers.remove (old);
					}

					if (oldOptimizer != optimizer)
					{
						if (oldOptimizer != null)
						{
							oldOptimizer.supports (null);
						}

						if (old < 0)
						{
							optimizer.supports (this);
						}

						ret = true;
					}
				}
				catch (IndexOutOfBoundsException e)
				{
                    // set threw before anything changed, so there is nothing to undo.
                    return false;
				}
			}
		}

		return ret;
	}


    /**
     * Bounds-checked, so an out-of-range index returns false instead of throwing; the removed
     * optimizer is detached with supports(null).
     */
    public boolean removeOptimizerAt (int index)
	{
		boolean ret = false;

		if (optimizers != null && index >= 0 && index < optimizers.size ())
		{
			AssignmentStrategy optimizer = (AssignmentStrategy) optimizers.remove (index);

			if (optimizer != null)
			{
				optimizer.supports (null);
				ret = true;
			}
		}

		return ret;
	}


    /**
     * Removes only when the entry at index is that exact instance (== comparison), so a stale
     * index that now points at another optimizer removes nothing.
     */
    public boolean removeOptimizerIfAt (int index, AssignmentStrategy optimizer)
	{
		boolean ret = false;

		if (optimizers != null && optimizer != null && index >= 0 && index < optimizers.size ())
		{
			AssignmentStrategy item = (AssignmentStrategy) optimizers.get (index);

			if (item == optimizer)
			{
				ret = removeOptimizerAt (index);
			}
		}

		return ret;
	}


    /**
     * Starts after the given optimizer. A null optimizer, or one not in the list (indexOf -1, plus
     * 1), both start from the first element. Returns an empty iterator while no list exists.
     */
    public ListIterator optimizerIteratorAfter (AssignmentStrategy optimizer)
    {
        ListIterator ret = FEmptyListIterator.get ();

        if (optimizers != null && optimizer != null)
        {
            int index = optimizers.indexOf (optimizer);

            ret = optimizers.listIterator (index + 1);
        }
        else if (optimizers != null && optimizer == null)
        {
            ret = optimizers.listIterator (0);
        }

        return ret;
    }


    /**
     * Clamps index into 0..size: with three optimizers, 7 gives a cursor at the end (hasNext
     * false) and -2 gives one at the start.
     */
    public ListIterator optimizerIteratorAt (int index)
    {
        return optimizers == null ? FEmptyListIterator.get ()
                : optimizers.listIterator (Math.max (0, Math.min (index, optimizers.size ())));
    }


    /**
     * Keeps both sides of the host link in step through setStore. this.host is cleared before
     * old.setStore(null) and set before host.setStore(this), so a setStore that calls back into
     * setHost meets an equal value and returns false instead of recursing. Returns true only when
     * the host changed.
     */
    public boolean setHost (TemplateLoader host)
    {
        boolean ret = false;

        if (this.host != host)
        {
            TemplateLoader old = this.host;

            if (this.host != null)
            {
                this.host = null;
                old.setStore ((OptimizingGenerator)null);
            }

            this.host = host;

            if (host != null)
            {
                host.setStore (this);
            }

            ret = true;
        }

        return ret;
    }


    public TemplateLoader getHost ()
    {
        return this.host;
    }


    /**
     * Reference comparison; true only when a different index, or null, is stored.
     */
    public boolean setIndex (ReferenceIndex index)
    {
        boolean ret = false;

        if (this.index != index)
        {
            this.index = index;
            ret = true;
        }

        return ret;
    }


    public ReferenceIndex getIndex ()
    {
        return this.index;
    }
    
    
    public abstract boolean shouldProcess (Template entity, ErrorReporter reporter);
    
    
    public boolean setSettings (TextNodeOptimizer settings)
    {
        boolean ret = false;

        if (this.settings != settings)
        {
            this.settings = settings;
            ret = true;
        }

        return ret;
    }


    public TextNodeOptimizer getSettings ()
    {
        return this.settings;
    }
    
    
    public void onReset ()
    {        
        // TO BE IMPLEMENTED IN SUB-CLASSES
    }
    
    
    /**
     * The base keeps no per-entity data: it returns null for every entity, and a value passed to
     * the base setEntityData is not returned here.
     */
    public Object getEntityData (Template entity)
    {
        return null;
    }
    
    
    public void setEntityData (Template entity, Object data)
    {        
        // TO BE IMPLEMENTED IN SUB-CLASSES
    }
    
    
    /**
     * Detaches in this order: listeners, sources, optimizers (each told supports(null)), the host
     * link on both sides, then index and settings. After this, clearEntity fails because it needs
     * the host.
     */
    public void dispose ()
    {
        clearListeners ();
        setSources ((List<RuleBase>)null);
        clearOptimizers ();
        setHost ((TemplateLoader)null);
        setIndex ((ReferenceIndex)null);
        setSettings ((TextNodeOptimizer)null);
    }
}
