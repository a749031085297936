/*
 * A DispatchingVisitor that follows templates into their layout references and keeps itself
 * registered with one OptimizingGenerator at a time. Templates already in the context's elements
 * are skipped. Macro expansions are followed only when isEnabled is overridden to return true.
 */
package com.velmetia.obf.visitor;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Reference;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.optimizer.AssignmentStrategy;
import com.velmetia.obf.templates.OptimizingGenerator;

public abstract class LayoutVisitor<T extends BaseSetContainer> extends DispatchingVisitor<T> implements AssignmentStrategy<T> {
private OptimizingGenerator owner;

@Override
public BaseSetContainer createContainer(ErrorReporter errorReporter) {
  return new BaseSetContainer(errorReporter);
  }

@Override
public boolean isEnabled() {
  return false;
}

@Override
public Class<? extends AssignmentStrategy<?>> getHandledType() {
  return null;
}

@Override
public void assign(final Template visitable, T context) {
  // add returns false for a template already seen, which stops repeat visits and stops loops
  // between templates that reach each other.
  final boolean firstVisit = context.getElements().add(visitable);
  if (!firstVisit)
    return;
  final Reference layout = visitable.getLayout();
  if (layout != null)
    visit(layout, context);
  }

@Override
public boolean supports(final OptimizingGenerator configuration) {
  boolean result = false;
  // Passing the generator already held does nothing and returns false. Any change detaches from
  // the old generator before attaching to the new one, and null only detaches, which is what
  // dispose relies on.
  if (this.owner != configuration) {
    // Remove the old reference
    final OptimizingGenerator old = this.owner;
    if (this.owner != null) {
      this.owner = null;
      old.removeOptimizer(this);
      }
    // Add the new reference
    this.owner = configuration;
    if (configuration != null)
      configuration.addOptimizer(this);
    // Report the change
    result = true;
    }
  return result;
}

@Override
public OptimizingGenerator getConfiguration() {
  return this.owner;
}

@Override
public void visit(final MacroInvocation visitable, final T context) {
  super.visitChildren(visitable, context);
  if (!this.isEnabled())
    return;
  assign(visitable.getExpansion(), context);
}

@Override
public void dispose() {
  this.supports(null);
}
}
