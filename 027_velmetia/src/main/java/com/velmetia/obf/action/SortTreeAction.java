package com.velmetia.obf.action;

import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.display.ResultsPane;
import com.velmetia.presenter.NodeElementSource;
import com.velmetia.presenter.RuleTreeModel;
import com.velmetia.presenter.TreeModel2;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

/**
 * Action to create and refresh list sorting.
 * Provides creation of subclasses Comparator implementations, menu-items and popup-menu integration.
 *
 */
public class SortTreeAction extends AbstractAction {
		/** Model to sort. */
	private final RuleTreeModel model;

		/** Comparison to sort with. */
	private final Comparator<Object> comparator;
	
	private final ResultsPane treeView;

	/**
	 * Construct with fixed components.
	 * @param model to sort.
	 * @param comparator to apply.
	 * @param treeView showing the tree of the model.
	 */
	public SortTreeAction( RuleTreeModel model, Comparator<Object> comparator, ResultsPane treeView ) {
		this.model = model;
		this.comparator = comparator;
		this.treeView = treeView;
	}

	/**
	 * Collection will be sorted, with selection persisted and reselected.
	 */
	public void actionPerformed( ActionEvent ev ) {
		
		// Selection and expanded paths are captured before the model change so both can be
		// restored after the tree reloads.
		TreePath selection = treeView.getResultTree().getSelectionPath();
		Enumeration<TreePath> expandedDescendants = treeView.getResultTree().getExpandedDescendants( selection );
		// Only a NodeElementSource is sorted; any other selection returns before the model is
		// touched.
		if( selection != null && selection.getLastPathComponent() instanceof NodeElementSource ) {
			// Sorts in place the list kept for the model's current filter mode; lists of other
			// modes keep their order.
			Collections.sort( ((NodeElementSource)selection.getLastPathComponent()).getElements( model.getFilter() ), comparator );		
		} else {
			return;
		}
		
		// Listeners are notified only after sorting, so the tree reads the new child order before
		// selection and expansion are restored.
		model.fireStructureChanged();	
		treeView.getResultTree().setSelectionPath( selection );
			
		// a collapsed selection has no expanded descendants
		while( expandedDescendants != null && expandedDescendants.hasMoreElements() ) {
			TreePath path = expandedDescendants.nextElement();
			treeView.getResultTree().expandPath( path );
		}
	}
	
	/**
	 * Comparator for elements of type ResultNode, by position of their rule element.
	 *
	 */
	private static class ByStartComparator implements Comparator<Object> {

		/**
		 * Compare by position of the rule element.
		 */
		public int compare( Object o1, Object o2 ) {
			// Entries that are not ResultNodes sort after all ResultNodes and compare as equal to
			// each other.
			if( o1 instanceof ResultNode && o2 instanceof ResultNode ) {
				ResultNode r1 = (ResultNode) o1;
				ResultNode r2 = (ResultNode) o2;

				// Ascending by rule element position: positions 7 and 3 give 4, so 3 sorts first.
				return r1.getRuleElement().getPosition() - r2.getRuleElement().getPosition();
			} else {
				return Boolean.compare( o2 instanceof ResultNode, o1 instanceof ResultNode );
			}
		}

	}
	
	/**
	 * Comparator for elements of type ResultNode, by end of their compartment.
	 *
	 */
	private static class ByCompletionComparator implements Comparator<Object> {

		/**
		 * Ascending by compartment end; entries that are not ResultNodes sort after them.
		 */
		public int compare( Object o1, Object o2 ) {
			if( ( o1 instanceof ResultNode ) && ( o2 instanceof ResultNode ) ) {
				ResultNode r1 = (ResultNode) o1;
				ResultNode r2 = (ResultNode) o2;
				// a node completes where the text of the compartment it filled ends
				return r1.getCompartment().getEndPosition() - r2.getCompartment().getEndPosition();
			} else {
				return Boolean.compare( o2 instanceof ResultNode, o1 instanceof ResultNode );
			}
		}

	}
	
	/**
	 * Comparator for elements of type ResultNode, by count of terminal elements.
	 *
	 */
	private static class ByTerminalCountComparator implements Comparator<Object> {

		/**
		 * Ascending by terminal count; entries that are not ResultNodes sort after them.
		 */
		public int compare( Object o1, Object o2 ) {
			if( ( o1 instanceof ResultNode ) && ( o2 instanceof ResultNode ) ) {
				ResultNode r1 = (ResultNode) o1;
				ResultNode r2 = (ResultNode) o2;

				return r1.getTerminalCount() - r2.getTerminalCount();
			} else {
				return Boolean.compare( o2 instanceof ResultNode, o1 instanceof ResultNode );
			}
		}

	}

	/**
	 * Add sort-triple menu-items to given popup popupMenu. If sortModel is a TreeModel2, the items
	 * are only enabled while a NodeElementSource is selected.
	 */
	public static void addSortItems( JPopupMenu popupMenu, RuleTreeModel sortModel, ResultsPane resultPane ) {
		// Each item gets its own action with a fixed comparator; all three share the model and the
		// pane.
		final JMenuItem mi1 = new JMenuItem( new SortTreeAction( sortModel, new ByStartComparator(), resultPane ) );
		mi1.setText( "sort by start" );
		popupMenu.add( mi1 );

		final JMenuItem mi2 = new JMenuItem( new SortTreeAction( sortModel, new ByCompletionComparator(), resultPane ) );
		mi2.setText( "sort by end" );
		popupMenu.add( mi2 );
		
		final JMenuItem mi3 = new JMenuItem( new SortTreeAction( sortModel, new ByTerminalCountComparator(), resultPane ) );
		mi3.setText( "sort by terminalCount" );
		popupMenu.add( mi3 );

		// Enabling is only tracked for TreeModel2; with other models the items stay enabled
		// whatever is selected.
		if( sortModel instanceof TreeModel2 ) {
			popupMenu.addPopupMenuListener( new PopupMenuListener() {
				public void popupMenuWillBecomeVisible( PopupMenuEvent ev ) {
					boolean enabled = false;
					// No selection disables all three items.
					if( resultPane.getResultTree().getSelectionPath() != null ) {
						Object selectedTreeElement = resultPane.getResultTree().getSelectionPath().getLastPathComponent();
						enabled = selectedTreeElement instanceof NodeElementSource;
					}
					mi1.setEnabled( enabled );
					mi2.setEnabled( enabled );
					mi3.setEnabled( enabled );
				}

				public void popupMenuCanceled( PopupMenuEvent ev ) {}
				public void popupMenuWillBecomeInvisible( PopupMenuEvent ev ) {}
			} );
		}

		// The separator divides the three sort items from entries added after them.
		popupMenu.addSeparator(  );
	}

}
