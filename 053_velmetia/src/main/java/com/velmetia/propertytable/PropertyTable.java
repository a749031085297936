/*
 * Shows a list of arbitrary objects in a Swing table and lets the user read and edit their
 * properties through PropertyAccessor. In vertical mode each object gets its own column after a
 * property-name column; in horizontal mode each object is a row and each property a column. The
 * object list is kept in the outer `objects` list. addObject, removeObject, addObjects,
 * clearObjects and observe change that list and then call tableModel.update, which later copies it
 * into the model on the event thread, recomputes the shared sorted property names, re-subscribes
 * to ObservableBean rows and restores saved column widths and positions from the registry. A
 * right-click popup records the clicked cell in selectedRow/selectedColumn, and its menu actions
 * read those fields. PropertyListModel drives a side list that shows and edits the elements of the
 * collection property in the selected cell.
 */
package com.velmetia.propertytable;

import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.pg.ObservableBean;
import com.velmetia.obf.reflect.PropertyAccessor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table that exposes the properties of its objects for introspection and editing<br>
 * Recipe for automatically showing something that simulates a property editor<br>
 * table=new PropertyTable(true, "myTable");<br>
 * panel.add(PropertyTable.createSplitPane(table));<br>
 * table.observe(myBean,"myProperty");<br>
 * table.addMenuItem(item); <br>
 * <p>
 * in vertical mode every object is shown in its own column, in horizontal mode in its own row
 * </p><p>
 * properties are sorted; column widths, column positions and property captions
 * are stored in the PropertyAccessor settings
 * </p>
 */
public class PropertyTable extends JTable {

  
  static final long serialVersionUID = 1l;

  /**
   * returns the row at which the popup menu was last requested
   * @return row
   */
  public int getPopupRow() {
    // selectedRow is written only by mouseListener on a popup trigger, so it stays 0 until the
    // first popup. It holds a view row from rowAtPoint, which is -1 when the click was below the
    // last row.
    return selectedRow;
  }

  /**
   * returns the column at which the popup menu was last requested
   * @return column
   */
  public int getPopupColumn() {
    // Holds a view column index from columnAtPoint, -1 for a click outside any column, and 0 until
    // the first popup trigger.
    return selectedColumn;
  }

  /**
   * returns a flag saying if the table shall be vertically oriented (single objects) 
   * or horizontially oriented (popular use-case: table with lines as objects, properties as columns)
   * @return vertical flag
   */
  public boolean isVertical() {
    // Fixed by the constructor; nothing in the class changes the orientation afterwards.
    return vertical;
  }

  /**
   * requests state of popup menu
   * @return visible flag
   */
  public boolean isPopupMenuVisible() {
    return popupMenu.isVisible();
  }

  /**
   * TableModel over a snapshot of the objects plus the sorted common property names; every
   * dimension and lookup branches on isVertical(), so the same arrays serve both layouts.
   */
  private class PropertyTableModel implements Serializable, TableModel {
	  static final long serialVersionUID = 1l;

    /**
     * Model-side copy, refilled only inside update()'s queued runnable, so it can lag behind the
     * outer objects list until that runnable has run on the event thread.
     */
    private List<Object> objects = new ArrayList<Object>();
    
    
    /**
     * Created lazily on the first registration; fireTableChanged and removeTableModelListener
     * treat null as no listeners.
     */
    Set<TableModelListener> listeners;

    public void addTableModelListener(TableModelListener l) {
      if (listeners == null) {
        // A LinkedHashSet notifies in registration order and ignores a second registration of the
        // same listener.
        listeners = new LinkedHashSet();
      }
      listeners.add(l);
    }

    public Class<?> getColumnClass(int columnIndex) {
      try {
        // Horizontal columns take their type from the first object's class. After update() an
        // empty object list also leaves propertyNames empty, so with zero columns this branch is
        // not reached.
        if (!isVertical()) {
          return toWrapperClass(PropertyAccessor.getInstance().getFieldType(objects.get(0).getClass(), getPropertyName(0, columnIndex)));
        } else {
          // Vertical columns mix types, so the type comes from the object in the column and the
          // property of the currently selected row; the name column and the New column have no
          // object and give null.
          Object obj = getObject(getSelectedRow(), columnIndex);
          if (obj == null) {
            return null;
          }
          return PropertyTable.toWrapperClass(PropertyAccessor.getInstance().getFieldType(obj.getClass(), getPropertyName(getSelectedRow(), columnIndex)));
        }
      } catch (FeatureException e) {
        logException(e);
      }
      return null;
    }

    /**
     * Sorted names of the properties all shown objects share, rebuilt as a whole array by
     * update(); rows in vertical mode, columns in horizontal mode.
     */
    String propertyNames[] = new String[0];

    public int getColumnCount() {
      if (isVertical()) {
        // One name column, one column per object, plus extraLines for the New column; for example
        // 3 objects with a new-object class set gives 3 + 1 + 1 = 5 columns.
        return objects.size() + 1 + extraLines;
      } else {
        return propertyNames.length;
      }
    }

    public String getColumnName(int columnIndex) {
      if (isVertical()) {
        // With 2 objects, column 0 is the property caption, columns 1 and 2 are the value caption
        // and column 3 is the new caption.
        return columnIndex == 0 ? getPropertyCaption() : 
          columnIndex <= objects.size() ? PropertyTable.this.getValueCaption() :
            PropertyTable.this.getNewCaption();
      } else {
        // Horizontal headers are property captions, which may have been renamed through the
        // registry.
        return getCaption(0, columnIndex);
      }
    }

    private String getCaption(int rowIndex, int columnIndex) {
      String prop = getPropertyName(rowIndex, columnIndex);
      if (!isVertical()) {
        // The caption key is built from the class that getFieldClass reports for the first object,
        // as "propertyCaption:" + class name + "." + property; renameItem writes this same key.
        // Vertical mode always uses the raw property name.
        Object obj = tableModel.objects.get(0);
        if (obj != null) {
          Class clazz = PropertyAccessor.getInstance().getFieldClass(prop, obj);
          Object caption = PropertyAccessor.getInstance().getRegistry().getValue("propertyCaption:" + clazz.getName() + "." + prop);
          if (caption instanceof String) {
            return (String) caption;
          } else if (caption != null) {
            // A non-String caption is logged and the raw property name is shown instead.
            LOG.log(Level.SEVERE, "found non-String in property caption: " + caption);
          }
        }
      }
      return prop;
    }

