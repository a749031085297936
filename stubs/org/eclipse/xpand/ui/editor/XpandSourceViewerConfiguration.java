/*
 * Stand-in for org.eclipse.xpand.ui.editor.XpandSourceViewerConfiguration (Xpand UI, not served):
 * colours the template partitions of XpandDocumentProvider, scanning tags with the template tag
 * scanner, and offers content assist through XpandContentAssistProcessor.
 */
package org.eclipse.xpand.ui.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.xpand.ui.editor.codeassist.XpandContentAssistProcessor;
import org.eclipse.xpand.ui.editor.scanning.TemplateTagScanner;

public class XpandSourceViewerConfiguration extends TextSourceViewerConfiguration {

	private final IEditorPart editor;

	private ITokenScanner tagScanner;

	public XpandSourceViewerConfiguration(IEditorPart editor, IPreferenceStore preferenceStore) {
		super(preferenceStore);
		this.editor = editor;
	}

	protected IEditorPart getEditor() {
		return editor;
	}

	protected ITokenScanner getTemplateTagScanner() {
		if (tagScanner == null) {
			tagScanner = new TemplateTagScanner();
		}
		return tagScanner;
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE, XpandDocumentProvider.TAG,
				XpandDocumentProvider.COMMENT };
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

		DefaultDamagerRepairer tags = new DefaultDamagerRepairer(getTemplateTagScanner());
		reconciler.setDamager(tags, XpandDocumentProvider.TAG);
		reconciler.setRepairer(tags, XpandDocumentProvider.TAG);

		RuleBasedScanner commentScanner = new RuleBasedScanner();
		commentScanner.setDefaultReturnToken(new Token(new TextAttribute(null, null, SWT.ITALIC)));
		DefaultDamagerRepairer comments = new DefaultDamagerRepairer(commentScanner);
		reconciler.setDamager(comments, XpandDocumentProvider.COMMENT);
		reconciler.setRepairer(comments, XpandDocumentProvider.COMMENT);

		DefaultDamagerRepairer text = new DefaultDamagerRepairer(new RuleBasedScanner());
		reconciler.setDamager(text, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(text, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		createContentAssistProcessor(assistant);
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(500);
		return assistant;
	}

	public void createContentAssistProcessor(ContentAssistant assistant) {
		XpandContentAssistProcessor processor = new XpandContentAssistProcessor(editor);
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		assistant.setContentAssistProcessor(processor, XpandDocumentProvider.TAG);
		assistant.setContentAssistProcessor(processor, XpandDocumentProvider.COMMENT);
	}
}
