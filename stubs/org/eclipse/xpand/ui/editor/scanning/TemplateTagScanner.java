/*
 * Stand-in for org.eclipse.xpand.ui.editor.scanning.TemplateTagScanner (Xpand UI, not served):
 * scans the inside of «...» tags, showing the Xpand keywords in bold and string literals in
 * italics.
 */
package org.eclipse.xpand.ui.editor.scanning;

import org.eclipse.internal.xpand2.XpandTokens;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;

public class TemplateTagScanner extends RuleBasedScanner {

	protected IToken keyword = new Token(new TextAttribute(null, null, SWT.BOLD));

	protected IToken string = new Token(new TextAttribute(null, null, SWT.ITALIC));

	public TemplateTagScanner() {
		setRules(new IRule[] {
				new SingleLineRule("\"", "\"", string, '\\'),
				new SingleLineRule("'", "'", string, '\\'),
				new KeywordRule(keyword, XpandTokens.ALLKEYWORDS) });
	}
}
