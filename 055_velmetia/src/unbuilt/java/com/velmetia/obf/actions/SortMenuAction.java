/*
 * Sorts, in place, the child list of the ElementNode selected in a tree panel, then redraws the
 * tree with the same selection and the same open branches. addSortItems puts three such actions on
 * a popup menu, and each action holds its own comparator over the node's mixed child entries. For
 * a ParseTreeModel, the menu enables them only while an ElementNode is selected. Each comparator
 * puts ContainedItem entries in ascending order and every other entry after them.
 */
package com.velmetia.obf.actions;

import com.velmetia.obf.parse.ContainedItem;
import com.velmetia.obf.treemodel.ElementNode;
import com.velmetia.obf.treemodel.ElementTreeModel;
import com.velmetia.obf.treemodel.ParseTreeModel;
import com.velmetia.obf.display.TreePanel;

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
 * This class is responsible for the sort menu.
 */
public class SortMenuAction extends AbstractAction {

  /**
   * The model's current visibility mode decides which of the node's child lists gets sorted, and
   * the model is reloaded afterwards.
   */
  private final ElementTreeModel m;
  /**
   * Takes Object because a child list can mix ContainedItems with ListNodeChildren entries.
   */
  private final Comparator<Object> comp;
  private final TreePanel treePanel;

  public SortMenuAction(ElementTreeModel model, Comparator<Object> aComp, TreePanel panel) {
    m = model;
    comp = aComp;
    treePanel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The selection and its expanded descendants are read before the reload so they can be applied
    // again once the tree is rebuilt.
    TreePath rootPath = treePanel.getTree().getSelectionPath();
    Enumeration expandedPaths = treePanel.getTree().getExpandedDescendants(rootPath);
    Object element = rootPath == null ? null : rootPath.getLastPathComponent();
    if (element instanceof ElementNode) {
      // Collections.sort reorders the very list that childrenFor returns, so the node keeps the
      // new order. The sort is stable, so entries that compare equal, such as several
      // ListNodeChildren, keep their relative order.
      Collections.sort(((ElementNode) element).childrenFor(m.getVisibility()), comp);
      m.reload();
      // The selection is restored first, then each path that was open beneath it is expanded
      // again.
      treePanel.getTree().setSelectionPath(rootPath);
      // getExpandedDescendants returns null when the selected path was collapsed
      while (expandedPaths != null && expandedPaths.hasMoreElements()) {
        TreePath path = (TreePath) expandedPaths.nextElement();
        treePanel.getTree().expandPath(path);
      }
    }
  }

  /**
   * Orders by the start in the item's info; entries that are not ContainedItems, such as
   * ListNodeChildren, sort after all ContainedItems and compare as equal to each other.
   */
  private static class SortByStartComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
      if (o1 instanceof ContainedItem && o2 instanceof ContainedItem) {
        ContainedItem c1 = (ContainedItem) o1;
        ContainedItem c2 = (ContainedItem) o2;
        // Ascending by the start from getInfo(): starts 5 and 12 give -7, so the first item sorts
        // before the second.
        return c1.getInfo().getStart() - c2.getInfo().getStart();
      }
      // Here at most one side is a ContainedItem. For example, o1 an item and o2 not gives
      // Boolean.compare(false, true) = -1, so o1 comes first, while two non-items give 0.
      return Boolean.compare(o2 instanceof ContainedItem, o1 instanceof ContainedItem);
    }
  }

  /**
   * Orders by the descriptor's offset; entries that are not ContainedItems sort after
   * ContainedItems and compare as equal to each other.
   */
  private static class SortByEndComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
      if (o1 instanceof ContainedItem && o2 instanceof ContainedItem) {
        ContainedItem c1 = (ContainedItem) o1;
        ContainedItem c2 = (ContainedItem) o2;
        // Reads the offset from getDescriptor(), not the start from getInfo() used by the start
        // comparator.
        return c1.getDescriptor().getOffset() - c2.getDescriptor().getOffset();
      }
      return Boolean.compare(o2 instanceof ContainedItem, o1 instanceof ContainedItem);
    }
  }

  /**
   * Ascending by terminal count; entries that are not ContainedItems sort after ContainedItems
   * and compare as equal to each other.
   */
  private static class SortByTerminalCountComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
      if (o1 instanceof ContainedItem && o2 instanceof ContainedItem) {
        ContainedItem c1 = (ContainedItem) o1;
        ContainedItem c2 = (ContainedItem) o2;
        // Ascending: items with 3 and 8 terminals give -5, so the smaller count comes first.
        return c1.getTerminalCount() - c2.getTerminalCount();
      }
      return Boolean.compare(o2 instanceof ContainedItem, o1 instanceof ContainedItem);
    }
  }


  /**
   * Each of the three items gets its own SortMenuAction, sharing the model and panel, and a
   * separator closes the group.
   */
  public static void addSortItems(JPopupMenu menu, ElementTreeModel model, final TreePanel treePanel) {
    JMenuItem sortByStartItem = new JMenuItem(
        new SortMenuAction(model, new SortByStartComparator(), treePanel));
    sortByStartItem.setText("sort by start");
    menu.add(sortByStartItem);
    JMenuItem sortByEndItem = new JMenuItem(
        new SortMenuAction(model, new SortByEndComparator(), treePanel));
    sortByEndItem.setText("sort by end");
    menu.add(sortByEndItem);
    JMenuItem sortByTerminalCountItem = new JMenuItem(
        new SortMenuAction(model, new SortByTerminalCountComparator(), treePanel));
    sortByTerminalCountItem.setText("sort by terminalCount");
    menu.add(sortByTerminalCountItem);
    // Only for a ParseTreeModel are the items switched per popup; with any other model they keep
    // their default enabled state.
    if (model instanceof ParseTreeModel) {
      menu.addPopupMenuListener(new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
          // Checked again each time the menu opens: a selection whose last component is an
          // ElementNode enables all three items, and anything else disables them.
          boolean enabled = treePanel.getTree().getSelectionPath() != null;
          if (enabled) {
            Object element = treePanel.getTree().getSelectionPath().getLastPathComponent();
            enabled = element instanceof ElementNode;
          }
          sortByStartItem.setEnabled(enabled);
          sortByEndItem.setEnabled(enabled);
          sortByTerminalCountItem.setEnabled(enabled);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
        }
      });
    }
    menu.addSeparator();
  }
}
