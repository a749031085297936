/*
 * Base for template components that cannot match directly: match and prepare throw
 * UnsupportedOperationException, so callers must first get a state object from createStateful and
 * call that instead.
 */
package com.velmetia.obf.component;

public abstract class UnmatchableComponent extends AbstractComponent {
    private static final long serialVersionUID = 1L;

    @Override
    public int match(char[] chars, int position, char c) {
        throw new UnsupportedOperationException(
                "Cannot invoke this operation on this class, invoke it on the StatefulComponent!");
    }

    public void prepare(int offset, char[] chars) {
        throw new UnsupportedOperationException(
                "Cannot invoke this operation on this class, invoke it on the StatefulComponent!");
    }

}
