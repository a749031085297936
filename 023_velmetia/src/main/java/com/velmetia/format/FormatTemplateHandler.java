/*
 * Reformats the whole document of the active template editor with the indentation width from the
 * plug-in preferences. It then maps the previous text selection through the offset mappings the
 * formatter reports, so the selection stays on the same text. Editors of any other type are left
 * untouched, and execute returns null in every case.
 */
package com.velmetia.format;

import com.velmetia.xpandpp.ui.XpandppPlugin;
import com.velmetia.xpand.editor.TemplateEditor;
import com.velmetia.obf.format.TemplateFormatter;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.preferences.FormatPreferenceInitializer;
import com.velmetia.obf.util.OffsetMapper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class FormatTemplateHandler extends AbstractHandler implements IHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart ep = HandlerUtil.getActiveEditor(event);
		
		if (ep instanceof TemplateEditor) {
			TemplateEditor tEditor = (TemplateEditor) ep;
			IDocumentProvider dp = tEditor.getDocumentProvider();
			IDocument doc = dp.getDocument(tEditor.getEditorInput());
			IPreferenceStore ps = XpandppPlugin.getDefault().getPreferenceStore();
			
			int indentSize 					 = ps.getInt(FormatPreferenceInitializer.autoIndentSizeKey);
			// The selection is read before doc.set replaces the text, because its offsets must
			// refer to the unformatted document that the mappings start from.
			ISelection sel                   = ep.getEditorSite().getSelectionProvider().getSelection();	
			
			// ml collects the text regions of each change the formatter makes, and these are later
			// used to shift the selection offsets.
			List<TextRegion> ml = new ArrayList<TextRegion>(100);             	
        	String rewritten = TemplateFormatter.format(doc.get(), ml, indentSize, 0, null);
        	doc.set(rewritten);
 
        	// keep the former selection on the same text after reformatting
        	if (sel instanceof TextSelection) {
        		TextSelection ts = (TextSelection) sel;
        		// A negative offset means there is no usable selection, so no selection is
        		// restored.
        		if (ts.getOffset()>=0) {
        			TextRegion [] mappings = ml.toArray(new TextRegion[ml.size()]);
        			int selOff = ts.getOffset() + OffsetMapper.getOffsetShift(ts.getOffset(), mappings);	
        			// The end is mapped on its own and the length is recomputed. For example,
        			// offset 10 and length 5, with a shift of +2 at 10 and +4 at 15, give selOff
        			// 12 and selLen 19 - 12 = 7.
        			int selLen = (ts.getOffset()+ts.getLength()) 
        				+ OffsetMapper.getOffsetShift(ts.getOffset()+ts.getLength(), mappings) - selOff;	
        			tEditor. selectAndReveal(selOff,selLen);
        		}
        	}
		}
		return null;	
	}
}
