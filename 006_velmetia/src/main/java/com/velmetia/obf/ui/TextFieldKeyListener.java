package com.velmetia.obf.ui;

import com.velmetia.obf.action.AbstractTemplateAction;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JTextField;

/**
 * Lets only word characters through and passes the resulting text to the action.
 */
public class TextFieldKeyListener extends KeyAdapter {

    /**
     * The word pattern.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\w");

    /**
     * The action to update.
     */
    private final AbstractTemplateAction step;

    /**
     * The text field reference.
     */
    private final JTextField textField;

    public TextFieldKeyListener(AbstractTemplateAction step, JTextField textField) {
        this.step = step;
        this.textField = textField;
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyAdapter#keyTyped(java.awt.event.KeyEvent)
     */
    @Override
    public void keyTyped(KeyEvent event) {
        // keyTyped runs before the character enters the field, so the new text is the old text
        // plus the typed character. Example: "ab" plus 'c' gives "abc".
        String previous = textField.getText();
        String string = String.valueOf(event.getKeyChar());
        if (WORD_PATTERN.matcher(string).matches()) {
            step.update(new StringBuilder(String.valueOf(previous)).append(event.getKeyChar()).toString());
        } else {
            // Characters outside \w are consumed so the field doesn't insert them, and the action
            // keeps its last name.
            event.consume();
        }
    }
}
