package com.velmetia.obf.action;

import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.display.TabView;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.viewer.ResultViewer;
import com.velmetia.obf.templates.TemplateStorer;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action that stores the result of the selected tab as templates.
 *
 */
public class StoreTemplatesAction extends AbstractAction {

	private final ResultViewer templates;

	public StoreTemplatesAction( ResultViewer templates ) {
		super( "Store Templates" );
		this.templates = templates;
	}

	public void actionPerformed( ActionEvent e ) {

		ResultViewerFrame window = templates.getFrame();
		// The tab component is mapped to its TabView through the viewer's tab map; a tab without a
		// mapping gives null, which the check below rejects.
		Component selectedComponent = templates.getFrame().getTabbedPane().getSelectedComponent();
		TabView actual = templates.getComponentTabs().get( selectedComponent );

		// Only result tree views can be stored; other tabs do nothing and show no message.
		if( !( actual instanceof ResultTreeView) ) {
			return;
		}

		ProjectItem actualTree = ((ResultTreeView)actual).getProjectItem();
		// Storing needs a project item that is a match with a non-zero match count; anything else
		// shows an error dialog over the window.
		if( actualTree != null && actualTree.isMatch() && actualTree.getMatchCount() != 0 ) {
			TemplateStorer storer = new TemplateStorer();
			storer.setProjectItem( actualTree );
			TemplateStorer.store( window, storer );
		} else {
			JOptionPane.showMessageDialog( window, "This is only working if there is a complete match.", "Error", JOptionPane.ERROR_MESSAGE );
		}
	}

}
