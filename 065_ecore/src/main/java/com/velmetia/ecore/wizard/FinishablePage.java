package com.velmetia.ecore.wizard;

/**
 * Wizard page that acts on the finish request.
 */
public interface FinishablePage {

    /**
     * Fills the page from the wizard's current state.
     */
    void initialize();

    /**
     * Returning false stops the finish.
     */
    boolean performFinish();

}
