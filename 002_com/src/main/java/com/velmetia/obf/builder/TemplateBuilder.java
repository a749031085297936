/*
 * Turns a text with separator marks into a TextNode attached to a given parent, handing each piece
 * to a TextNodeOptimizer, and wraps a plain name in a Variable.
 */
package com.velmetia.obf.builder;

import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.optimizer.TextNodeOptimizer;

public class TemplateBuilder {


    private static final String separator = "#%";

    @Deprecated
    public static TextNode build(String text, TextNodeOptimizer optimizer, TreeNode parent) {

        // split text at the separator; every separator is appended as a null text
        int cursor = 0;
        TextNode root;


        root = new TextNode();
        {
            // parent must not be null, as the new root is added to it before any text is read.
            parent.addChild(root);
        }


        // Empty pieces are skipped. Example: "ab#%#%c" appends "ab", null, null, then "c".
        int off = text.indexOf(separator, cursor);
        while (off != -1) {
            if (off - cursor > 0) optimizer.appendText(root, text.substring(cursor, off));
            optimizer.appendText(root, null);
            cursor = off + separator.length();
            off = text.indexOf(separator, cursor);
        }
        if (cursor < text.length()) optimizer.appendText(root, text.substring(cursor));
        return root;
    }

    public static Variable fromText(String text) {

        Variable variable = new Variable();
        variable.setName(text);
        return variable;
    }
}
