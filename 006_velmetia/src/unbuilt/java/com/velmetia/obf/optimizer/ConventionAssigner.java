package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.BlockConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.codegen.reverse.frontend.parser.conventions.EmptyContentConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.IdentifierNameConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.NoOpConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.NonEmptyContentConvention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.BooleanLiteral;
import com.velmetia.obf.ast.Condition;
import com.velmetia.obf.ast.Constant;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.ExtensionVariable;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.NullLiteral;
import com.velmetia.obf.ast.Operand;
import com.velmetia.obf.ast.Rule;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.Variable;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.cluster.ScopeProvider;
import com.velmetia.obf.feature.ConventionSupport;
import com.velmetia.obf.feature.FeatureConvention;
import com.velmetia.obf.mapping.ConventionState;
import com.velmetia.obf.mapping.MappingSet;
import com.velmetia.codegen.reverse.messages.TemplateErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.util.ReferenceUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * <p>Assigns conventions to variables and assignments.</p>
 */
public class ConventionAssigner {

	private ConventionApplier context;
	private ConventionResolver observer;
	private final Map<Variable, Boolean> assignmentsInCheck = new IdentityHashMap<Variable, Boolean>();

	/**
	 * <p>Creates a new {@link ConventionAssigner} instance.</p>
	 */
	public ConventionAssigner() {
	}

