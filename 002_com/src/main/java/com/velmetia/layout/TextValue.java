/*
 * Leaf layout entry holding a fixed piece of text, which LayoutSaveCommand stores as a
 * TextBearing. find returns this entry for row positions up to the row size. addPath only reports
 * an error. visit adds the text's tokens that are missing from a node's literal to the token list
 * mapped to a parent.
 */
package com.velmetia.layout;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class TextValue implements LayoutEntry
{

    private final String text;

    public TextValue(String text)
    {
        this.text = text;
    }

    /**
     * ix equal to row.size() still matches; on a two-element row, ix 2 returns this and ix 3
     * returns null.
     */
    @Override
    public TextValue find(List<Object> row, int ix)
    {
        if (ix > row.size())
        {
            return null;
        }
        return this;
    }

    @Override
    public void addPath(String className, LayoutTracker.Trace<?> trace,
                               int readIndex)
    {
        // The error is reported rather than thrown, so callers continue normally.
        ErrorReporter.getInstance()
                        .report(ErrorCategory.ERROR, "Unsupported operation", new UnsupportedOperationException().fillInStackTrace());
    }

    @Override
    public void visit(EObject parent, Map<EObject, List<String>> parentMapping,
                               TextNode node, Set<TextValue> processed)
    {
        // With an empty literal, all of the text's tokens are appended; otherwise only text tokens
        // absent from the literal are appended. An existing list is changed in place, while a new
        // list is put into the map only when it ends up non-empty.
        if (!processed.contains(this))
        {
            List<String> mappedTokens = parentMapping.get(parent);
            boolean isTransient = false;
            if (mappedTokens == null)
            {
                mappedTokens = new ArrayList<String>();
                isTransient = true;
            }
            List<String> rightTokens = new ArrayList<String>();
            List<String> processedTokens = new ArrayList<String>();

            LayoutTracker.stripWhitespaceAndComments(node.getLiteral(), processedTokens);
            if (processedTokens.isEmpty())
            {
                LayoutTracker.stripWhitespaceAndComments(text, mappedTokens);
            }
            else
            {
                LayoutTracker.stripWhitespaceAndComments(text, rightTokens);
                rightTokens.removeAll(processedTokens);
                mappedTokens.addAll(rightTokens);
            }
            if (isTransient && !mappedTokens.isEmpty())
            {
                parentMapping.put(parent, mappedTokens);
            }
        }
    }


    public String getText()
    {
        return text;
    }
}
