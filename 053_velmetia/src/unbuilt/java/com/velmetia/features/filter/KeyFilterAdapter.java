/*
 * Key listener base that drives a filtered list from a text editor. Typing refilters the
 * FilterListModel while trying to keep the current selection, and up, down, enter and escape move
 * through or close the list. Subclasses supply the selection and text accessors, and done and
 * cancel are empty hooks for them to override. register and unregister attach this listener to,
 * and detach it from, the editor given to the constructor.
 */
package com.velmetia.features.filter;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class KeyFilterAdapter extends KeyAdapter {

    private final JComponent editor;
    private final FilterListModel model;

    public KeyFilterAdapter(JComponent forwardTo, FilterListModel model) {
        this.editor = forwardTo;
        this.model = model;
    }

    public JComponent getEditor() {
        return editor;
    }

    public FilterListModel getModel() {
        return model;
    }

    protected abstract Object getSelection();

    protected abstract void setSelection(Object element);

    protected abstract int getSelectedIndex();

    protected abstract void setSelectedIndex(int index);

    protected abstract String getText();

    public void register() {
        editor.addKeyListener(this);
    }

    public void unregister() {
        editor.removeKeyListener(this);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Only keystrokes in the editor refilter; typed keys from any other component this
        // listener is attached to are ignored, while keyReleased acts on keys from any source.
        if (e.getSource() != this.editor) {
            return;
        }
        // Deferred with invokeLater so the work runs after the current key event has finished
        // dispatching, and getText then sees the edited text.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // With items shown, the previous selection is kept if it survives the new filter;
                // otherwise the first remaining row is chosen, if any.
                if (getModel().getSize() > 0) {
                    Object toMatchAgain = getSelection();
                    getModel().updateFilter(getText());
                    if (getModel().contains(toMatchAgain)) {
                        setSelection(toMatchAgain);
                    } else if (getModel().getSize() > 0) {
                        setSelectedIndex(0);
                    }
                } else {
                    // An empty list has no selection to keep; a failing filter is logged to the
                    // dialog's logger instead of escaping onto the event thread.
                    try {
                        getModel().updateFilter(getText());
                    } catch (RuntimeException e) {
                        OpenTypeDialog.LOG.log(Level.WARNING, "Update filter failed", e);
                    }
                }

            }
        });
    }

    @Override
    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_DOWN:
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    nextEntry();
                }
            });
            break;
        case KeyEvent.VK_UP:
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    moveSelectionUp();
                }
            });
            break;
        case KeyEvent.VK_ENTER:
            done();
            break;

        case KeyEvent.VK_ESCAPE:
            cancel();
            break;
        }
    }

    protected void moveSelectionUp() {
        final int oldIndex = getSelectedIndex();
        if (oldIndex > 0) {
            setSelectedIndex(oldIndex - 1);
        }
    }

    protected void nextEntry() {
        int oldIndex = getSelectedIndex();
        // Movement stops at the ends: with 3 entries and index 2 selected, nothing changes.
        if (oldIndex < getModel().getSize() - 1) {
            setSelectedIndex(oldIndex + 1);
        }
    }

    protected void done() {
    }

    protected void cancel() {
    }

}
