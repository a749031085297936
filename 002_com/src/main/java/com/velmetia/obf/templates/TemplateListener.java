/*
 * Callback that runOptimizers invokes after the optimizer chain, with its ErrorReporter.
 */
package com.velmetia.obf.templates;

import com.velmetia.obf.reporting.ErrorReporter;

public interface TemplateListener 
{                
    public void process (ErrorReporter reporter);
}
