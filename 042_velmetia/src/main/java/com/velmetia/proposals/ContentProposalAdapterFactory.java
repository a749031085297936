/*
 * Hands out one shared factory that attaches OCL content assist to text controls. createAdapter
 * pairs a fresh OclContentProposalProvider with installAdapter. installAdapter wires that provider
 * to the control through a text content adapter that opens only on the content-assist key stroke.
 */
package com.velmetia.proposals;

import com.velmetia.obf.ui.UiHelper;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class ContentProposalAdapterFactory
{
  public static ContentProposalAdapterFactory instance;
  
  public static ContentProposalAdapterFactory getInstance() {
    if (instance == null) {
      instance = new ContentProposalAdapterFactory();
    }
    return instance;
  }

  /**
   * Constructor.
   */
  private  ContentProposalAdapterFactory() {
    super();
  }
  
  public OclContentProposalProvider createProvider() {
    return new OclContentProposalProvider();
  }
  
  public ContentProposalAdapter createAdapter(Control control) {
    return installAdapter(
        control,
        createProvider());
  }

  public ContentProposalAdapter installAdapter(
      Control control,
      IContentProposalProvider provider) {
    final KeyStroke keyStroke = UiHelper.getContentAssistKeyStroke();
    // With no content-assist key stroke, the control gets no adapter and callers receive null.
    if (keyStroke == null) {
      return null;
    }
    // The empty character array means no typed character opens the popup on its own; only the key
    // stroke does.
    ContentProposalAdapter adapter = new ContentProposalAdapter(
        control,
        new TextContentAdapter(),
        provider,
        keyStroke,
        new char[0]);
    adapter.setPopupSize(new Point(250, 150));
    adapter.setLabelProvider(new ProposalLabelProvider());
    adapter.setEnabled(true);
    return adapter;
  }
}
