package com.velmetia.proposals;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows content proposals in the proposal popup by their label.
 */
public class ProposalLabelProvider extends LabelProvider
{
  @Override
  public String getText(Object element) {
    if (element instanceof IContentProposal) {
      return ((IContentProposal) element).getLabel();
    }
    return super.getText(element);
  }
}
