package com.velmetia.obf.optimizer;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.OptimizingGenerator;

/**
 * A strategy that works on containers of a given type.
 */
public interface AssignmentStrategy<T extends BaseSetContainer> {
    
    /**
     * Creates the container this strategy works on; the declared type is the base container type,
     * so callers must cast it to T before passing it to assign.
     */
    BaseSetContainer createContainer(ErrorReporter reporter);
    
    boolean isEnabled();
    
    /** Type of this strategy. */
    Class<? extends AssignmentStrategy<?>> getHandledType();
    
    /** Assigns the container within the given template. */
    void assign(Template context, T container);
    
    /** Returns true if the given configuration is supported by this strategy. */
    boolean supports(OptimizingGenerator configuration);
    
    /** Returns the configuration for this strategy. */
    OptimizingGenerator getConfiguration();
    
    void dispose();
}
