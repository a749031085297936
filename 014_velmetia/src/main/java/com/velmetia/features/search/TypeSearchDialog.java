/*
 * Swing dialog that lets the user narrow a list of items by typing a filter, then pick one or more
 * of them. Items go into a plain list model; a FilteredListModel built from the given Searchable
 * filters that model and describes its items, and the result list shows the filtered view.
 * Components are built lazily by getter methods reached from initialize. Key events from the
 * filter field, the list and the checkbox go to DialogKeyListener instances. Accepting through OK,
 * Enter or a double-click publishes the selected values as a CHOSE_ELEMENT property change, which
 * showDialog captures and returns.
 */
package com.velmetia.features.search;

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

public class TypeSearchDialog<T> extends JDialog {
	private static final long serialVersionUID = 1L;
	private JPanel contentPanel = null;
	private JPanel northPanel = null;
	private JPanel centerPanel = null;
	private JPanel southPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel descriptionPanel = null;
	private JLabel descriptionLabel = null;
	private JPanel matchingPanel = null;
	private JLabel matchingLabel = null;
	private JPanel filterPanel = null;
	private JPanel includePanel = null;
	private JLabel promptLabel = null;
	private JTextField filterField = null;
	private JMenu filterMenu = null;
	private JMenuItem menuItemB = null;
	private JMenuItem menuItemC = null;
	private JPanel listPanel = null;
	private JList resultList = null;
	private JScrollPane listScroll = null;
	/**
	 * Holds every item passed to setItems; the list displays the filtered view in model rather
	 * than this.
	 */
	private final DefaultListModel listModel = new DefaultListModel();
	private final FilteredListModel model;
	private KeyListener keyListener;

	/**
	 * Property name under which acceptSelection publishes the chosen values.
	 */
	public static final String CHOSE_ELEMENT_PROPERTY = "CHOSE_ELEMENT";
	public static final Logger LOGGER = Logger.getLogger(TypeSearchDialog.class.getName());

	private static final String PROMPT_SUFFIX = " (? = any character, *= any String, CamelCaseMatching):";
	/**
	 * Replaced by showDialog's listener when a selection is accepted; it stays an empty list on
	 * cancel.
	 */
	private List<T> result;

	/**
	 * Creates a new dialog.
	 *
	 * @param owner
	 *            the owner
	 * @param modal
	 *            modality
	 * @param searchable
	 *            interface responsible for collection search logic
	 */
	public TypeSearchDialog(final Frame owner, final boolean modal, final Searchable<T> searchable) {
		super(owner, modal);
		// The filtered model must exist before initialize, because building the result list
		// installs it.
		this.model = new FilteredListModel(listModel, searchable);
		setTitle("Open Type");
		initialize();
	}

	/**
	 * Sets the searchable elements.
	 *
	 * @param items
	 *            the items
	 */
	public void setItems(final Collection<T> items) {
		setItems(items, null);
	}

	public void setItems(final Collection<T> items, final ListCellRenderer renderer) {
		// The list is rebuilt from scratch. Selecting the first visible entry also fills the
		// description label through the list's selection listener.
		listModel.clear();
		for (final T type : items) {
			listModel.addElement(type);
		}
		if (model.getSize() > 0) {
			getResultList().setSelectedIndex(0);
		}
		if (renderer != null) {
			getResultList().setCellRenderer(renderer);
		} else {
			// The superclass call applies colours and borders, then the text is replaced by the
			// Searchable's display text for the item.
			getResultList().setCellRenderer(new DefaultListCellRenderer() {

				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(final JList list, final Object value, final int index,
						final boolean isSelected, final boolean cellHasFocus) {

					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					final Searchable searchable = getModel().getSearchable();
					setText(searchable.getDisplayText(value));

					return this;
				}
			});
		}
	}

	public KeyListener getKeyListener() {
		// Created on first use. The DialogKeyListener constructor calls getFilterField and
		// getResultList, so both components are built if they do not exist yet.
		if (keyListener == null) {
			keyListener = new DialogKeyListener();
		}
		return keyListener;
	}

	public void setSelectionMode(final int selectionMode) {
		// Reads the field directly; the list exists once the constructor has run initialize.
		resultList.setSelectionMode(selectionMode);
	}

	private JPanel getListPanel() {
		if (listPanel == null) {
			listPanel = new JPanel();
			listPanel.setLayout(new BorderLayout());
			listPanel.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			listPanel.add(getListScroll(), BorderLayout.CENTER);
		}
		return listPanel;
	}

