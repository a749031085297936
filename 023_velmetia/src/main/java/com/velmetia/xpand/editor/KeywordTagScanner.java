/*
 * Scans template tags with every inherited rule plus one keyword rule that gives the additional
 * keywords the inherited keyword token.
 */
package com.velmetia.xpand.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.xpand.ui.editor.scanning.KeywordRule;
import org.eclipse.xpand.ui.editor.scanning.TemplateTagScanner;

import com.velmetia.xpandpp.template.XpandKeyword;

public class KeywordTagScanner extends TemplateTagScanner {
    /**
     * Creates a new Scanner.
     */
    public KeywordTagScanner() {
        // the inherited rules plus a rule for the additional keywords
        final List<IRule> rules = new ArrayList<IRule>(fRules.length+1);
        rules.addAll(Arrays.asList(fRules));
        // It is added after the inherited rules, so those are tried first and the new rule only
        // sees input that none of them matched.
        rules.add(new KeywordRule(keyword, XpandKeyword.getKeywords()));
        setRules(rules.toArray(new IRule[rules.size()]));
    }

}