	/**
	 * <p>Assign a usable convention to a variable.</p>
	 * @param p_variable
	 *            The instance to assign a valid convention.
	 * @param p_group
	 *            The cluster group with all occurrence nodes.
	 * @param p_msgManager
	 *            The message manager for logging purposes if no convention found.
	 */
	public void assignNode(final Variable p_variable, final ConnectionGroup p_group, final ErrorReporter p_msgManager) {
		
		// Check for known context provider variables, which get a block convention.
		Iterator n_scopeProvider = p_group.providerIterator();
		final HandlerKey n_propertyKey = p_variable.getLiteral3(); 
		// The provider check runs before every other test, so even an unresolved variable gets a
		// BlockConvention when its key literal names a provider.
		while(n_scopeProvider.hasNext()) {
			
			ContentConvention2 convention = null;
			ScopeProvider n_next = (ScopeProvider) n_scopeProvider.next();
			if (n_next.getName().equals(n_propertyKey.getLiteral())) {
			
				convention = new BlockConvention();
				p_variable.setConvention(convention);
				return;
			}
			
		}
		// Unresolved variables stop here without any report.
		if (p_variable.isUnresolved()) {
		  return;
		}
		
		final ConventionEntry convType = p_variable.getValueType();

		if (convType == null) {
			p_msgManager.report(TemplateErrorCode.STRATEGY_ASSIGNER_NO_HANDLER_ASSIGNED, new Object[] { p_variable, p_group });
			return;
		}

		// Check for existing mappings
		final MappingSet n_mappings = this.getContext().getMappingTable();
		final List<FeatureConvention> n_processConventions = n_mappings.getMappings();
		// With no mappings nothing else is tried; the prefix, global-variable and occurrence
		// fallbacks below are skipped too.
		if (n_processConventions == null || n_processConventions.size() == 0) {
			p_msgManager.reportCode(TemplateErrorCode.STRATEGY_ASSIGNER_NO_MAPPINGS_AVAILABLE);
			return;
		}

		FeatureHandler n_handler = convType.getFeatureHandler();
		// use the field accessed by a getter
		if (n_handler instanceof MethodHandler) {
			final FieldHandler n_field = ((MethodHandler) n_handler).getAccessedField();
			if (n_field != null) {
				n_handler = n_field;
			}
		}

		ClassHandler n_class = convType.getClassHandler();
		final ClassHandler n_replacedMethodClass = convType.getSecondaryClassHandler();
		// The secondary class handler, when present, replaces the primary one for the accept test
		// and the final report.
		if (n_replacedMethodClass != null) {
			n_class = n_replacedMethodClass;
		}
		
		// Interact with allowed mapping implementations
		for (FeatureConvention n_asgn : n_processConventions) {
			if (n_asgn.accepts(n_class, n_handler)) {
				if (n_asgn.assign(this, p_variable, p_group, p_msgManager)) {
					return;
				}
			}
		}
		
		// Is directly assigned or accessed via the instance of the prefix?
		final Scope n_accessScope = p_variable.getPrefix();
		if (n_accessScope != null) {
		  final HandlerKey n_baseKey = n_accessScope.getBase().getLiteral3();
	      // Reference comparison: only the very same HandlerKey instance as the base's counts.
	      if (n_propertyKey == n_baseKey) {
	        final Expressible n_callsOnInstance = n_accessScope.getCallee();
	        if (n_callsOnInstance instanceof Variable) {
	          final Variable n_instance = (Variable) n_callsOnInstance;
	          // Create for later value retrieval
	          n_instance.addDependent(p_variable);
              this.assignNode(n_instance, p_group, p_msgManager);
              final ContentConvention2 n_instanceConv = n_instance.getConvention();
              // If the instance got no convention, the later fallbacks still run for this
              // variable.
              if  (n_instanceConv != null) {
                p_variable.setConvention(n_instanceConv);
                return; // Fast return
              }
	        }
	      }
		}

        // Global variables read via Utility.getGlobalVar(key)
        if (p_variable instanceof MethodCall) {
          final MethodCall n_call = (MethodCall) p_variable;
          // Both arguments are required, but only the first is read, as the lookup key.
          if ("getGlobalVar".equals(n_call.getName()) && n_call.getArgumentCount() == 2) {
            
            final Expressible n_globalConstantKey = n_call.getFirstArgument();
            final Expressible n_base = n_call.getTarget();
            if (n_base instanceof Variable && n_globalConstantKey instanceof LiteralNode) {
              final String n_globalVarInstanceName = ((Variable) n_base).getName();
              // The target must be a variable named exactly by the fully qualified class name.
              if ("com.velmetia.codegen.oaw.util.Utility".equals(n_globalVarInstanceName)) {
                
                final String n_globalPropertyName = ((LiteralNode) n_globalConstantKey).buildLiteral();
                
                final ConventionState n_globalValues = n_mappings.getConventionState();
                final ContentConvention2 n_cachedContentConvention = (ContentConvention2) n_globalValues.getGlobalConventions().get(n_globalPropertyName);
                
                // Set internal properties and the cache state for later reuse
                ConventionSupport.applyConvention(n_mappings, p_variable, n_cachedContentConvention, p_msgManager);
                n_globalValues.registerGlobal(p_group, p_variable, n_globalPropertyName);
                if (p_variable.getConvention() != null) {
                  return;
                }
              }
            }
          }
        }

        // Extension variables get no convention here.
        if (p_variable instanceof ExtensionVariable) {
          // Extension variables skip the occurrence fallback and produce no report.
          return;
        }

        // No matching convention found, so we try to derive convention from occurrences. 
        final ListIterator n_occurrenceIter = p_group.occurrenceIterator();
        int n_index = 0;
        // The index is the position of the first occurrence with the same reference, for example 2
        // when it is the third; only the index is set, not a convention.
        while (n_occurrenceIter.hasNext()) {
          // Assign the existing value in cluster as convention
          final Variable n_next = (Variable) n_occurrenceIter.next();
          if (ReferenceUtils.isSameReference(p_variable, n_next, false)) {
            p_variable.setIndex(n_index);
            return;
          }
          n_index++;
        }
        p_msgManager.report(TemplateErrorCode.STRATEGY_ASSIGNER_NO_CONVENTION_FOUND_WITH_CONTEXT, new Object[] { n_propertyKey, p_group, n_class, n_handler });
	}
	
	
	/**
	 * <p>Assign the convention of an assignment.</p>
	 * @param p_assignment 
	 * @param p_group
	 * @param p_msgManager
	 */
	public void assignAssignment(final SetDirective p_assignment, final ConnectionGroup p_group, final ErrorReporter p_msgManager) {
	  final Variable n_lValue = p_assignment.getVariable();
	  // Check if connection group is relevant for convention analysis
      if (!isWithinSpecialContext(n_lValue)) {
        // Assignments outside a rule, an engine or a foreign assignment are disabled and keep
        // their current convention.
        p_assignment.setEnabled(false);
        return;
      }
      
      final Expressible n_rValue = p_assignment.getValue().getExpression();
	  final ContentConvention2 n_rValueConv = this.resolveConvention((Node) n_rValue, p_group, p_msgManager);
	  
	  if (n_rValueConv==null) {
	    p_msgManager.report(TemplateErrorCode.STRATEGY_ASSIGNER_NO_CONVENTION_FOR_ASSIGNMENT, new Object[] { n_rValue, p_assignment, p_group });
	  }
      
      // A null convention is still set, after its report, so any earlier convention of the left
      // side is cleared.
      n_lValue.setConvention(n_rValueConv);
	}


