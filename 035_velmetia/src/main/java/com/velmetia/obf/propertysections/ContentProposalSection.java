/*
 * Adds content assist to the inherited text field of a text property section, with proposals
 * supplied by the subclass. createControls builds the base field first. Only when a trigger key
 * stroke is configured does it attach a ContentProposalAdapter and an assist decoration to that
 * field.
 */
package com.velmetia.obf.propertysections;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

import com.velmetia.properties.TextPropertySection;
import com.velmetia.obf.ui.UiHelper;

public abstract class ContentProposalSection<T> extends TextPropertySection<T>
{
  protected ContentProposalSection(String labelName)
  {
    super(labelName);
  }

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage page)
  {
    super.createControls(parent, page);

    KeyStroke triggerKey = UiHelper.getContentAssistKeyStroke();
    // Without a key stroke the adapter and the decoration are both skipped, leaving a plain text
    // field, and getContentProposalProvider is never called.
    if (triggerKey == null)
    {
      return;
    }

    // Besides the trigger key, typing '.' or ':' opens the popup, and with an auto-activation
    // delay of 0 it opens immediately.
    ContentProposalAdapter adapter = new ContentProposalAdapter(
        text,
        new TextContentAdapter(),  
        getContentProposalProvider(),
        triggerKey,
        new char[] { '.', ':' });
    adapter.setEnabled(true);
    adapter.setAutoActivationDelay(0);
    adapter.setLabelProvider(new LabelProvider()
    {
      @Override
      public String getText(Object element)
      {
        // Shows a proposal as "label (description)". A null label leaves only " (description)",
        // and a null description leaves only the label.
        if (element instanceof IContentProposal)
        {
          IContentProposal proposal = (IContentProposal)element;
          StringBuilder text = new StringBuilder();
          if (proposal.getLabel() != null)
          {
            text.append(proposal.getLabel());
          }

          if (proposal.getDescription() != null)
          {
            text.append(" (");
            text.append(proposal.getDescription());
            text.append(")");
          }

          return text.toString();
        }

        return super.getText(element);
      }
    });
    // Propagating keys lets typing continue in the field while the popup is open. The chosen
    // proposal replaces the whole field text, and FILTER_NONE leaves any narrowing of the list to
    // the provider.
    adapter.setPropagateKeys(true);
    adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    adapter.setFilterStyle(ContentProposalAdapter.FILTER_NONE);

    UiHelper.createContentAssistDecoration(text);   
  }

  protected abstract IContentProposalProvider getContentProposalProvider();
}
