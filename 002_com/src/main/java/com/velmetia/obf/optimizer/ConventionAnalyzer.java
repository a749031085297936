package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.convention.OrConvention;
import com.velmetia.conventions.rules.ConventionRule;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.templates.TemplateListener;
import com.velmetia.obf.templates.ReferenceIndex;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Collects the conventions that the resolver derives for the referenced
 * variables, merges them per name and applies them to all the variables
 * recorded under that name.
 */
public class ConventionAnalyzer implements
                                AssignmentStrategy<BaseSetContainer>, TemplateListener
{
	// ******************** INSTANCE MEMBERS ********************************
    
    /**
     * The analysis
     */
    private OptimizingGenerator analysis;
    
    /**
     * The branch resolver
     */
    private StrategyAssigner resolver;

    // ******************* CREATION METHODS ************************************

	@Override
	public BaseSetContainer createContainer(
									 ErrorReporter reporter)
	{
		return new BaseSetContainer(reporter);
	}
    
    // ******************* ACCESS METHODS **************************************

	@Override
	public boolean isEnabled()
	{
		return false;
	}
    
    
	@Override
	public void assign(
    						   Template page,
    						   BaseSetContainer context)
	{
		// add returns false for a template this context has already seen, so each template is
		// processed at most once per context.
		if (!context.getElements().add(page))
		{
			//
			// Already visited this template
			//
			return;
		}
		
		//
		// Clear out any conventions that may have been computed:
		//
		analysis.getIndex().getConventions().clear();
		
		//
		// Recompute the conventions from the references recorded in the
		// reference index:
		//
		this.propagateConventions(context.getContext());

		//
		// Apply the conventions to the recorded variables:
		//
		this.flushPending(context.getContext());
	}

	/**
	 * Runs after the generator's optimizer chain: the conventions collected meanwhile are applied.
	 */
	@Override
	public void process(ErrorReporter reporter)
	{
		this.flushPending(reporter);
	}

	/**
	 * Applies the collected conventions to the variables of the pending names.
	 */
	private void flushPending(ErrorReporter reporter)
	{
		ReferenceIndex index = analysis.getIndex();
		Map<String,Map<Template,Set<Variable>>> references = 
				index.getLinks();
		
		//
		// The names that are still pending:
		//
		Set<String> pages = index.getNames();
		
		//
		// Diagnostics go to the caller's error reporter.
		//
		
		// Every pending name is consumed. A name with no links is skipped here but still removed
		// by the final clear, so it is not looked at again.
		for(Iterator<String> it = pages.iterator(); it.hasNext(); )
		{
			String name = it.next();
			
			//
			// Does the index contain links for the name?
			//
			Map<Template,? extends Set<Variable>> pageReferences = 
					references.get(name);
			// A pending name with no recorded links has no variables to apply a convention to.
			if (pageReferences == null)
			{
				continue;
			}
			
			//
			// The convention collected for the name, if any:
			//
			Convention convention = 
									  index.getConventions().get(name);
			
			//
			// Iterate through all the references:
			//
			Collection<? extends Set<Variable>> collection = 
													pageReferences.values();
			
			for(Iterator<? extends Set<Variable>> iter = collection.iterator(); 
				iter.hasNext(); )
			{
				Set<Variable> set = iter.next();
				
				for(Iterator<Variable> i = set.iterator(); i.hasNext(); )
				{
					Variable ref = i.next();
					// The convention is looked up once per name and may be null when the resolver
					// produced none. The same value is passed for every variable of every template
					// recorded under the name.
					ConventionRule.applyConvention(
															  this.analysis, 
															  ref,
															  convention,
															  reporter);
					
					//
					// Propagate the state of this reference down to its
					// followers:
					//
					for(Iterator<Variable> in = ref.followerIterator(); in.hasNext(); )
					{
						Variable child = in.next();
						// Followers take the convention the reference holds after applyConvention,
						// not the looked-up one, and gain its domain as a citation. This loop does
						// not descend into the followers of each child.
						child.setConvention(ref.getConvention());
						child.setDomain(ref.getDomain());
					}
				}
			}
		}
		
		//
		// Remove the names we just processed:
		//
		pages.clear();
	}  
	
 
    /**
     * Iterate through all the recorded references and merge a convention
     * for each name:
     */
    private void propagateConventions(
    									    ErrorReporter reporter)
    {
		ReferenceIndex index = analysis.getIndex();
	
		// Without an index there is nothing to merge.
		if (index == null)
		{
			return;
		}
		
		Map<Template,Map<String,Set<Expressible>>> referenceMap =
											 index.getReferences();
		
		//
		// Iterate through all the reference entries:
		//
		Set<Entry<Template,Map<String,Set<Expressible>>>> set =
												referenceMap.entrySet();

		for(Iterator<Entry<Template, Map<String, Set<Expressible>>>> i = set.iterator();
			i.hasNext(); )
		{
			Entry<Template,Map<String,Set<Expressible>>> entry = i.next();
			
			Template page = entry.getKey();
			Map<String,Set<Expressible>> refs = entry.getValue();
			
			Set<Entry<String,Set<Expressible>>> refSet = refs.entrySet();
			
			for(Iterator<Entry<String, Set<Expressible>>> iter = refSet.iterator();
				iter.hasNext(); )
			{
				Entry<String,Set<Expressible>> refEntry = iter.next();

				String name = refEntry.getKey();
				Set<Expressible> list = refEntry.getValue();
		
				//
				// Iterate through all the ref entries and see if we
				// can add a convention for this name:
				//
				for(Iterator<Expressible> in = list.iterator();
					in.hasNext(); )
				{
					Expressible link = in.next();
				
					// Every expression recorded under a name, in every template, merges into the
					// single convention stored for that name. The stored result therefore depends
					// on all templates, not only the one being visited.
					this.mergeConvention(
											   name,
									           link,
									           page,
									           reporter);
				}
			}
		}
    }

	/**
	 * Merges the convention that the resolver derives for a reference into
	 * the convention stored for its name.
	 * 
	 * @param key The name the convention is stored under.
	 * @param value The reference.
	 * @param page The template the reference was recorded for.
	 * @param reporter The error reporter.
	 */
	private void mergeConvention(
										  String key,
								          Expressible value,
								          Template page,
								          ErrorReporter reporter)
	{
		
		//
		// The convention for the reference will be resolved by the
		// resolver:
		//
		Convention convention = 
				this.getResolver().createConvention((TreeNode)value, 
							      page, 
							      reporter);
		// A reference the resolver gives no convention for leaves the stored convention for its
		// name unchanged.
		if (convention == null)
		{
			return;
		}
		
		//
		// See if we already have a convention for the name:
		// 
		ReferenceIndex index = this.analysis.getIndex();
		Convention existing = index.getConventions().get(key); 
		if (existing != null)
		{
			// Merge rules: an absolute-value convention is folded into an existing absolute-value
			// one, or into the first absolute-value child of an or-convention. Any other pair ends
			// up in an or-convention holding both. Existing conventions may be changed in place.
			if (convention instanceof AbsoluteValueConvention)
			{
				if (existing instanceof OrConvention)
				{
					//
					// Merge into the first absolute value convention of the
					// existing one:
					//
					boolean merged = false;
					for (Convention c : ((OrConvention)existing).getChildren())
					{
						// If the or-convention has no absolute-value child, the new convention is
						// added to it as a child.
						if (c instanceof AbsoluteValueConvention)
						{
							mergeInto(
									(AbsoluteValueConvention)c, 
									(AbsoluteValueConvention)convention);
							merged = true;
							break;
						}
					}
					
					if (!merged)
					{
						((OrConvention)existing).addIfAbsent(convention);
					}
					
					convention = existing;
				}
				else if (existing instanceof AbsoluteValueConvention)
				{
					AbsoluteValueConvention found = (AbsoluteValueConvention) existing;
						
					mergeInto(found, (AbsoluteValueConvention) convention);
					
					convention = found;
				}
				else
				{
					//
					// Combine both conventions:
					//
					OrConvention or = new OrConvention();
					or.addIfAbsent(existing);
					or.addIfAbsent(convention);
					
					convention = or;
				}
			}
			else
			{
				//
				// Is the existing convention an or-convention? 
				//
				if (existing instanceof OrConvention)
				{
					((OrConvention)existing).addIfAbsent(convention);
					convention = existing;
				}
				else
				{
					OrConvention or = new OrConvention();
					or.addIfAbsent(existing);
					or.addIfAbsent(convention);
					
					convention = or;
				}
			}
		}
		
		// This also stores the first convention seen for a name. After a merge, it stores the same
		// object or the new or-convention.
		index.getConventions().put(key, convention);
	}
	
	/**
	 * Merges two absolute value conventions together.
	 * 
	 * @param left
	 *			The absolute value convention that will hold the merged 
	 *			values.
	 * @param right
	 *			The absolute value convention that will have its values
	 *			copied into the left value.
	 */
	private void mergeInto(
								  AbsoluteValueConvention left,
								  AbsoluteValueConvention right)
	{
		// Each char[] word of right is turned into a new String before it is added, so left does
		// not share right's arrays.
		for (char[] characters : right.getWords())
		{
			//
			// Add the values to the other convention:
			//
			left.addWord(String.valueOf(characters));
		}
	}
    
	// ******************* IMPLEMENTATION **************************************

	@Override
	public Class getHandledType()
	{
		return null;
	}
  
	// ******************** COMMON METHODS **************************************

	@Override
	public boolean supports(
							 		OptimizingGenerator analysis)
	{
		boolean result = false;
		
		// Rebinds to another generator. The field is cleared before the old generator drops this
		// listener, and the new generator gets this as its listener. The method returns true only
		// when the generator changed; passing the current one does nothing.
		OptimizingGenerator existing = this.analysis;
		if (existing != analysis)
		{
			if (this.analysis != null)
			{
				this.analysis = null;
				existing.removeListener(this);
			}
			
			this.analysis = analysis;

			if (analysis != null)
			{
				analysis.addListener(this);
			}
			
			result = true;
		}
		
		return result;
	}


	@Override
	public OptimizingGenerator getConfiguration()
	{
		return this.analysis;
	}

	@Override
	public void dispose()
	{
		// Passing null detaches from the current generator and leaves the analyzer unbound.
		this.supports(null);
	}

	public boolean setResolver(
											StrategyAssigner resolver)
	{
		boolean result = false;
		
		StrategyAssigner current = this.resolver;
		
		// This uses the same swap as supports. The old resolver's listener is cleared and the new
		// resolver gets this analyzer. It returns true only on a change.
		if (current != resolver)
		{
			if (this.resolver != null)
			{
				this.resolver = null;
				current.setListener(null);
			}
			
			this.resolver = resolver;
			if (resolver !=  null)
			{
				resolver.setListener(this);
			}
			
			result = true;
		}
		
		return result;
	}

	public StrategyAssigner getResolver()
	{
		return this.resolver;
	}
}
