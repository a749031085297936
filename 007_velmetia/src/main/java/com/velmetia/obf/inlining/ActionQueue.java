/*
 * Collects resolvers through enqueue and, when process is called, resolves each in insertion order
 * with the given reporter, then empties the list so a later process call does not rerun them.
 */
package com.velmetia.obf.inlining;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.TemplateListener;
import com.velmetia.obf.upto.AbstractListResolver;

import java.util.ArrayList;
import java.util.List;

public class ActionQueue implements TemplateListener
{
    private final List<AbstractListResolver> pending = new ArrayList<AbstractListResolver>();
     
    public void process(ErrorReporter errorReporter)
    {
        for (AbstractListResolver resolver : pending)
            resolver.resolve(errorReporter);
        pending.clear();
    }
    
    public void enqueue(AbstractListResolver resolver)
    {
        pending.add(resolver);
    }
}