	private JList getResultList() {
		if (resultList == null) {
			resultList = new JList();
			resultList.setModel(model);
			resultList.addKeyListener(getKeyListener());
			resultList.addListSelectionListener(new ListSelectionListener() {

				// Shows the Searchable's description of the selected value, or clears the label
				// when nothing is selected. descriptionLabel is created by getCenterPanel.
				public void valueChanged(final ListSelectionEvent e) {
					final Object selectedValue = getResultList().getSelectedValue();
					if (selectedValue != null) {
						final Searchable searchable = getModel().getSearchable();
						descriptionLabel.setText(searchable.getDescription(selectedValue));
					} else {
						descriptionLabel.setText("");
					}
				}
			});
			resultList.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(final MouseEvent e) {
					// A double-click closes the dialog even when nothing matches; acceptSelection
					// then fires nothing.
					if (e.getClickCount() == 2) {
						acceptSelection();
						dispose();
					}
				}
			});
		}
		return resultList;
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		// Fixed initial size. Building the content pane triggers creation of every lazily built
		// component.
		setSize(new Dimension(475, 375));
		setContentPane(getContentPanel());
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(getNorthPanel(), BorderLayout.NORTH);
			contentPanel.add(getCenterPanel(), BorderLayout.CENTER);
			contentPanel.add(getSouthPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	/**
	 * This method initializes jNorthPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			// BoxLayout needs its target container. northPanel is already assigned at this point,
			// so this nested getter call returns it instead of recursing.
			northPanel.setLayout(new BoxLayout(getNorthPanel(), BoxLayout.Y_AXIS));
			northPanel.add(getFilterPanel(), null);
			northPanel.add(getIncludePanel(), null);
		}
		return northPanel;
	}

	/**
	 * This method initializes jCenterPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			// The description label is created here, before getDescriptionPanel adds it to its
			// panel.
			descriptionLabel = new JLabel();
			descriptionLabel.setText("");
			centerPanel = new JPanel();
			// Same self-reference as in getNorthPanel; centerPanel is already set.
			centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
			centerPanel.add(getMatchingPanel(), null);
			centerPanel.add(getListPanel(), null);
			centerPanel.add(getDescriptionPanel(), null);
		}
		return centerPanel;
	}

	/**
	 * This method initializes jSouthPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			// Same self-reference as in getNorthPanel; southPanel is already set.
			southPanel.setLayout(new BoxLayout(getSouthPanel(), BoxLayout.X_AXIS));
			southPanel.add(getOkButton(), null);
			southPanel.add(getCancelButton(), null);
		}
		return southPanel;
	}

	/**
	 * This method initializes jOkButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setAction(new AbstractAction("OK") {

				private static final long serialVersionUID = 1L;

				public void actionPerformed(final ActionEvent e) {
					acceptSelection();
					// With no matches nothing is fired and the dialog stays open.
					if (getModel().getSize() > 0) {
						dispose();
					}
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes jCancelButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setAction(new AbstractAction("Cancel") {

				private static final long serialVersionUID = 1L;

				public void actionPerformed(final ActionEvent e) {
					// Closes without firing a selection, so showDialog returns its empty list.
					dispose();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes jDescriptionPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getDescriptionPanel() {
		if (descriptionPanel == null) {
			final GridLayout gridLayout1 = new GridLayout();
			gridLayout1.setRows(1);
			descriptionPanel = new JPanel();
			descriptionPanel.setLayout(gridLayout1);
			descriptionPanel.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			descriptionPanel.add(descriptionLabel, null);
		}
		return descriptionPanel;
	}

	/**
	 * This method initializes jMatchingPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getMatchingPanel() {
		if (matchingPanel == null) {
			final GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(1);
			matchingLabel = new JLabel();
			matchingLabel.setText("Matching types:");
			matchingPanel = new JPanel();
			matchingPanel.setLayout(gridLayout);
			matchingPanel.add(matchingLabel, null);
			matchingPanel.add(getIncludeDescriptionBox(), null);
		}
		return matchingPanel;
	}

	/**
	 * This method initializes jFilterPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getFilterPanel() {
		if (filterPanel == null) {
			promptLabel = new JLabel();
			promptLabel.setText("Select a type to open" + PROMPT_SUFFIX);
			filterPanel = new JPanel();
			filterPanel.setLayout(new BorderLayout());
			filterPanel.add(promptLabel, BorderLayout.CENTER);
			filterPanel.add(getFilterMenu(), BorderLayout.EAST);
		}
		return filterPanel;
	}

	/**
	 * sets the prompt/ description of this {@link TypeSearchDialog}.
	 */
	public void setText(final String text) {
		// promptLabel exists once the constructor has run, and the wildcard hint is always
		// appended to the given text.
		promptLabel.setText(text + PROMPT_SUFFIX);
	}

	/**
	 * This method initializes jIncludePanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getIncludePanel() {
		if (includePanel == null) {
			final GridLayout gridLayout2 = new GridLayout();
			gridLayout2.setRows(1);
			includePanel = new JPanel();
			includePanel.setLayout(gridLayout2);
			includePanel.add(getFilterField(), null);
		}
		return includePanel;
	}

	/**
	 * This method initializes jFilterField
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getFilterField() {
		if (filterField == null) {
			filterField = new JTextField();
			// Typing here drives filtering through the dialog key listener.
			filterField.addKeyListener(getKeyListener());
		}
		return filterField;
	}

	/**
	 * This method initializes jFilterMenu
	 *
	 * @return javax.swing.JMenu
	 */
	private JMenu getFilterMenu() {
		if (filterMenu == null) {
			filterMenu = new JMenu("A");
			filterMenu.add(getMenuItemB());
			filterMenu.add(getMenuItemC());
		}
		return filterMenu;
	}

	/**
	 * This method initializes jMenuItemB
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getMenuItemB() {
		if (menuItemB == null) {
			menuItemB = new JMenuItem("B");
		}
		return menuItemB;
	}

	/**
	 * This method initializes jMenuItemC
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getMenuItemC() {
		if (menuItemC == null) {
			menuItemC = new JMenuItem("C");
		}
		return menuItemC;
	}

	/**
	 * This method initializes jListScroll
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getListScroll() {
		if (listScroll == null) {
			listScroll = new JScrollPane();
			listScroll.setViewportView(getResultList());
		}
		return listScroll;
	}

	private FilteredListModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	private void acceptSelection() {
		// Nothing is published while the filtered model is empty. Otherwise the selected values,
		// possibly none, are copied into a new list and fired with a null old value, so registered
		// listeners always receive the event.
		if (getModel().getSize() > 0) {
			final List list = new LinkedList();

			for (final Object object : getResultList().getSelectedValues()) {
				list.add(object);
			}

            firePropertyChange(CHOSE_ELEMENT_PROPERTY, null, list);
		}
	}

	/**
	 * Connects the filter field and result list to the dialog: Escape closes it, and Enter accepts
	 * the selection and then closes it.
	 */
	private class DialogKeyListener extends ListFilterKeyListener {

		public DialogKeyListener() {
			super(getFilterField(), getResultList());
		}

		@Override
		protected void cancel() {
			dispose();
		}

		@Override
		protected void onEnter() {
			// Enter closes the dialog even when nothing matched; in that case no selection is
			// fired.
			acceptSelection();
			dispose();
		}

	}

	private JCheckBox includeDescriptionBox = null;

	/**
	 * Displays the dialog as modal dialog with cancel option and returns the mapped value to "result".
	 *
	 * @return the result
	 */
	public List<T> showDialog() {
		// result starts as an empty list and is replaced when a CHOSE_ELEMENT event arrives. For a
		// modal dialog, setVisible blocks until the dialog is disposed, so the returned list
		// reflects the choice; a non-modal dialog returns at once.
		result = new LinkedList<T>();

		addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(final PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(CHOSE_ELEMENT_PROPERTY)) {
                    @SuppressWarnings("unchecked")
					final List<T> r = (List<T>) evt.getNewValue();
					result = r;
				}
			}
		});
		setVisible(true);
		return result;
	}

	/**
	 * This method initializes jCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getIncludeDescriptionBox() {
		if (includeDescriptionBox == null) {
			includeDescriptionBox = new JCheckBox();
			includeDescriptionBox.setText("include description in search");
			includeDescriptionBox.addKeyListener(getKeyListener());
			includeDescriptionBox.addItemListener(new ItemListener() {
				public void itemStateChanged(final ItemEvent e) {
					getModel().toggleDescriptionSearch();
					// re-run the filter with the changed search mode
					getFilterField().dispatchEvent(new KeyEvent(getFilterField(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, 0, '\u0012'));
				}
			});
		}
		return includeDescriptionBox;
	}

}