    public int getRowCount() {
      if (isVertical()) {
        // Vertical rows are the properties, one per entry in propertyNames.
        return propertyNames.length;
      } else {
        // Horizontal rows are the objects plus one New row when a new-object class is set.
        return objects.size() + extraLines;
      }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      try {
        Object result = null;
        // The first vertical column shows the property name itself rather than a value.
        if (isVertical() && columnIndex == 0) {
          result = getPropertyName(rowIndex, columnIndex);
        } else {
          Object obj = getObject(rowIndex, columnIndex);
          if (obj == null) {
            // Empty cells (New row or column) show the configured default for that property, so
            // they preview what createNewObject will write into a new object.
            if (newObjectDefaults != null) {
              return newObjectDefaults.get(getPropertyName(rowIndex, columnIndex));
            }
            return null;
          }
          try {
            result = PropertyAccessor.getInstance().getFieldValue(obj, getPropertyName(rowIndex, columnIndex));
          } catch (InvocationException e) {
            // A getter that throws UnsupportedOperationException yields a placeholder text; any
            // other cause is thrown again.
            if (e.getCause() instanceof UnsupportedOperationException) {
              // not a valid property, anyway
              return "<<Unsupported>>";
            } else {
              throw e;
            }
          }
        }
        // Iterator values are turned into text so the cell can show them, e.g. elements a and b
        // become "{ a, b }" and an empty iterator becomes "{}". The iterator is used up in doing
        // so.
        if (result instanceof Iterator) {
          Iterator it = (Iterator) result;
          String temp = null;
          while (it.hasNext()) {
            Object object = it.next();
            if (temp == null) {
              temp = "{ ";
            } else {
              temp += ", ";
            }
            temp += object;
          }
          if (temp != null) {
            temp += " }";
          } else {
            temp = "{}";
          }
          result = temp;
        }
        return result;
      } catch (FeatureException e) {
        logException(e);
      }
      // Reached only after a FeatureException has been logged.
      return "(error reading field)";
    }

    private String getPropertyName(int rowIndex, int columnIndex) {
      try {
        // The property index is the row in vertical mode and the column in horizontal mode; an
        // index outside propertyNames, such as -1 from a click outside the cells, yields null
        // instead of an exception.
        return isVertical() ? (propertyNames[rowIndex]) : (propertyNames[columnIndex]);
      } catch (ArrayIndexOutOfBoundsException e) {
        return null;
      }
    }

    private Object getObject(int rowIndex, int columnIndex) {
      if (isVertical()) {
        // Column 0 holds names and columns past the object count are the New column; both have no
        // object.
        return columnIndex > 0
            && columnIndex <= objects.size() ? objects.get(columnIndex - 1) : null;
      } else {
        // Rows at or past the object count are the New row and yield null.
        return rowIndex < objects.size() ? objects.get(rowIndex) : null;
      }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      try {
        Object obj = getObject(rowIndex, columnIndex);
        if (obj != null) {
          // For a real object, writability is decided by PropertyAccessor for that class and
          // property.
          return PropertyAccessor.getInstance().isFieldWritable(obj.getClass(), getPropertyName(rowIndex, columnIndex));
        }
        else
        // caption
        if (isVertical() && columnIndex <= 0) {
          return false;
        } else {
          return true;
        }
      } catch (FeatureException e) {
        return false;
      }
    }

    public void removeTableModelListener(TableModelListener l) {
      if (listeners != null) {
        listeners.remove(l);
      }
    }

    private void fireTableChanged(TableModelEvent event) {
      if (listeners == null) {
        return;
      }
      for (TableModelListener l : listeners) {
        l.tableChanged(event);
      }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      Object obj = getObject(rowIndex, columnIndex);
      String prop = getPropertyName(rowIndex, columnIndex);
      // Cells with no object or no property write nothing, but the change event below is still
      // sent.
      if (obj == null || prop == null) {
        ;
      } else {
        // The type is looked up only for a non-null value; null goes straight to setFieldValue.
        Class type = aValue != null ? PropertyAccessor.getInstance().getFieldType(obj.getClass(), prop) : null;
        // The check uses the wrapper class, so an Integer from the editor is accepted for an int
        // property. On a mismatch nothing is written, and the user gets an error dialog.
        if (aValue != null && !PropertyTable.toWrapperClass(type).isInstance(aValue)) {
          LOG.log(Level.SEVERE, "found " + aValue.getClass() + " but needed descendant of " + type);
          JOptionPane.showMessageDialog(PropertyTable.this, "Failed to convert data!");
        } else {
          try {
            PropertyAccessor.getInstance().setFieldValue(obj, prop, aValue);
          } catch (FeatureException e) {
            logException(e);
            JOptionPane.showMessageDialog(PropertyTable.this,
                    "Error while setting value: see debug output for details hit ESC to discard the value.");

          }
        }
      }
      // Sent on every path, so the cell repaints from the stored value, which also shows the old
      // value again after a rejected edit.
      fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
    }

    /**
     * Keyed by bean and created on the first update(); a ConcurrentHashMap lets update() remove
     * entries while it iterates over values().
     */
    private Map<ObservableBean, RowObserver> rowObservers;

    /**
     * Listens to one ObservableBean and turns its property changes into table events; index is the
     * bean's position in the object list and is refreshed by every update().
     */
    private class RowObserver implements PropertyChangeListener {

      private ObservableBean observed;
      private int index;
      /**
       * Mark flag for update(): cleared on all observers, set again for beans still present, and
       * observers left unset are unsubscribed.
       */
      private boolean active;

      public RowObserver(ObservableBean observed, int index) {
        this.observed = observed;
        this.index = index;
        // Subscribes in the constructor, so creating an observer starts listening; removeYou
        // undoes it.
        observed.addPropertyChangeListener(this);
        active=true;
      }

      public void propertyChange(PropertyChangeEvent evt) {
        // An event without a property name cannot be mapped to a cell and falls through to a
        // whole-table change.
        if (evt == null || evt.getPropertyName() == null) {
        } else {
          for (int i = 0; i < propertyNames.length; i++) {
            String name = getPropertyName(0, i); // must check column caption
            if (evt.getPropertyName().equals(name)) {
              if (isVertical()) {
                // Vertical: the property's row and the bean's column, index + 1 because column 0
                // holds the names.
                fireTableChanged(new TableModelEvent(PropertyTableModel.this, i, i, index + 1));
              } else {
                // Horizontal: the bean's row and the property's column.
                fireTableChanged(new TableModelEvent(PropertyTableModel.this, index, index, i));
              }
              return;
            }
          }
        }
        // Reached for unnamed events and for names that are not shown; repaints the whole table.
        fireTableChanged(new TableModelEvent(PropertyTableModel.this));
      }

      public void removeYou() {
        // Clearing observed makes a second call do nothing.
        if (observed != null) {
          observed.removePropertyChangeListener(this);
          observed = null;
        }
      }
    }

