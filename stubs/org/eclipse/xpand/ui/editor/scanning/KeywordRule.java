/*
 * Stand-in for org.eclipse.xpand.ui.editor.scanning.KeywordRule (Xpand UI, not served): returns
 * the given token for any of the given keywords.
 */
package org.eclipse.xpand.ui.editor.scanning;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.WordRule;

public class KeywordRule extends WordRule {

	public KeywordRule(IToken token, String[] keywords) {
		super(new IWordDetector() {
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		});
		for (String keyword : keywords) {
			addWord(keyword, token);
		}
	}
}
