/*
 * Base for components that hold no matching state, so the instance itself serves as its own
 * stateful form.
 */
package com.velmetia.obf.component;

public abstract class StatelessComponent extends AbstractComponent implements Ignorable {

    private static final long serialVersionUID = 1L;

    @Override
    public Component2 createStateful() {
        return this;
    }

}
