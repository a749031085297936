/*
 * Lays out a two-column grid: a stretching pane of items on the left, and a button bar at the top
 * right that starts hidden and holds collapse and expand icon buttons. The add and remove
 * overrides send every child other than the pane and the bar into the item pane, so callers can
 * treat the panel itself as the list container. The pane, the bar and the buttons are built lazily
 * by their getters. The constructor's call to getButtonBar creates both buttons, and refresh
 * relies on that because it reads the button fields directly.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.locators.ToolbarLayoutEx;

public class ExpandablePanel extends Figure {

	protected Figure itemsPane;
	private Figure buttonBar;
	private StateIconButton collapseButton;
	private StateIconButton expandButton;
	
	public ExpandablePanel() {
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayoutManager(layout);
		
		setBorder( new MarginBorder(4));
		add(getItemsPane(), new GridData(SWT.FILL, SWT.FILL, true, true), 0);
		
		
		getButtonBar().setBorder(new MarginBorder(0,3,0,3));
		GridData buttongData = new GridData(SWT.END, SWT.BEGINNING,false, false);
		add(getButtonBar(), buttongData);
		getButtonBar().setVisible(false);
	}

	public void refresh() {
		expandButton.updateIcon();
		collapseButton.updateIcon();
	}
	
	@Override
	public void add(IFigure element, Object constraint, int index) {
		// add the given element as child of this figure
		if(element == getItemsPane() || element == getButtonBar()) {
			super.add(element, constraint, index);
		}
		// add the given element as child of the items pane
		else {
			// An index past the end appends. Figure.add without an index passes -1, which is not
			// above the size and is forwarded unchanged, so it appends as well.
			if(index > getItemsPane().getChildren().size()) {
				getItemsPane().add(element, constraint);
			}
			else {
				getItemsPane().add(element, constraint, index);
			}
		}
	}

	@Override
	public void remove(IFigure figure) {
		// remove the given element using this figure
		if(figure == getItemsPane() || figure == getButtonBar()) {
			super.remove(figure);
		}
		// remove the given element using the items pane
		else {
			getItemsPane().remove(figure);
		}
	}
	
	public Clickable getCollapseButton() {
		if(collapseButton == null) {
			Image icon = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-less.gif"); //$NON-NLS-1$
			Image iconOver = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-less-hover.gif"); //$NON-NLS-1$
			
			collapseButton = new StateIconButton(icon, iconOver, iconOver);
			collapseButton.setOpaque(false);
		}
		return collapseButton;
	}
	
	public Clickable getExpandButton() {
		
		if(expandButton == null) {
			Image icon = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-more.gif"); //$NON-NLS-1$
			Image iconOver = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-more-hover.gif"); //$NON-NLS-1$
			expandButton = new StateIconButton(icon, iconOver, iconOver);
			expandButton.setOpaque(false);
		}
		return expandButton;
	}
	
	public Figure getItemsPane() {
		if (itemsPane == null) {
			itemsPane = new Figure();
			ToolbarLayoutEx layout = new ToolbarLayoutEx();
			layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			layout.setStretchMinorAxis(false);
			layout.setSpacing( 2);
			// Under the ToolbarLayout contract, invisible items then take no space in the pane.
			layout.setObserveVisibility(true);
			itemsPane.setLayoutManager(layout);
		
		}
		return itemsPane;
	}
	
	public Figure getButtonBar() {
		if(buttonBar == null) {
			buttonBar = new Figure();
			buttonBar.setOpaque(true);
			// Two columns put the collapse button to the left of the expand button, one pixel
			// apart.
			GridLayout layout = new GridLayout(2,false);
			layout.horizontalSpacing = 1;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			
			buttonBar.setLayoutManager(layout );
			
			buttonBar.add(getCollapseButton());
			buttonBar.add(getExpandButton());
		}
		return buttonBar;
	}
}
