/*
 * Swing dialog that lets the user pick one or more items of type T from a list narrowed by the
 * text typed into a search field. Items go into a plain list model, which a FilterListModel wraps;
 * the JList shows the filtered model, and an ItemDescriptor supplies each row's text and the
 * description shown under the list. Widgets are built lazily by getter methods, and the
 * constructor's initialize() call builds the whole tree, so the public methods can rely on the
 * fields. A committed selection leaves as a CHOSEN_ELEMENT_PROPERTY property change, which
 * showDialog turns into its return value.
 */
package com.velmetia.features.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OpenTypeDialog<T> extends JDialog {

    private static final long serialVersionUID = 1L;
    private JPanel contentPanel = null;
    private JPanel northPanel = null;
    private JPanel centerPanel = null;
    private JPanel bottomPanel = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JPanel selectionInfoPanel = null;
    private JLabel descriptionLabel = null;
    private JPanel matchingPanel = null;
    private JLabel matchingLabel = null;
    private JPanel headerPanel = null;
    private JPanel filterPanel = null;
    private JLabel headerLabel = null;
    private JTextField searchField = null;
    private JMenu optionsMenu = null;
    private JMenuItem firstMenuItem = null;
    private JMenuItem secondMenuItem = null;
    private JPanel listPanel = null;
    private JList list = null;
    private JScrollPane listScrollPane = null;
    /**
     * Holds every item passed to setItems, unfiltered; the list displays model, which wraps it.
     */
    private final DefaultListModel listModel = new DefaultListModel();
    private final FilterListModel model;
    private KeyListener keyListener;
    /**
     * Property name that commitSelection fires, with the selected items as the new value.
     */
    public static final String CHOSEN_ELEMENT_PROPERTY = "CHOSE_ELEMENT";
    /**
     * Public logger; KeyFilterAdapter also writes filter failures here.
     */
    public static final Logger LOG = Logger.getLogger(OpenTypeDialog.class.getName());
    /**
     * Appended to every header text, including text set through setText.
     */
    private static final String SEARCH_HINT_SUFFIX = " (? = any character, *= any String, CamelCaseMatching):";
    /**
     * Selection returned by showDialog; the property listener replaces it when a commit fires.
     */
    private List<T> result;

    public OpenTypeDialog(Frame f, boolean modal, ItemDescriptor<T> descriptor) {
        super(f, modal);
        // model must exist before initialize(), because getList installs it on the JList.
        this.model = new FilterListModel(this.listModel, descriptor);
        this.setTitle("Open Type");
        initialize();

    }

    @SuppressWarnings("unchecked")
    public void setItems(Collection<T> items) {
        // Same as passing a null renderer, which installs the descriptor-based default.
        setItems(items, null);
    }

    @SuppressWarnings("unchecked")
    public void setItems(Collection<T> items, ListCellRenderer cellRenderer) {
        // Items replace the earlier contents rather than adding to them; the first row is selected
        // only when the filtered model shows at least one item.
        listModel.clear();
        for (T item : items) {
            listModel.addElement(item);
        }
        if (model.getSize() > 0) {
            getList().setSelectedIndex(0);
        }
        if (cellRenderer != null) {
            getList().setCellRenderer(cellRenderer);
        } else {
            // Without a caller's renderer, each row's text comes from the descriptor's getValue
            // instead of the item's toString.
            getList().setCellRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(OpenTypeDialog.this.getModel().getDescriptor().getValue(value));
                    return this;
                }
            });
        }
    }

    public KeyListener getKeyListener() {
        // Created on first request; getSearchField, getList and getIncludeDescriptionBox each
        // register the listener this returns.
        if (keyListener == null) {
            keyListener = new SelectionKeyListener();
        }
        return keyListener;
    }

    public void setSelectionMode(int selectionMode) {
        // Uses the field directly; the constructor's initialize() has already built the list.
        list.setSelectionMode(selectionMode);
    }

    private JPanel getListPanel() {
        if (listPanel == null) {
            listPanel = new JPanel();
            listPanel.setLayout(new BorderLayout());
            listPanel.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, null, null));
            listPanel.add(getListScrollPane(), BorderLayout.CENTER);
        }
        return listPanel;
    }

    private JList getList() {
        if (list == null) {
            list = new JList();
            list.setModel(model);
            list.addKeyListener(getKeyListener());
            // Keeps the description label in step with the selection and blanks it when nothing is
            // selected; descriptionLabel exists by then because the constructor builds the center
            // panel.
            list.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    final Object selected = getList().getSelectedValue();
                    if (selected != null) {
                        @SuppressWarnings("unchecked")
                        final ItemDescriptor<Object> descriptor = (ItemDescriptor<Object>) getModel().getDescriptor();
                        // The descriptor's element type is widened to Object because the selected
                        // value arrives untyped.
                        descriptionLabel.setText(descriptor.getDescription(selected));
                    } else {
                        descriptionLabel.setText("");
                    }
                }
            });
            list.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double click commits and closes the dialog even when the filtered list is
                    // empty, in which case nothing is fired.
                    if (e.getClickCount() == 2) {
                        commitSelection();
                        dispose();
                    }
                }

            });
        }
        return list;
    }

    private void initialize() {
        this.setSize(new Dimension(475, 375));
        this.setContentPane(getContentPanel());

    }

    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(getNorthPanel(), BorderLayout.NORTH);
            contentPanel.add(getCenterPanel(), BorderLayout.CENTER);
            contentPanel.add(getBottomPanel(), BorderLayout.SOUTH);
        }
        return contentPanel;
    }

    private JPanel getNorthPanel() {
        if (northPanel == null) {
            northPanel = new JPanel();
            // northPanel is assigned before this nested getNorthPanel() call, so the call returns
            // the same panel instead of recursing; the center and bottom panels rely on the same
            // order.
            northPanel.setLayout(new BoxLayout(getNorthPanel(), BoxLayout.Y_AXIS));
            northPanel.add(getHeaderPanel(), null);
            northPanel.add(getFilterPanel(), null);
        }
        return northPanel;
    }

    private JPanel getCenterPanel() {
        if (centerPanel == null) {
            // descriptionLabel has to exist before getSelectionInfoPanel adds it below, so it is
            // created first.
            descriptionLabel = new JLabel();
            descriptionLabel.setText("");
            centerPanel = new JPanel();
            centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
            centerPanel.add(getMatchingPanel(), null);
            centerPanel.add(getListPanel(), null);
            centerPanel.add(getSelectionInfoPanel(), null);
        }
        return centerPanel;
    }

    private JPanel getBottomPanel() {
        if (bottomPanel == null) {
            bottomPanel = new JPanel();
            bottomPanel.setLayout(new BoxLayout(getBottomPanel(), BoxLayout.X_AXIS));
            bottomPanel.add(getOkButton(), null);
            bottomPanel.add(getCancelButton(), null);
        }
        return bottomPanel;
    }

    private JButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton();
            okButton.setAction(new AbstractAction("OK") {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    commitSelection();
                    // On an empty filtered list OK neither fires nor closes, and the dialog stays
                    // open.
                    if (getModel().getSize() > 0) {
                        OpenTypeDialog.this.dispose();
                    }
                }
            });
        }
        return okButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setAction(new AbstractAction("Cancel") {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Closing without a commit leaves showDialog returning the empty list it
                    // started with.
                    OpenTypeDialog.this.dispose();

                }

            });
        }
        return cancelButton;
    }

    private JPanel getSelectionInfoPanel() {
        if (selectionInfoPanel == null) {
            GridLayout gridLayout3 = new GridLayout();
            gridLayout3.setRows(1);
            selectionInfoPanel = new JPanel();
            selectionInfoPanel.setLayout(gridLayout3);
            selectionInfoPanel.setBorder(BorderFactory.createTitledBorder(null, "",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            selectionInfoPanel.add(descriptionLabel, null);
        }
        return selectionInfoPanel;
    }

    private JPanel getMatchingPanel() {
        if (matchingPanel == null) {
            GridLayout gridLayout2 = new GridLayout();
            gridLayout2.setRows(1);
            matchingLabel = new JLabel();
            matchingLabel.setText("Matching types:");
            matchingPanel = new JPanel();
            matchingPanel.setLayout(gridLayout2);
            matchingPanel.add(matchingLabel, null);
            matchingPanel.add(getIncludeDescriptionBox(), null);
        }
        return matchingPanel;
    }

    private JPanel getHeaderPanel() {
        if (headerPanel == null) {
            headerLabel = new JLabel();
            headerLabel.setText("Select a type to open" + SEARCH_HINT_SUFFIX);
            headerPanel = new JPanel();
            headerPanel.setLayout(new BorderLayout());
            headerPanel.add(headerLabel, java.awt.BorderLayout.CENTER);
            headerPanel.add(getOptionsMenu(), java.awt.BorderLayout.EAST);
        }
        return headerPanel;
    }

    /**
     * Replaces only the leading prompt; the search hint is always appended. headerLabel exists
     * once the constructor has run.
     */
    public void setText(String s) {
        headerLabel.setText(s + SEARCH_HINT_SUFFIX);
    }

    private JPanel getFilterPanel() {
        if (filterPanel == null) {
            GridLayout gridLayout = new GridLayout();
            gridLayout.setRows(1);
            filterPanel = new JPanel();
            filterPanel.setLayout(gridLayout);
            filterPanel.add(getSearchField(), null);
        }
        return filterPanel;
    }

    private JTextField getSearchField() {
        if (searchField == null) {
            searchField = new JTextField();
            searchField.addKeyListener(getKeyListener());
        }
        return searchField;
    }

    private JMenu getOptionsMenu() {
        if (optionsMenu == null) {
            optionsMenu = new JMenu();
            optionsMenu.setText("A");
            optionsMenu.add(getFirstMenuItem());
            optionsMenu.add(getSecondMenuItem());
        }
        return optionsMenu;
    }

    private JMenuItem getFirstMenuItem() {
        if (firstMenuItem == null) {
            firstMenuItem = new JMenuItem();
            firstMenuItem.setText("B");
        }
        return firstMenuItem;
    }

    private JMenuItem getSecondMenuItem() {
        if (secondMenuItem == null) {
            secondMenuItem = new JMenuItem();
            secondMenuItem.setText("C");
        }
        return secondMenuItem;
    }

    private JScrollPane getListScrollPane() {
        if (listScrollPane == null) {
            listScrollPane = new JScrollPane();
            listScrollPane.setViewportView(getList());
        }
        return listScrollPane;
    }

    private FilterListModel getModel() {
        return model;
    }

    private void commitSelection() {
        // Nothing is fired when the filtered list is empty, so listeners keep their previous
        // value.
        if (getModel().getSize() > 0) {
            List<T> selection = new LinkedList<T>();
            // Selected values come back in ascending index order, and each is cast to T without a
            // check.
            for (Object elements : getList().getSelectedValues()) {
                selection.add((T) elements);
            }
            // An old value of null makes the event fire even when the same items are committed
            // twice.
            OpenTypeDialog.this.firePropertyChange(OpenTypeDialog.CHOSEN_ELEMENT_PROPERTY, null, selection);
            return;
        }
    }

    /**
     * Its done hook commits the selection and closes the dialog; its cancel hook closes without
     * committing.
     */
    private class SelectionKeyListener extends BaseKeyFilterAdapter {

        public SelectionKeyListener() {
            super(getSearchField(), getList());
        }

        @Override
        protected void cancel() {
            OpenTypeDialog.this.dispose();
        }

        @Override
        protected void done() {
            commitSelection();
            OpenTypeDialog.this.dispose();
        }

    }

    /**
     * Created lazily by getIncludeDescriptionBox and placed beside the "Matching types:" label.
     */
    private JCheckBox includeDescriptionBox = null;

    public List<T> showDialog() {
        // A fresh empty list on each call, so a cancelled dialog returns empty rather than an
        // earlier selection.
        this.result = new LinkedList<T>();
        this.addPropertyChangeListener(new PropertyChangeListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(OpenTypeDialog.CHOSEN_ELEMENT_PROPERTY)) {
                    result = (List<T>) evt.getNewValue();
                }

            }
        });
        // For a modal dialog setVisible blocks until dispose, so result then holds any committed
        // selection; a non-modal dialog returns the empty list at once.
        setVisible(true);
        return this.result;
    }

    /**
     * This method initializes includeDescriptionBox
     * 
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIncludeDescriptionBox() {
        if (includeDescriptionBox == null) {
            includeDescriptionBox = new JCheckBox();
            includeDescriptionBox.setText("include description in search");
            includeDescriptionBox.addKeyListener(getKeyListener());
            includeDescriptionBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Flips the model's flag on each state change of the box rather than reading
                    // isSelected.
                    getModel().toggleIncludeDescription();
                    // re-run the filter by simulating a typed key in the search field
                    getSearchField().dispatchEvent(
                            new KeyEvent(getSearchField(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, 0,
                                    '\u0012'));
                }
            });
        }
        return includeDescriptionBox;
    }

}
