package com.velmetia.repair.ranking;

import com.velmetia.obf.bindings.ArgumentBinding;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.DefaultBinding;
import com.velmetia.obf.bindings.ExpressionBinding;
import com.velmetia.obf.bindings.LocalBinding;
import com.velmetia.obf.bindings.SlotBinding;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.convention.ConventionBinding;
import com.velmetia.obf.action.TemplateAction;
import com.velmetia.obf.frontend.AbstractFrontend;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.strategies.LayoutEdge;
import com.velmetia.obf.strategies.LayoutItem;
import com.velmetia.repair.strategy.impl.MultiLineFixStrategy;
import com.velmetia.repair.strategy.impl.MutableAssignmentStrategy;
import com.velmetia.repair.strategy.impl.ReasoningStrategy;
import com.velmetia.repair.strategy.impl.SingleLineFixStrategy;
import com.velmetia.repair.strategy.ConstraintStrategy;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Maps binding types to the strategies that suggest solutions for them and collects the suggested solutions for
 * a list of results.
 */
public class RerunInitiator {

  //------------------------------------------------------------------------------------------------------------------
  //  Attribute
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Maps each binding type to the strategy that creates solutions for it.
   */
  private static Map<Class<? extends Binding>, ConstraintStrategy> solutionConverters;

  /**
   * The registry to use.
   */
  private final LoggerRegistry logger;

  /**
   * The context holding everything.
   */
  private AbstractFrontend context;

  //------------------------------------------------------------------------------------------------------------------
  //  init
  //------------------------------------------------------------------------------------------------------------------

  // static init
  static {
    // The map is static, so every RerunInitiator shares these single strategy instances.
    // LinkedHashMap keeps the registration order below.
    solutionConverters = new LinkedHashMap<>();

    solutionConverters.put(SlotBinding.class, new LayoutItem());
    solutionConverters.put(ArgumentBinding.class, new SingleLineFixStrategy());
    solutionConverters.put(ConventionBinding.class, new MutableAssignmentStrategy());
    solutionConverters.put(ExpressionBinding.class, new LayoutEdge());
    solutionConverters.put(LocalBinding.class, new MultiLineFixStrategy());
    solutionConverters.put(DefaultBinding.class, new ReasoningStrategy());
  }

  /**
   * Creates a new instance of the RerunInitiator.
   */
  public RerunInitiator() {
    // The registry is fetched once per instance through its static accessor.
    this.logger = LoggerRegistry.getInstance();
  }

  //------------------------------------------------------------------------------------------------------------------
  //  core methods
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Collects the suggested solutions for all of the given results.
   *
   * @param container The container that holds all the results of the initial parse run
   * @param toProcess The list of results to find solutions for
   *
   * @return The solutions found, or <code>null</code> if no list of results was given
   */
  public List<TemplateAction> findSolutions(final ResultContainer container, final List<ResultNode> toProcess) {
    // A null list yields null rather than an empty list, so callers must tell the two apart.
    if (toProcess == null) {
      return null;
    }

    logger.info(getClass(), "Starting RerunInitiator. Checking " + toProcess.size() + " results.");

    List<TemplateAction> tmpSolutions = new LinkedList<TemplateAction>();

    for (ResultNode current : toProcess) {
      final List<TemplateAction> solution = findSolutionsFor(container, current);
      // A null answer for a single result is skipped, so the combined list holds only real
      // solutions.
      if (solution != null) {
        tmpSolutions.addAll(solution);
      }
    }

    logger.info(getClass(), "RerunInitiator finished. Found " + tmpSolutions.size() + " possible solutions.");
    return tmpSolutions;
  }

  /**
   * Finds the solutions for a single result. Not supported; always throws an
   * <code>UnsupportedOperationException</code>.
   *
   * @param container The container that holds all the results.
   * @param current   The result to find solutions for.
   *
   * @return The suggested solution
   */
  public List<TemplateAction> findSolutionsFor(final ResultContainer container, final ResultNode current) {
    throw new UnsupportedOperationException("Not supported.");
  }

  private boolean canRerun(final ResultContainer container, final ResultNode result) {
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------
  // getters/setters
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Obtain the context holding all the objects.
   *
   * @return The context to use.
   */
  public AbstractFrontend getContext() {
    // The constructor does not set the context; it stays null until setContext is called.
    return context;
  }

  /**
   * Set the context holding all the objects.
   *
   * @param context The context to use.
   */
  public void setContext(final AbstractFrontend context) {
    this.context = context;
  }
}
