/*
 * Builds the result viewer window: a fixed-size frame whose content is a tabbed area below a
 * toolbar. Child components are created lazily by getters on first call and cached in fields, and
 * the actions behind the buttons are all bound to the result viewer given to the constructor. Tabs
 * use a custom look that draws a small close box in each tab's corner and removes a tab when that
 * box is clicked. When opened as modal, showing the frame blocks the calling thread until it is
 * hidden.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.action.AutoRetryAllAction;
import com.velmetia.obf.action.OpenDobsAction;
import com.velmetia.obf.action.StoreTemplatesAction;
import com.velmetia.obf.app.AppRegistry;
import java.util.prefs.Preferences;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ResultViewerFrame extends JFrame {

  
    public static final int WIDTH = 1200;

    public static final int HEIGHT = 800;
    
    private javax.swing.JToolBar toolBar = null;
    /**
     * Preferences taken from the application registry once at construction; the
     * expensive-text-nodes checkbox reads and writes a flag in them.
     */
    private final Preferences settings;
    private static final long serialVersionUID = 1L;
    private JPanel contentPanel = null;
    private JTabbedPane tabbedPane = null;
    private JButton firstButton = null;
    private JButton secondButton = null;
    private JButton thirdButton = null;
    private JLabel costLabel = null;
    private JCheckBox markExpensiveCheckBox = null;
    private final ResultViewer result;
    /**
     * Chosen at construction; it decides whether setVisible(true) waits for the frame to close.
     */
    private boolean modal; 
    
    /**
     * Fields are set before initialize runs because the lazy getters it triggers build actions
     * from the viewer.
     */
    public ResultViewerFrame(ResultViewer result, boolean modal) {
        super();
        this.result = result;
        this.settings = AppRegistry.getInstance().getPreferences();
        this.modal = modal;
        initialize();
    }
    
    @Override
    public void setVisible(boolean flag) {
        super.setVisible(flag);
        // when modal, the caller is blocked until the frame is hidden again
        if (flag && modal) {
            try {
                // Polls every 100 ms until the frame is no longer visible or the thread is
                // interrupted; an interrupt arriving during a sleep throws, ends the loop and is
                // swallowed, so the method returns normally.
                while (!Thread.currentThread().isInterrupted() && isVisible()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException iex) {
            }
        }
    }
    
    private void initialize() {
        this.setSize(ResultViewerFrame.WIDTH,ResultViewerFrame.HEIGHT);
        
        // Building the content pane pulls in the tab pane and toolbar through their getters.
        this.setContentPane(getContentPanel());
        this.setTitle("CodeGen2Reverse Debug Assistant: Result Viewer");
    }

    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(getTabbedPane(), BorderLayout.CENTER);
            contentPanel.add(getToolBar(), BorderLayout.NORTH);
        }
        return contentPanel;
    }

    /**
     * The toolbar is given a single button, the one carrying the OpenDobsAction.
     */
    private JToolBar getToolBar() {
        if(toolBar == null) {
            toolBar = new JToolBar();
            toolBar.add(getFirstButton());
        }
        return toolBar;
    }

    private JButton getFirstButton() {
        if (firstButton == null) {
            firstButton = new JButton();
            firstButton.setAction(new OpenDobsAction(result));
        }
        return firstButton;
    }

    /**
     * Created on first call with an AutoRetryAllAction for the same viewer; later calls return the
     * cached button.
     */
    private JButton getSecondButton() {
        if (secondButton == null) {
            secondButton = new JButton();
            secondButton.setAction(new AutoRetryAllAction(result));
        }
        return secondButton;
    }

    private JButton getThirdButton() {
        if (thirdButton == null) {
            thirdButton = new JButton();
            thirdButton.setAction(new StoreTemplatesAction(result));
        }
        return thirdButton;
    }

    /**
     * The pane is created once with the closable-tab UI installed; this getter returns that same
     * instance afterwards.
     */
    public JTabbedPane getTabbedPane() {
        if(tabbedPane==null) {
            tabbedPane = new JTabbedPane();
            tabbedPane.setUI(new ClosableTabbedPaneUI());
        }
        return tabbedPane;
    }
    
    /**
     * Tab UI that draws a close box on every tab and widens tabs to make room for it; the drawing
     * offsets and the click test both use the same box from 5 to 15 pixels.
     */
    class ClosableTabbedPaneUI extends BasicTabbedPaneUI{
        @Override
        protected void paintTab(Graphics g, int tabPlacement, 
                Rectangle[] rects, int tabIndex, 
                Rectangle iconRect, Rectangle textRect) {
            super.paintTab(g, tabPlacement, 
                    rects, tabIndex, 
                    iconRect, textRect);
            // rects holds the bounds of every tab from the last layout; the box is 10 by 10
            // pixels, 5 pixels in from the tab's top-left corner, crossed by both diagonals.
            Rectangle tabRect=rects[tabIndex];
            g.setColor(Color.black);
            g.drawRect(tabRect.x+5, tabRect.y+5, 10, 10);
            g.drawLine(tabRect.x+5,   tabRect.y+5, 
                       tabRect.x+15, tabRect.y+15);
            g.drawLine(tabRect.x+15,  tabRect.y+5, 
                       tabRect.x+5,  tabRect.y+15);
        }

        @Override
        protected int calculateTabWidth(int tabPlacement, 
                   int tabIndex, FontMetrics metrics) {
            // Each tab gets 20 extra pixels of width to make room for the box.
            return super.calculateTabWidth(tabPlacement, 
                              tabIndex, metrics)+20;
        }
        @Override
        protected MouseListener createMouseListener() {
            // Replacing the listener factory swaps in the handler below; it extends the base
            // handler and overrides only clicks, so pressing a tab still selects it.
            return new TabCloseMouseHandler();
        }
        class TabCloseMouseHandler extends MouseHandler {
            // a click inside the small box drawn in the tab's corner closes that tab
            @Override
            public void mouseClicked(MouseEvent e) {
                int x=e.getX();
                int y=e.getY();
                int tabNumber=getTabForCoord(x,y);
                if (tabNumber>=0) {
                    // Coordinates are made relative to the hit tab, so for a tab at x=100, y=2 a
                    // click at (108, 10) gives (8, 8), which lies in the box and removes that tab,
                    // while a click at (120, 10) removes nothing.
                    Rectangle tabRect=rects[tabNumber];
                    int relx=x-tabRect.x;
                    int rely=y-tabRect.y;
                    if (relx>=5 && relx<=15 && rely>=5 && rely<=15) {
                        tabPane.remove(tabNumber);
                    }
                }
            }
            /**
             * Returns the index of the first tab whose rectangle holds the point, or -1 when the
             * point hits no tab.
             */
            private int getTabForCoord(int x,int y) {
                int count=tabPane.getTabCount();
                for (int i=0;i<count;i++) {
                    if (rects[i].contains(x, y)) {
                        return i;
                    }
                }
                return -1;
            }
        }
    }


    /**
     * Lazily creates a checkbox whose action flips the stored MarkExpensiveTextNodes flag on each
     * click, reading false when it is unset; its initial tick mirrors the stored value.
     */
    private JCheckBox getMarkExpensiveCheckBox() {
        if (markExpensiveCheckBox == null) {
            markExpensiveCheckBox= new JCheckBox();
            markExpensiveCheckBox.setAction(
                    new AbstractAction("MarkExpensiveTextNodes") {
                public void actionPerformed(ActionEvent e) {
                    if (settings.getBoolean(
                        "com.velmetia.codegen.reverse.util.resultviewer.MarkExpensiveTextNodes", false)) {
                        settings.putBoolean(
                                "com.velmetia.codegen.reverse.util.resultviewer.MarkExpensiveTextNodes", 
                                false
                                );
                    } else {
                        settings.putBoolean(
                                "com.velmetia.codegen.reverse.util.resultviewer.MarkExpensiveTextNodes", 
                                true
                                );
                    }
                }
            });
            if (settings
                    .getBoolean("com.velmetia.codegen.reverse.util.resultviewer.MarkExpensiveTextNodes", false)) {
                markExpensiveCheckBox.setSelected(true);
            }
        }
        return markExpensiveCheckBox;
    }

    /**
     * Created on first call with text showing zero for minimum, maximum and sum.
     */
    public JLabel getCostLabel() {
        if (costLabel == null) {
            costLabel = new JLabel("Costs: min 0, max 0, sum 0");
        }
        return costLabel;
    }

}
