package com.velmetia.obf.action;

import com.velmetia.obf.frontend.ResultNode;

import javax.swing.JPanel;

/**
 * A TemplateAction is used to support changing the template model.
 */
public interface TemplateAction {

    /**
     * Sets up the UI and gives it back to the caller.
     */
    JPanel createPanel();

    /**
     * Executes the action and returns whether the template was changed.
     */
    boolean perform();

    /**
     * @return the result node this action belongs to.
     */
    ResultNode getContext();
}
