package com.velmetia.obf.action;

import com.velmetia.presenter.RuleTreeModel;
import com.velmetia.tree.sorting.SortComparator;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;

/**
 * Repositions the current {@link ResultNode}s of the {@link RuleTreeModel}
 * and informs the connected listeners.
 */
public class SortResultsAction extends AbstractAction {

    protected final RuleTreeModel model;
    protected final SortComparator comparator;

	/**
	 * Configures the context (the tree model) and the name of the action.
	 * 
	 * @param model to get/set the current values
	 * @param comparator used to sort the values
	 */
	public SortResultsAction(RuleTreeModel model, SortComparator comparator) {
		// The comparator's label becomes the action name.
		super(comparator.getLabel());
        this.model = model;
        this.comparator = comparator;
	}

	/**
	 * Sorts the model's current list in place, so the list must be mutable; the event is fired
	 * afterwards so the tree shows the new order.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
        // sort
        Collections.sort(this.model.getCurrentNodes(), this.comparator);
        // inform the tree model that the nodes have been rearranged
        this.model.fireStructureChanged();
	}

	@Override
	public boolean isEnabled() {
	    return super.isEnabled();
	}
}
