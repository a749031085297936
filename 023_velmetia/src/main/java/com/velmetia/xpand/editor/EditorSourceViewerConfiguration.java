/*
 * Configures the template source viewer with a tag scanner that also highlights the extra
 * keywords, two indentation edit strategies, the extended content assist, and a text hover that
 * can be switched off.
 */
package com.velmetia.xpand.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.xpand.ui.editor.XpandSourceViewerConfiguration;

import com.velmetia.obf.format.IndentingEditStrategy;
import com.velmetia.obf.format.NewlineIndentStrategy;

public class EditorSourceViewerConfiguration extends XpandSourceViewerConfiguration {
    public EditorSourceViewerConfiguration(IEditorPart editor, IPreferenceStore preferenceStore) {
        super(editor, preferenceStore);
    }

    protected ITokenScanner getTemplateTagScanner() {
        // The scanner is created on the first request and reused for every later call.
        return templateTagScanner == null ? (templateTagScanner = new KeywordTagScanner()) : templateTagScanner;
    }

    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
        // Every content type gets a fresh array with both strategies, the indenting strategy first
        // and then newline indentation.
        return new IAutoEditStrategy[]{
            new IndentingEditStrategy(sourceViewer),
            new NewlineIndentStrategy(sourceViewer)
        };
    }

    public void createContentAssistProcessor(final ContentAssistant assistant) {
        // One processor instance serves all three content types, so the proposals do not depend on
        // which of them the caret is in.
        final EditorContentAssistProcessor processor = new EditorContentAssistProcessor(getEditor());
        assistant.setContentAssistProcessor(processor, "__dftl_partition_content_type");
        assistant.setContentAssistProcessor(processor, "__tag");
        assistant.setContentAssistProcessor(processor, "__comment");
    }
    
    @Override
    public ITextHover getTextHover(final ISourceViewer sourceViewer, final String contentType, final int stateMask) {
    	// no hover when it has been switched off
    	return hoverEnabled ? super.getTextHover(sourceViewer, contentType, stateMask) : null;
    }
    
    /**
     * Defaults to on. It is read each time getTextHover is called, so it must be set before the
     * viewer asks for hovers to have any effect.
     */
    private boolean hoverEnabled = true;
    void setHoverEnabled(final boolean enabled) {
    	this.hoverEnabled = enabled;
    }

    private ITokenScanner templateTagScanner;
}