  /**
   * <p>Resolve the convention from the given {@link Node} instance.</p>
   * @param p_node Instance to resolve convention for.
   * @param p_group The group context to determine the resolvers.
   * @param p_msgManager For error reporting.
   * @return valid convention or null if none found.
   */
  public ContentConvention2 resolveConvention(final Node p_node, final ConnectionGroup p_group, final ErrorReporter p_msgManager) {
    ContentConvention2 n_rValueConv=null;
    // Types are tested in this order and the first match wins, so a specific type must stay ahead
    // of Expressible.
    if (p_node instanceof Variable) {
      
      final Variable n_rValueVar = (Variable) p_node;
      this.assignNode(n_rValueVar, p_group, p_msgManager);
      n_rValueConv = n_rValueVar.getConvention();
      
      
    } else if (p_node instanceof NullLiteral) {
      
      n_rValueConv = new EmptyContentConvention();
      
      
    } else if (p_node instanceof BooleanLiteral) {
      
      final BooleanLiteral n_booleanLiteral = (BooleanLiteral) p_node;
      // A true literal counts as non-empty content, false as empty.
      if (n_booleanLiteral.isValue()) {
        n_rValueConv = new NonEmptyContentConvention();
      } else {
        n_rValueConv = new EmptyContentConvention();
      }
      
      
    } else if (p_node instanceof Constant) {
      
      final Constant n_constant = (Constant) p_node;
      final AbsoluteValueConvention n_absoluteValueConv = new AbsoluteValueConvention();
      n_absoluteValueConv.addValue(n_constant.getValue().toString());
      n_rValueConv = n_absoluteValueConv;
      
      
    } else if (p_node instanceof Literal) {
      
      final Literal n_constant = (Literal) p_node;
      final AbsoluteValueConvention n_absoluteValueConv = new AbsoluteValueConvention();
      n_absoluteValueConv.addValue(n_constant.getLiteral());
      n_rValueConv = n_absoluteValueConv;

      
    } else if (p_node instanceof LiteralNode) {
      
      final LiteralNode n_literalNode = (LiteralNode) p_node;
      final List<ContentConvention2> n_innerAssignmentFrags = new ArrayList<ContentConvention2>();
      // If no INNER assignment can be handled the convention generation fails for THIS assignment.
      for (Iterator n_it = n_literalNode.partIterator(); n_it.hasNext();) {
        final Node n_inner = (Node) n_it.next();
        final ContentConvention2 n_literalNodeConv = this.resolveConvention(n_inner, p_group, p_msgManager);
        if (n_literalNodeConv!=null) {
          n_innerAssignmentFrags.add(n_literalNodeConv);
        } else {
          return null;
        }
      }
      
      // Processing only if all INNER assignments have been validated successfully.
      if (n_innerAssignmentFrags.size()==1) {
        n_rValueConv = n_innerAssignmentFrags.get(0);
      } else {
        boolean n_first = true;
        for (final ContentConvention2 n_cvt : n_innerAssignmentFrags) {
          // The result is folded left to right, with each step's result fed back as p_out.
          n_rValueConv = mergeConventions(n_cvt, n_rValueConv, n_first, p_msgManager);
          if (n_rValueConv == null) {
            return null;
          }
        }
      }
    } else if (p_node instanceof Condition) {
      
      // values {true|false}
      final AbsoluteValueConvention n_externalData = new AbsoluteValueConvention();
      n_externalData.addValue("true");
      n_externalData.addValue("false");

      n_rValueConv = n_externalData;
      
      
    } else if (p_node instanceof Operand) {

      n_rValueConv = new NoOpConvention();
      
      
    } else if (p_node instanceof Expressible) {
      
      n_rValueConv = null;
      // The report names the expression by the literal of its key.
      final String n_symbolicScheme = ((Expressible) p_node).getLiteral3().getLiteral();
      p_msgManager.report(TemplateErrorCode.STRATEGY_ASSIGNER_NO_CONVENTION_FOUND, new Object[] { n_symbolicScheme, p_group });

    } else {
      
      n_rValueConv = null;
      p_msgManager.report(TemplateErrorCode.STRATEGY_ASSIGNER_NO_CONVENTION_FOUND, new Object[] { p_node.toString(), p_group });
      
      
    }
    return n_rValueConv;
  }

	
	/**
	 * Only two steps are supported: an identifier convention as the first part, then value
	 * conventions whose values fit an identifier. For example identifier plus "a_1" keeps the
	 * identifier, while "a-b" yields null.
	 */
	private ContentConvention2 mergeConventions(final ContentConvention2 p_next, final ContentConvention2 p_out, final boolean p_first, final ErrorReporter p_msgManager) {
		// Most simple case is a single identifier.
	    if ((p_next instanceof IdentifierNameConvention) && p_out==null) {
	    	return p_next;
	    } else if ((p_out instanceof IdentifierNameConvention) && (p_next instanceof AbsoluteValueConvention)) {
	    	// Verify if all values are definitly suitable for the identifier pattern
	    	final AbsoluteValueConvention n_pathConvention = (AbsoluteValueConvention) p_next;
	    	// Every character of every value must be a Java identifier part.
	    	for (final char[] n_characters : n_pathConvention.getValues()) {
		    	for (final char n_char : n_characters) {
		    		if (!Character.isJavaIdentifierPart(n_char)) {
		    			return null;
		    		}
		    	}
	    	}
	    	return p_out;
	    }
		// Any other pairing, such as a value convention coming first, is reported and yields null.
		p_msgManager.report(TemplateErrorCode.STRATEGY_ASSIGNER_IMPLEMENT_ME, new Object[] { p_next, p_out });
		return null;
	}
	
	
	/**
	 * <p>Checks if a {@link Variable} instance or any of its peers is used within a rule, an engine
	 * or a foreign assignment.</p>
	 * @param p_var Contextual root {@link Node} instance for search.
	 * @return true if the convention analysis is relevant for given variable, otherwise false.
	 */
	private boolean isWithinSpecialContext(final Variable p_var) {
		// Check if assignment occur with a variable from current connection
		for (Iterator n_it = p_var.peerIterator(); n_it.hasNext(); ) {
			
			// Any peer in a relevant context makes the whole variable relevant.
			final Variable n_currentVar = (Variable) n_it.next();
			Node n_parent = n_currentVar.getParent();
			
			// Skip the enclosing expressions
			while (n_parent instanceof Expressible) {
				// Enclosing expressions are climbed until the first non-expression ancestor, which
				// decides relevance.
				n_parent = n_parent.getParent();
				assert(n_parent!=null) : "Node without parent!";
			}
			
			// Relevant handling are located only at assignments or rules
			if (n_parent instanceof Rule) {
				return true;
			} else if (n_parent instanceof Engine) {
				return true;
			} else if (n_parent instanceof ExpressionWrapper && n_parent.getParent() instanceof SetDirective) {
                // A value wrapped in an ExpressionWrapper of a SetDirective is treated like a
                // direct SetDirective.
                if (this.isForeignAssignment(n_currentVar, (SetDirective) n_parent.getParent())) {
                    return true;
                }
			} else if (n_parent instanceof SetDirective) {
				if (this.isForeignAssignment(n_currentVar, (SetDirective) n_parent)) {
					return true;
				}
			}
		}
		// Also false when the variable has no peers.
		return false;
	}
	
	
	/**
	 * <p>Checks if the given set directive assigns another variable which is relevant for convention analysis.</p>
	 * @param p_variable The var to compare with the variable of {@code p_assignmentStatement}.
	 * @param p_assignmentStatement The set directive to check.
	 * @return True if the set directive assigns another relevant variable, otherwise false.
	 */
	private boolean isForeignAssignment(final Variable p_variable, final SetDirective p_assignmentStatement) {
		// The variable being assigned must differ from the one checked. The check then recurses
		// through isWithinSpecialContext, so a chain like a = b, b = c is followed until a rule or
		// engine is reached, the chain ends, or it returns to an assignment already being followed.
		final Variable n_target = p_assignmentStatement.getVariable();
		if (n_target == p_variable || this.assignmentsInCheck.containsKey(n_target)) {
			return false;
		}
		this.assignmentsInCheck.put(n_target, Boolean.TRUE);
		try {
			return this.isWithinSpecialContext(n_target);
		} finally {
			this.assignmentsInCheck.remove(n_target);
		}
	}

	@SuppressWarnings("unused")
    public boolean setContext(ConventionApplier p_context) {
		boolean p_hasChanges = false;
		// Identity comparison; true is returned only when the context actually changes.
		if (this.context != p_context) {
			p_hasChanges = true;
	 		ConventionApplier n_last = this.context;
			// The old context is detached from this resolver before the new one is attached.
			if (this.context != null) {
				this.context = null;
				n_last.setResolver(null);
			}
			this.context = p_context;
			if (p_context != null) {
				p_context.setResolver(this);
			}
		}
		return p_hasChanges;
	}
	
	public ConventionApplier getContext() {
	  return this.context;
	}
	
	public void reset() {}

	public void setObserver(ConventionResolver p_observer) {
		this.observer = p_observer;
	}
}
