package com.velmetia.adapters;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.conventions.rules.RuleProvider;
import com.velmetia.layout.LayoutContext;
import com.velmetia.obf.layout.LayoutProvider;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.OptimizingGenerator;

/**
 * A ReverseProvider provides the rules and data used for reverse engineering.
 */
public interface ReverseProvider<T> {

  /**
   * Returns the name of this provider. */
  public String getName();

  /**
   * Returns the code generator related to the ReverseProvider.
   */
  public OptimizingGenerator getCodeGenerator();

  /**
   * Returns the root of the template registry.
   */
  public TemplateRegistry getRoot();

  /**
   * The layout repository associated with that provider. */
  public LayoutProvider<T> getRepository();

  /**
   * The RuleProvider of this provider. */
  public RuleProvider getFilter();

  /**
   * Creates a new Template.
   * @param details the information about the model element to handle.
   * @param reporter the error reporter.
   */
  public Template createExecutor(ParseDetails details, ErrorReporter reporter);

  /**
   * Returns the fallback Template.
   */
  public Template getFallbackExecutor();

  /**
   * Returns the layout context of this provider.
   */
  public LayoutContext<T> getContextProvider();
}
