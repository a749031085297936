package com.velmetia.obf.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.display.ResultsPane;
import com.velmetia.obf.result.TestResultNode;
import com.velmetia.presenter.FilterMode;
import com.velmetia.presenter.NodeElementSource;
import com.velmetia.presenter.RuleTreeModel;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The sort items of the result tree's popup menu: each sorts the selected entry's list by its own
 * key, as the labels name them.
 */
class SortTreeActionTest {

	@Test
	void sortByEndOrdersByTheEndOfTheCompartmentAndSortByStartByThePosition() {
		TestResultNode first = node("first", 20, 30), second = node("second", 10, 50);
		first.sequentials.add(second);
		NodeElementSource source = new NodeElementSource(first);
		RuleTreeModel model = new RuleTreeModel() {
			public Object getRoot() {
				return "root";
			}
		};
		model.setFilter(FilterMode.ALL);
		ResultsPane pane = new ResultsPane();
		pane.getResultTree().setModel(model);
		pane.getResultTree().setSelectionPath(new TreePath(new Object[] { "root", source }));
		JPopupMenu menu = new JPopupMenu();
		SortTreeAction.addSortItems(menu, model, pane);

		((JMenuItem) menu.getComponent(1)).getAction().actionPerformed(null);
		assertEquals(List.of(first, second), source.getElements(FilterMode.ALL));
		((JMenuItem) menu.getComponent(0)).getAction().actionPerformed(null);
		assertEquals(List.of(second, first), source.getElements(FilterMode.ALL));
	}

	private static TestResultNode node(String name, int position, int end) {
		TestResultNode node = new TestResultNode(name);
		node.position = position;
		node.compartment = new TestResultNode.TestCompartment();
		((TestResultNode.TestCompartment) node.compartment).end = end;
		return node;
	}
}
