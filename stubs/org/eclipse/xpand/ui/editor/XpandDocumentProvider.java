/*
 * Stand-in for org.eclipse.xpand.ui.editor.XpandDocumentProvider (Xpand UI, not served): a file
 * document provider whose documents are split into the template partitions: «REM»...«ENDREM»
 * comments, «...» tags and the text around them.
 */
package org.eclipse.xpand.ui.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.ui.editors.text.FileDocumentProvider;

public class XpandDocumentProvider extends FileDocumentProvider {

	public static final String TAG = "__tag";

	public static final String COMMENT = "__comment";

	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(createPartitionScanner(),
					new String[] { TAG, COMMENT });
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}

	private static RuleBasedPartitionScanner createPartitionScanner() {
		RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
		IToken comment = new Token(COMMENT);
		IToken tag = new Token(TAG);
		scanner.setPredicateRules(new IPredicateRule[] {
				new MultiLineRule("\u00abREM\u00bb", "\u00abENDREM\u00bb", comment),
				new MultiLineRule("\u00ab", "\u00bb", tag) });
		return scanner;
	}
}