    /**
     * All work runs later on the event thread through invokeLater, so callers on any thread return
     * before the table changes. Each call queues its own run, and each run reads the outer object
     * list as it is when it runs.
     */
    private void update() {
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          // Mark phase: every known observer starts inactive, and beans still in the list are
          // marked active again below.
          if (rowObservers != null) {
            for (Iterator<RowObserver> it = rowObservers.values().iterator(); it.hasNext();) {
              RowObserver rw = it.next();
              rw.active = false;
            }
          } else {
            rowObservers = new ConcurrentHashMap<ObservableBean, RowObserver>();
          }
          Class commonType = null;
          Set commonProperties = null;
          int i = 0;
          // Walks the outer list, not the model copy. i counts every object, not just beans, so a
          // RowObserver's index matches its row or column.
          for (Object object : PropertyTable.this.objects) {
            if (object instanceof ObservableBean) {
              ObservableBean bean = (ObservableBean) object;
              RowObserver rw = rowObservers.get(bean);
              if (rw == null) {
                rw = new RowObserver(bean, i);
                rowObservers.put(bean, rw);
              } else {
                rw.active = true;
                rw.index = i;
              }
            }
            // The property set is recomputed only when an object is not an instance of the current
            // commonType. For objects A, A, B the second A is skipped, and B's names are
            // intersected with A's.
            if (commonType == null || !commonType.isInstance(object)) {
              Set props = new TreeSet<String>();
              for (String name : PropertyAccessor.getInstance().getVisibleFieldNames(object)) {
                props.add(name);
              }
              if (commonProperties != null) {
                // Intersection in two steps: temp is common minus props, and removing temp leaves
                // common ∩ props; e.g. common {a,b,c}, props {b,c,d} gives temp {a} and common
                // {b,c}.
                Set temp = new TreeSet<String>(commonProperties);
                temp.removeAll(props);
                commonProperties.removeAll(temp);
              } else {
                commonProperties = props;
              }
              if (commonType != null) {
                // commonType moves to the new object's class only when that class is a supertype
                // of it; an unrelated class leaves commonType as it is.
                if (object.getClass().isAssignableFrom(commonType)) {
                  commonType = object.getClass();
                }
              } else {
                commonType = object.getClass();
              }
            }
            i++;
          }
          // With no objects no property is shown, so all property rows or columns disappear.
          if (commonProperties == null) {
            commonProperties = new TreeSet<String>();
          }
          // remove unused active flags
          for (RowObserver observer : rowObservers.values()) {
            if (!observer.active) {
              rowObservers.remove(observer.observed);
              observer.removeYou();
            }

          }
          // The model snapshot is replaced only here, after the property set has been computed
          // from the outer list.
          objects.clear();
          objects.addAll(PropertyTable.this.objects);
          // One extra New row or column whenever a new-object class is set.
          extraLines = getNewObjectClass() != null ? 1 : 0;
          boolean updated = false;
          if (commonProperties != null) {
            // Both sets are sorted, so only membership matters: any common name missing from
            // current, or any name left over in current, marks the layout as changed. Example:
            // current {a,b} and common {a} leaves b over, so updated is true.
            Set current = new TreeSet<String>();
            for (String s : propertyNames) {
              current.add(s);
            }
            for (Iterator<String> it = commonProperties.iterator(); it.hasNext();) {
              String name = it.next();
              if (!current.contains(name)) {
                updated = true;
                break;
              } else {
                current.remove(name);
              }
            }
            if (!current.isEmpty()) {
              updated = true;
            }
            if (updated) {
              PropertyTableModel.this.propertyNames =
                      (String[]) commonProperties.toArray(new String[commonProperties.size()]);
              // A HEADER_ROW event makes JTable rebuild its columns from the model (with its
              // default autoCreateColumnsFromModel), which is why the saved widths and positions
              // are applied again below.
              PropertyTableModel.this.fireTableChanged(new TableModelEvent(PropertyTableModel.this, TableModelEvent.HEADER_ROW));
            }
          }
          // Iterates over a copy of the column list because moveColumn below reorders the column
          // model during the loop.
          for (Enumeration e = Collections.enumeration(Collections.list(getColumnModel().getColumns())); e.hasMoreElements();) {
            TableColumn column = (TableColumn) e.nextElement();
            // Detached while widths are restored so that applying a saved width does not write it
            // back to the registry; it is attached again at the end of the loop body.
            column.removePropertyChangeListener(columnListener);
            String prop = PropertyTableModel.this.getPropertyName(0, column.getModelIndex());
            // getPropertyClass expects a view column, hence the conversion from the model index.
            Class clazz = getPropertyClass(0, convertColumnIndexToView(column.getModelIndex()));
            if (prop == null || clazz == null) {
            } else {
              // Width key is class name + "." + property + ".width", the same key columnListener
              // writes; the value may be an Integer or a numeric String such as "120".
              Object val = PropertyAccessor.getInstance().getRegistry().getValue(clazz.getName() + "." + prop + ".width");
              try {
                if (val instanceof Integer) {
                  column.setPreferredWidth(((Integer) val).intValue());
                } else if (val instanceof String) {
                  column.setPreferredWidth(Integer.parseInt((String) val));
                }
              } catch (NumberFormatException ex) {
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
              }
            }
            // Positions are restored only for a named table, under the key "column " + name + "."
            // + property that columnMoved writes.
            if (getName() == null || prop == null) {
            } else {
              Object val = PropertyAccessor.getInstance().getRegistry().getValue("column " + getName() + "." + prop);
              int newIndex = -1;
              try {
                if (val instanceof Integer) {
                  newIndex = ((Integer) val).intValue();
                } else if (val instanceof String) {
                  newIndex = Integer.parseInt((String) val);
                }
              } catch (NumberFormatException ex) {
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
              }
              // A missing or unparsable entry leaves -1 and the column stays put; an index past
              // the end is clamped, e.g. a stored 9 with 4 columns moves it to 3.
              if (newIndex >= 0) {
                if (newIndex >= getColumnCount()) {
                  newIndex = getColumnCount() - 1;
                }
                PropertyTable.this.moveColumn(convertColumnIndexToView(column.getModelIndex()), newIndex);
              }
            }
            column.addPropertyChangeListener(columnListener);
          }
          // When the header event already fired, a second full refresh is skipped.
          if (!updated) {
            PropertyTableModel.this.fireTableChanged(new TableModelEvent(PropertyTableModel.this));
          }
        }
      });
    }
  }

  /**
   * Logs the most useful cause: for a FeatureException wrapping an InvocationTargetException that
   * wraps an IllegalStateException, the IllegalStateException is logged; without any cause the
   * exception itself is logged.
   */
  static void logException(FeatureException e) {
    Throwable cause;
    if (e.getCause() != null) {
      if (e.getCause() instanceof InvocationTargetException && e.getCause().getCause() != null) {
        cause = e.getCause().getCause();
      } else {
        cause = e.getCause();
      }
    } else {
      cause = e;
    }
    LOG.log(Level.SEVERE, "Exception: " + cause.getMessage(), cause);
  }

  /**
   * Saves user-resized widths under the same registry key update() reads; only horizontal tables
   * save them, where each column is one property.
   */
  private PropertyChangeListener columnListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      if ("preferredWidth".equals(evt.getPropertyName())) {      
        TableColumn target = (TableColumn) evt.getSource();
        if (!isVertical()) {
          String prop = tableModel.getPropertyName(0, target.getModelIndex());
          Class clazz = getPropertyClass(0, convertColumnIndexToView(target.getModelIndex()));
          if (prop == null || clazz == null) {
          } else {
            PropertyAccessor.getInstance().getRegistry().putValue(clazz.getName() + "." + prop + ".width", evt.getNewValue());
          }
        }
      }
    }
  };

  /**
   * Set once by the constructor and shared by all views, menu actions and the list model.
   */
  PropertyTableModel tableModel;

  /**
   * companion method for getColumnClass, converts a primitive type
   * into its wrapper class
   * 
   * @param t
   *          class to convert
   * @return either same class or wrapper object class
   */
  public static Class toWrapperClass(Class t) {
    // Maps a primitive Class to its wrapper (int.class to Integer.class) so isInstance checks and
    // default editor lookups work on boxed values; any other class, and null, is returned
    // unchanged.
    if (t == Boolean.TYPE) {
      t = Boolean.class;
    } else if (t == Double.TYPE) {
      t = Double.class;
    } else if (t == Long.TYPE) {
      t = Long.class;
    } else if (t == Integer.TYPE) {
      t = Integer.class;
    } else if (t == Float.TYPE) {
      t = Float.class;
    } else if (t == Character.TYPE) {
      t = Character.class;
    } else if (t == Double.TYPE) {
      t = Double.class;
    } else if (t == Byte.TYPE) {
      t = Byte.class;
    } else if (t == Short.TYPE) {
      t = Short.class;
    } else if (t == Void.TYPE) {
      t = Void.class;
    }
    return t;
  }

  /**
   * menu whose popup menu is built on demand
   */
  abstract class ObjectMenu extends JMenu {
    /**
     * Menu whose submenu is fetched again each time Swing asks for it, so its contents follow the
     * cell last clicked.
     */
    public ObjectMenu(String text) {
      super(text);
    }

    @Override
    public JPopupMenu getPopupMenu() {
      // The popup is hidden and given this menu as its invoker so that Swing shows it as this
      // menu's submenu.
      JPopupMenu menu = buildPopupMenu();
      if (menu != null) {
        menu.setVisible(false);
        menu.setInvoker(this);
      }
      return menu;
    }

    protected abstract JPopupMenu buildPopupMenu();

    /**
     * Outside calls cannot change the enabled state; isEnabled derives it from whether
     * buildPopupMenu supplies a menu.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isEnabled() {
      // Every enabled query calls getPopupMenu, and so buildPopupMenu, so subclasses cache their
      // result.
      if (getPopupMenu() != null) {
        return true;
      }
      return false;
    }

    @Override
    public void setSelected(boolean selected) {
      // After a selection change the submenu is kept hidden.
      super.setSelected(selected);
      if (getPopupMenu() != null) {
        getPopupMenu().setVisible(false);
      }
    }
  }

  private static final Logger LOG = Logger.getLogger(PropertyTable.class.getName());


  /**
   * Orientation chosen at construction; it selects every branch in the model and the renderers.
   */
  private boolean vertical;
  /**
   * View column and row of the last popup trigger, read by the menu actions.
   */
  private int selectedColumn;
  private int selectedRow;
  private JMenuItem hideItem;
  private JMenuItem renameItem;
  private JMenuItem deleteItem;
  /**
   * 1 when a new-object class is set, otherwise 0; recomputed by update().
   */
  private int extraLines=0;

  /**
   * assigned name to table (important: name is required to store and restore the column positions after
   * the user changed them)
   * @return relevant GUI name for this component
   */
  public String getName() {
    // Returns this table's own name field, which forms part of the registry keys for saved column
    // positions.
    return name;
  }

  String name;
  
  /**
   * main ctor, will assign all required event listeners and create the standard popup menu
   * @param vertical orientation flag
   * @param name table's GUI name
   */
  public PropertyTable(boolean vertical, String name) {
    this.name=name;
    this.vertical = vertical;
    
    // Column dragging is allowed only in horizontal mode, where each column is a property whose
    // position can be saved.
    this.getTableHeader().setReorderingAllowed(!vertical);
    tableModel = new PropertyTableModel();
    setModel(tableModel);
    setRowSelectionAllowed(true);
    // Selecting the New row or column through this listener creates a new object via
    // checkSelection.
    getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent evt) {
        checkSelection();
      }
    });
    hideItem = new JMenuItem();
    hideItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Copies the popup cell, writes visibility value 2 for that class and field into the
        // registry, then lets update() recompute the visible property names.
        int column = selectedColumn;
        int row = selectedRow;
        String field = getPropertyNameAt(selectedRow, selectedColumn);
        Class clazz = getPropertyClass(row, column);
        if (clazz != null) {
          PropertyAccessor.getInstance().getRegistry().setVisibility(clazz, field, 2);
          tableModel.update();
        }
      }
    });
    renameItem = new JMenuItem();
    renameItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int column = selectedColumn;
        int row = selectedRow;
        // Shows an input dialog prefilled with the current caption, stores the answer under the
        // key getCaption reads and refreshes the table.
        String prop = getPropertyNameAt(selectedRow, selectedColumn);
        Class clazz = getPropertyClass(row, column);
        if (clazz != null) {
          String caption = getCaptionAt(selectedRow, selectedColumn);
          String newCaption =
            JOptionPane.showInputDialog(PropertyTable.this,
                    "Enter new caption for property " + clazz.getName() + "." + prop, caption);
          PropertyAccessor.getInstance().getRegistry().putValue(
                  "propertyCaption:" + clazz.getName() + "." + prop, newCaption);
          tableModel.update();
          // update() runs later on the event thread, so this immediate header event shows the new
          // caption at once.
          tableModel.fireTableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
        }
      }
    });
    
    deleteItem=new JMenuItem("delete object");
    deleteItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int column = selectedColumn;
        int row = selectedRow;
        // Removes the object from the table, then calls a public no-argument removeYou() on it if
        // its class has one; without such a method the object only leaves the table and a warning
        // is logged.
        Object obj=getObjectAt(row, column);
        if (obj!=null) {
          removeObject(obj);
          try {
            obj.getClass().getMethod("removeYou").invoke(obj);
          } catch (NoSuchMethodException e1) {
            LOG.log(Level.WARNING, "object was only removed from property editor as no removeYou() method was found!");
          } catch (IllegalAccessException e1) {
            LOG.log(Level.SEVERE, e1.getMessage(), e1);
          } catch (InvocationTargetException e1) {
            LOG.log(Level.SEVERE, e1.getMessage(), e1);
          }
        }
      }
    });
    // Object submenu supplied by the registry; it is rebuilt only when the clicked object's
    // identity differs from the last one.
    popupMenu.add(new ObjectMenu("object") {
      JPopupMenu popupMenu;
      Object lastObject;
      @Override
      protected JPopupMenu buildPopupMenu() {
          Object object = getObjectAt(selectedRow, selectedColumn);
        if (object!=lastObject) {
          popupMenu=PropertyAccessor.getInstance().getRegistry().getPopupMenu(object);
          lastObject=object;
        }
        return popupMenu;
      }
    });
    
    popupMenu.add(new ObjectMenu("property") {
      JPopupMenu popupMenu;
      Object lastObject;
      String lastProp;
      @Override
      protected JPopupMenu buildPopupMenu() {
        Object object = getObjectAt(selectedRow, selectedColumn);
        String prop=getPropertyNameAt(selectedRow, selectedColumn);
        // Rebuilt when the object changes or the property name differs, with a null-safe string
        // comparison.
        if (object!=lastObject || (prop==null ? lastProp!=null : !prop.equals(lastProp))) {
          popupMenu=PropertyAccessor.getInstance().getRegistry().getFieldPopupMenu(object, prop);
          lastObject=object;
          lastProp=prop;
        }
        return popupMenu;
      }
    });
    popupMenu.add(new ObjectMenu("value") {
      JPopupMenu popupMenu;
      Object lastObject;
      String lastProp;
      @Override
      protected JPopupMenu buildPopupMenu() {
        Object object = getObjectAt(selectedRow, selectedColumn);
        String prop=getPropertyNameAt(selectedRow, selectedColumn);
        if (object!=lastObject || (prop==null ? lastProp!=null : !prop.equals(lastProp))) {
          // Submenu for the property's current value, read from the clicked object.
          popupMenu=PropertyAccessor.getInstance().getRegistry().getPopupMenu(PropertyAccessor.getInstance().getFieldValue(object, prop));
          lastObject=object;
          lastProp=prop;
        }
        return popupMenu;
      }
    });

    configMenu.add(hideItem);
    configMenu.add(renameItem);
    popupMenu.add(deleteItem);
    popupMenu.add(configMenu);
    // Right-clicks open the popup assembled above.
    addMouseListener(mouseListener);

  }
  
  /**
   * add a menu to the popup menu that will be assigned to this table
   * @param menu menu to be added
   */
  public void addMenu(JMenu menu) {
    popupMenu.add(menu);
  }
  
  /**
   * add a menu item to the popup menu that will be assigned to this table
   * @param menu item to be added
   */
  public void addMenuItem(JMenuItem menu) {
    popupMenu.add(menu);
  }
  
  /**
   * tries to figure out the class for the property for this selection (for an empty cell the class
   * declaring the property of the first object is used)
   * returns null if no class could be found
   * (e.g. invalid selection or no property found for given object)
   * @param row selected table row
   * @param column selected table column
   * @return class for the selected property row
   */
  public Class getPropertyClass(int row, int column) {
    // A cell with an object gives that object's class. An empty cell (New row or column) gives the
    // class that getFieldClass reports for the first object and the property. With no objects at
    // all the result is null.
    try {
      Class clazz = null;
      Object object = getObjectAt(row, column);
      if (object == null && !tableModel.objects.isEmpty()) {
        object = tableModel.objects.get(0);
        if (object != null) {
          clazz = PropertyAccessor.getInstance().getFieldClass(getPropertyNameAt(row, column), object);
        }
      } else if (object!=null) {
        clazz=object.getClass();
      }
      return clazz;
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * Header of the vertical name column; read by the model's getColumnName.
   */
  private String propertyCaption = "Property";

  /**
   * getter for the property key caption, that is used in vertical mode
   * @return property key topic, defaults to Property
   */
  public String getPropertyCaption() {
    return propertyCaption;
  }

  /**
   * setter for the property key caption, that can be changed in vertical mode,
   * no effect in horizontal mode
   * 
   * @param propertyCaption
   *          property key label, defaults to Property
   */
  public void setPropertyCaption(String propertyCaption) {
    this.propertyCaption = propertyCaption;
  }

  private String valueCaption = "Value";

  /**
   * getter for the value caption, that is used in vertical mode
   * 
   * @return property value topic, defaults to Value
   */
  public String getValueCaption() {
    return valueCaption;
  }

  /**
   * setter for the value caption, that can be changed in vertical mode, no
   * effect in horizontal mode
   * 
   * @param valueCaption
   *          value label, defaults to Value
   */
  public void setValueCaption(String valueCaption) {
    this.valueCaption = valueCaption;
  }

  private String newCaption = "New";

  /**
   * getter for the new row caption, that is used in vertical mode
   * 
   * @return new row topic, defaults to New
   */
  public String getNewCaption() {
    return newCaption;
  }

  /**
   * setter for the new row caption, that can be changed in vertical mode, no
   * effect in horizontal mode
   * 
   * @param newCaption
   *          new row label, defaults to New
   */
  public void setNewCaption(String newCaption) {
    this.newCaption = newCaption;
  }

  private void checkSelection() {
    // Vertical: object columns are 1..size, so a column greater than size is the New column; e.g.
    // with 2 objects, column 3. Horizontal: a row at or past size is the New row.
    if (getNewObjectClass() != null) {
      if (isVertical()) {
        if (getSelectedColumn() > objects.size()) {
          createNewObject();
        }
      } else {
        if (getSelectedRow() >= objects.size()) {
          createNewObject();
        }
      }
    }
  }

  /**
   * Single instance, so observe() can remove exactly the listener it added.
   */
  private PropertyChangeListener objectChangeListener = new ObjectChangeListener();

  private class ObjectChangeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      // A null event (sent by observe) or a change of the observed property reloads the list;
      // changes of other properties are ignored.
      if (evt == null || evt.getPropertyName() == null ||
              evt.getPropertyName().equals(observedProperty)) {
        Object object =
          PropertyAccessor.getInstance().getFieldValue(observedBean, observedProperty);
        // Clears, then adds either every element of an Iterator value or the single value;
        // addObject ignores null.
        clearObjects();
        if (object instanceof Iterator) {
          addObjects((Iterator) object);
        } else {
          addObject(object);
        }
      }
    }
  }

  private ObservableBean observedBean;
  private String observedProperty;

  /**
   * Moves the listener from the previous bean to the new one and loads the current property value
   * at once through a null event.
   */
  public void observe(ObservableBean pBean, String property) {
    if (observedBean != null) {
      observedBean.removePropertyChangeListener(objectChangeListener);
    }
    this.observedBean = pBean;
    this.observedProperty = property;
    if (pBean != null) {
      pBean.addPropertyChangeListener(objectChangeListener);
    }
    objectChangeListener.propertyChange(null);
  }

  public void removeObject(Object object) {
    // Null or absent objects change nothing and queue no update.
    if (object != null && objects.contains(object)) {
      objects.remove(object);
      tableModel.update();
    }
  }

  public void addObject(Object object) {
    // The same object is never added twice.
    if (object != null && !objects.contains(object)) {
      objects.add(object);
      tableModel.update();
    }
  }

  public void addObjects(Iterator iterator) {
    if (iterator != null) {
      while (iterator.hasNext()) {
        Object object = iterator.next();
        // Unlike addObject this adds every element with no duplicate or null check, and queues one
        // update for the whole batch.
        objects.add(object);
      }
      tableModel.update();
    }

  }

  public void clearObjects() {
    if (objects != null) {
      // Always queues an update, so the table is refreshed even when it was already empty.
      objects.clear();
      tableModel.update();
    }
  }

  /**
   * Master list of shown objects; the model works on its own copy made in update().
   */
  private List<Object> objects = new ArrayList<Object>();

  /**
   * returns the column that displays the given object
   * 
   * @param object
   *          displayed object to find
   * @return column in table or -1
   */
  public int getObjectColumn(Object object) {
    // Looks the object up in the model's copy: vertical mode returns the view column of model
    // column index + 1, horizontal mode the row index, and -1 when the object is absent.
    int index = (tableModel == null || tableModel.objects==null) ? 0 : tableModel.objects.indexOf(object);
    if (isVertical() && index >= 0) {
      return convertColumnIndexToView(index + 1);
    } else {
      return index;
    }
  }

  public TableCellEditor getDefaultEditor(Class<?> type) {
    // Primitive types are looked up through their wrapper, so a boolean property gets the Boolean
    // editor; types without an editor fall back to the String editor.
    TableCellEditor result = super.getDefaultEditor(toWrapperClass(type));
    if (result == null) {
      result = super.getDefaultEditor(String.class);
    }
    return result;
  }

  public TableCellRenderer getDefaultRenderer(Class<?> type) {
    // Same wrapper lookup and String fallback as getDefaultEditor, here for renderers.
    TableCellRenderer result = super.getDefaultRenderer(toWrapperClass(type));
    if (result == null) {
      result = super.getDefaultRenderer(String.class);
    }
    return result;
  }

  /**
   * One combo box and one item vector for all combo editors; getCellEditor refills them before
   * each edit.
   */
  Vector<Object> comboItems = new Vector<Object>();
  JComboBox comboBox = new JComboBox(comboItems);

  public Object getObjectAt(int rowIndex, int columnIndex) {
    try {
      Object result;
      if (isVertical()) {
        // Vertical lookups go through the model's copy; horizontal lookups use the outer list
        // directly.
        result=tableModel.getObject(rowIndex, columnIndex);
      } else {
        result = rowIndex < objects.size() ? objects.get(rowIndex) : null;
      }
      return result;
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }
  
  public String getCaptionAt(int rowIndex, int columnIndex) {
    try {
      // Takes a view column and converts it to the model column before the lookup.
      return (tableModel.getCaption(rowIndex, convertColumnIndexToModel(columnIndex)));
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  public String getPropertyNameAt(int rowIndex, int columnIndex) {
    try {
      return (tableModel.getPropertyName(rowIndex, convertColumnIndexToModel(columnIndex)));
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }
  
  public TableCellEditor getCellEditor(int row, int column) {
    // iterateField is asked for candidate values even before the null check, so object may still
    // be null here.
    Object object = getObjectAt(row, column);
    String property = getPropertyNameAt(row, column);
    Iterator iterator = PropertyAccessor.getInstance().iterateField(object, property);
    if (object == null) {
      // Editing an empty cell creates the new object first and edits with the default editor for
      // the column type.
      createNewObject();
      return getDefaultEditor(getColumnClass(column));
    } else if (iterator == null) {
      // A property without a candidate iterator gets the default editor for its declared type.
      return getDefaultEditor(PropertyAccessor.getInstance().getFieldType(object.getClass(), property));
    } else {
      Class paramClass = PropertyAccessor.getInstance().getFieldType(object.getClass(), property);
      comboItems.clear();
      // A leading null lets the user clear a reference property.
      comboItems.add(null);
      while (iterator.hasNext()) {
        Object newItem = iterator.next();
        // Only candidates that are instances of the property type go into the list.
        if (paramClass.isInstance(newItem)) {
          comboItems.add(newItem);
        }
      }

      comboBox.updateUI();
      return new DefaultCellEditor(comboBox);
    }
  }

  /**
   * Needs a public no-argument constructor for newInstance. The object is added first, which
   * queues an update, and then gets the configured defaults.
   */
  private void createNewObject() {
    Class cls = getNewObjectClass();
    if (cls != null) {
      try {
        Object object = cls.newInstance();
        addObject(object);
        try {
          if (newObjectDefaults != null) {
            for (Iterator<Map.Entry<String, Object>> it = newObjectDefaults.entrySet().iterator(); it
                    .hasNext();) {
              Map.Entry<String, Object> entry = it.next();
              // Entries with a null key are skipped; a failure while applying defaults is only
              // logged and the object stays in the table.
              if (entry.getKey() != null) {
                PropertyAccessor.getInstance().setFieldValue(object, entry.getKey(), entry
                        .getValue());
              }
            }
          }

        } catch (Exception e) {
          LOG.log(Level.SEVERE, e.getMessage(), e);
        }
      } catch (Exception e) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
        JOptionPane.showMessageDialog(this,
                "Failed to create object! See error log for details.");
      }
    } else {
      JOptionPane.showMessageDialog(this,
              "No class specified to create new objects!");
    }
  }

  /**
   * Picks a renderer per cell and sets a tooltip on it. Horizontal New rows use the column type's
   * renderer. Vertical cells with an object use the renderer for that property's type, since one
   * vertical column mixes types. All other cells use JTable's choice.
   */
  public TableCellRenderer getCellRenderer(int row, int column) {
    // Get appropriate renderer from superclass
    Object object;
    String name;
    if (isVertical()) {
      object = tableModel.getObject(row, column);
      name = tableModel.getPropertyName(row, column);
      
      
    } else {
      if (row >= objects.size()) {
        return getDefaultRenderer(getColumnClass(column));
      } else {
        object=objects.get(row);
        name = getPropertyNameAt(row, column);
      }
      
    }
    TableCellRenderer renderer;
    if (isVertical() && object != null) {
      renderer = getDefaultRenderer(PropertyAccessor.getInstance().getFieldType(object.getClass(), name));
    } else {
      renderer = super.getCellRenderer(row, column);
    }

  
    // Prepares the renderer here only to reach its component and set the tooltip "value of
    // Class.property"; JTable prepares it again when painting.
    Component c = prepareRenderer(renderer, row, column);
    if (c instanceof JComponent) {
      JComponent jc = (JComponent) c;
      Class clazz=PropertyAccessor.getInstance().getFieldClass(name, object);
      if (clazz!=null) {
        jc.setToolTipText("value of " + clazz.getName() + "." + name);
      } else {
        jc.setToolTipText(null);
      }
    }
    return renderer;
  }
  
  MouseListener mouseListener = new MouseAdapter() {
    // Both press and release are checked because platforms differ in which of them is the popup
    // trigger. Records the cell, enables the items that apply, hides empty menus and shows the
    // popup only if anything is enabled.
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        selectedColumn = columnAtPoint(e.getPoint());
        selectedRow = rowAtPoint(e.getPoint());
        Class clazz = getPropertyClass(selectedRow,selectedColumn);
        if (clazz!=null) {
          hideItem.setText("hide property " + clazz.getName() + "." + getPropertyNameAt(selectedRow,selectedColumn));
          hideItem.setEnabled(true);
        } else {
          hideItem.setEnabled(false);
        }
        // The rename item's state is refreshed only when there are objects; with an empty table it
        // keeps its previous state.
        if (!tableModel.objects.isEmpty()) {
          Object object = tableModel.objects.get(0);
          if (object != null) {
            String name = getPropertyNameAt(selectedRow,selectedColumn);
            clazz = PropertyAccessor.getInstance().getFieldClass(name, object);
            if (clazz!=null) {
              renameItem.setText("rename property " + clazz.getName() + "." + name);
              renameItem.setEnabled(true);
            } else {
              renameItem.setEnabled(false);
            }            
              
          }
        }
        if (getObjectAt(selectedRow, selectedColumn)!=null) {
          deleteItem.setEnabled(true);
        } else {
          deleteItem.setEnabled(false);
        }
        updateMenuState(popupMenu);
        if (popupMenu.isEnabled()) {
          popupMenu.setInvoker(PropertyTable.this);
          popupMenu.show(PropertyTable.this, e.getX(), e.getY());
        }
      }
    }

    public void mouseReleased(MouseEvent e) {
      mousePressed(e);
    }
  };
  
  
  
  /**
   * Enables a menu only when at least one child is enabled, and hides disabled JMenus. Submenus
   * are handled first, so their new state counts for their parent; e.g. with hide and rename both
   * disabled, config is disabled and hidden.
   */
  private void updateMenuState(MenuElement menu) {
    boolean found=false;
    for (MenuElement me : menu.getSubElements()) {
      // Recurses into JMenus and any element that has children of its own.
      if (me instanceof JMenu || me.getSubElements().length>0) {
        updateMenuState(me);
      }
      if (me instanceof Component && ((Component)me).isEnabled()) {
        found=true;
      }
    }
    if (menu instanceof Component) {
      Component comp=(Component)menu;
      comp.setEnabled(found);
      if (menu instanceof JMenu) {
        comp.setVisible(comp.isEnabled());
      }
    }
  }
  
  
  JPopupMenu popupMenu = new JPopupMenu();
  JMenu configMenu = new JMenu("config");
  /**
   * While null, no New row or column is shown and nothing can be created.
   */
  private Class newObjectClass;

  public Class getNewObjectClass() {
    return newObjectClass;
  }

  public void setNewObjectClass(Class pNewObjectClass) {
    // Only a real change queues an update, which recomputes extraLines.
    if (newObjectClass != pNewObjectClass) {
      newObjectClass = pNewObjectClass;
      tableModel.update();
    }
  }

  private Map<String, Object> newObjectDefaults;

  public void setNewObjectConfig(Class pClass, Map<String, Object> pDefaultSettings) {
    setNewObjectClass(pClass);
    // The defaults are both shown in empty cells and applied by createNewObject.
    newObjectDefaults = pDefaultSettings;
  }

  /**
   * Serves as both model and selection model of a JList showing the candidate elements of the
   * collection property in the selected cell. An element shows as selected when the property
   * currently contains it, and selecting or deselecting adds it to or removes it from the
   * property.
   */
  private class PropertyListModel extends DefaultListSelectionModel
          implements ListModel, ListSelectionListener {

    private Set<ListDataListener> listeners = new LinkedHashSet<ListDataListener>();
    private Object object;
    private String propertyName;
    
    public PropertyListModel() {
      // Listens to both row and column selection, so moving to another cell refreshes the list.
      getSelectionModel().addListSelectionListener(this);
      getColumnModel().getSelectionModel().addListSelectionListener(this);   
    }

    public void valueChanged(ListSelectionEvent arg0) {
      notifyListeners();
    }

    private void notifyListeners() {
      for (Iterator<ListDataListener> it = listeners.iterator(); it.hasNext();) {
        ListDataListener listener = it.next();
        // Reports the whole range as changed, so the JList asks getSize again and reloads.
        listener.contentsChanged(new ListDataEvent(this, 0, 0, Integer.MAX_VALUE));
      }
    }

    public void addListDataListener(ListDataListener l) {
      listeners.add(l);
    }

    private Set<Object> values = new LinkedHashSet();
    private Vector<Object> elements = new Vector<Object>();

    public synchronized Object getElementAt(int index) {
      return elements.get(index);
    }

    /**
     * Reloads only when the selected cell's object identity or property name differs from the
     * cached ones. Candidates come from iterateField, filtered to instances of the property type,
     * and values holds what getFieldValue currently returns. A non-collection value, a failure or
     * no selection gives 0.
     */
    public synchronized int getSize() {
      int col=getSelectedColumn();
      int row=getSelectedRow();
      if (row>=0 && col>=0) {
        String prop=getPropertyNameAt(row, col);
        Object obj=getObjectAt(row, col);
        if (obj==object && (prop==null ? propertyName==null : prop.equals(propertyName))) {
          ;
        } else {
          this.object=obj;
          this.propertyName=prop;
          if (obj==null) {
            elements.clear();
            return 0;
          } else {
            PropertyAccessor pa = PropertyAccessor.getInstance();
            try {
              Object temp = pa.getFieldValue(obj, prop);
              elements.clear();
              if (temp instanceof Iterator) {
                Iterator it = pa.iterateField(obj,prop);
                while (it!=null && it.hasNext()) {
                  Object elem = it.next();
                  if (pa.getFieldType(obj.getClass(), prop).isAssignableFrom(elem.getClass())) {
                    elements.add(elem);
                  }
                }
                // get defined values
                values.clear();
                for (Iterator it2 = (Iterator) temp; it2.hasNext();) {
                  Object object2 = it2.next();
                  values.add(object2);
                }
                return elements.size();
              } else {
                return 0;
              }
            } catch (FeatureException ex) { 
              return 0;
            }
            
          }
        }
      } else {
       return 0; 
      }
      return elements!=null ? elements.size() : 0;
    }

    public void removeListDataListener(ListDataListener l) {
      listeners.remove(l);
    }

    @Override
    public boolean isSelectedIndex(int index) {
      // An element counts as selected when the property currently contains it, not by the
      // underlying selection state.
      return values.contains(elements.get(index));
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
      // Each element in the range is added to the property and to values. The inherited selection
      // is then cleared, so isSelectedIndex depends only on values.
      for (int i=index0;i<=index1;i++) {
        Object obj = elements.get(i);
        values.add(obj);
        PropertyAccessor.getInstance().addToCollectionField(object, propertyName, obj);
      }
      super.removeSelectionInterval(index0, index1);
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
      for (int i=index0;i<=index1;i++) {
        Object obj = elements.get(i);
        values.remove(obj);
        PropertyAccessor.getInstance().removeFromCollectionField(object, propertyName, obj);
      }
      super.removeSelectionInterval(index0, index1);
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
      // Removes every listed element from the property first, then adds the chosen range, so a
      // plain click leaves exactly that range in the collection; with an empty list the removal
      // loop does nothing.
      removeSelectionInterval(0, getSize() - 1);
      addSelectionInterval(index0, index1);
    }
  }

  public static PropertyTable showInFrame(boolean vertical) {
    // Opens a disposable frame holding the table and its element list; the fixed name lets column
    // positions be saved under it.
    JFrame frm = new JFrame();
    frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frm.getContentPane().setLayout(new BorderLayout());
    PropertyTable table = new PropertyTable(vertical, "myPropertyTable");
    JSplitPane pane = createSplitPane(table);
    frm.getContentPane().add(pane, BorderLayout.CENTER);
    frm.pack();
    frm.setVisible(true);
    return table;
  }

  public static JSplitPane createSplitPane(PropertyTable table) {
    JScrollPane tableScroller = createTablePane(table);
    JSplitPane pane = new JSplitPane();
    pane.setLeftComponent(tableScroller);
    pane.setRightComponent(createListPanel(table));
    // Table on the left, element list on the right; 0.95 gives the table 95% of any extra width.
    pane.setResizeWeight(0.95);
    return pane;
  }

  public static JComponent createListPanel(PropertyTable table) {
      JList list=new JList();
      // Qualified creation binds the inner model to this table, whose selection and lookups it
      // reads.
      PropertyListModel model=table.new PropertyListModel();
      list.setModel(model);
      // The same object is model and selection model, so list selection edits the collection.
      list.setSelectionModel(model);
      return new JScrollPane(list);
  }

  public static JScrollPane createTablePane(PropertyTable table) {
    // Auto-resize is turned off so saved column widths are kept and a horizontal scrollbar appears
    // instead.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    return new JScrollPane(table);
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    try {
      // If a renderer fails, the cell is tried again with the String renderer; if that also fails
      // the first exception is logged and null is returned.
      return super.prepareRenderer(renderer, row, column);
    } catch (Exception e) {
      try {
        // fallback in case of unspecial renderer
        return super.prepareRenderer(getDefaultRenderer(String.class), row, column);
      } catch (Exception e2) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    return null;
  }
  
  // demo stuff to show possible way to use the code
  private static class DemoObject {
    
    /**
     * Only the String constructor registers instances, so objects made through the no-argument
     * constructor (New row) are not returned by allInstances.
     */
    private static Set<DemoObject> instances=new LinkedHashSet<DemoObject>();

    private String name;
    public String getName() {
      throw new NullPointerException();
    }
    public DemoObject() {
      
    }
    public DemoObject(String string) {
      this.name=string;
      instances.add(this);
    }
    /**
     * Returns a live iterator over the registered instances, which addObjects consumes.
     */
    public static Iterator allInstances() {
      return instances.iterator();
    }
    private Set<DemoObject> children=new LinkedHashSet<DemoObject>();
    private DemoObject parent;
    public void addChild(DemoObject object) {
      children.add(object);
    }
    public void removeChild(DemoObject object) {
      children.remove(object);
    }
    public Iterator<DemoObject> getChildren() {
      return children.iterator();      
    }
    public DemoObject getParent() {
      return parent;
    }
    public void setParent(DemoObject pParent) {
      this.parent = pParent;
    }
    @Override
    public String toString() {
      return name;
    }
    
  }
  
  public static void main(String[] args) {
    // Builds three linked demo objects, shows them in a horizontal table with a New row for
    // DemoObject, and adds all registered instances.
    DemoObject object1 = new DemoObject("object 1");
    DemoObject object2 = new DemoObject("object 2");
    DemoObject object3 = new DemoObject("object 3");
    object2.addChild(object3);
    object3.addChild(object1);
    object3.addChild(object2);
    PropertyTable table = showInFrame(false);
    PropertyAccessor.getInstance().bindFieldClass(DemoObject.class, object1, "all");
    table.setNewObjectClass(DemoObject.class);
    table.addObjects(DemoObject.allInstances());
    
  }
  public void columnMoved(TableColumnModelEvent e) {
    // Only real moves in a named horizontal table are saved; events whose from and to indices are
    // equal change nothing and are skipped.
    super.columnMoved(e);
    if (e.getFromIndex()==e.getToIndex()) {
      
    } else {
      if (!isVertical()) {
        if (getName()==null) {
          
        } else {
          // Stores the property's new view index as an Integer under the key update() reads to
          // restore positions.
          String name=getPropertyNameAt(0, e.getToIndex());
          if (name!=null) {
            PropertyAccessor.getInstance().getRegistry().putValue("column " + getName() + "." + name, e.getToIndex());
          }
        }
      }
    }
  }
  
  
}
