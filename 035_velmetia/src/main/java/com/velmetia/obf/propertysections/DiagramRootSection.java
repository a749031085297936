/*
 * Shows the package a diagram is rooted in, by qualified name, and changes it, with package-name
 * proposals from the inherited content assist. The root package is the model element of the single
 * selected DiagramElement. createCommand builds a SetDiagramRootCommand input only for a
 * non-empty, normalized name that differs from the current one.
 */
package com.velmetia.obf.propertysections;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.SetDiagramRootCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.emf.util.NameUtils;
import com.velmetia.obf.proposal.PackageNameProposalProvider;

public class DiagramRootSection extends ContentProposalSection<DiagramElement>
{
  public DiagramRootSection()
  {
    super("Diagram Root");
  }

  @Override
  protected void doRefresh()
  {
    String name = null;
    // Only a single selection gets a name. Otherwise, or when the root package is null, the field
    // is emptied and disabled.
    if (elements.size() == 1)
    {
      name = getQualifiedName();
    }

    text.setText(name == null ? "" : name);
    text.setEnabled(name != null);
  }

  private String getQualifiedName()
  {
    Package pkg = getRootPackage();
    if (pkg == null)
    {
      return null;
    }

    return pkg.getQualifiedName();
  }

  private Package getRootPackage()
  {
    // Expects at least one element, whose model element is a Package or null.
    DiagramElement containerElement = elements.get(0);
    return (Package)containerElement.getModelElement();
  }

  @Override
  public void setInput(IWorkbenchPart part, ISelection selection)
  {
    super.setInput(part, selection);
    loadElements(selection, DiagramElement.class, DiagramElement.class);
  }

  protected UmlCommandArguments createCommand(DiagramElement diagramElement)
  {
    String name = text.getText().trim();
    // Returning null means no command for this element, both for blank input and, further down,
    // for a name equal to the current root.
    if (name.length() == 0)
    {
      return null;
    }

    // Normalizing before the comparison means input that normalizes to the current qualified name
    // also counts as unchanged.
    name = NameUtils.normalizeUmlName(name);

    if (name.equals(getQualifiedName()))
    {
      return null;
    }

    return new SetDiagramRootCommand.Input(diagramElement, name);
  }

  @Override
  protected IContentProposalProvider getContentProposalProvider()
  {
    return new PackageNameProposalProvider(new PackageNameProposalProvider.ElementSource()
    {
      @Override
      public Collection<? extends Element> getElements()
      {
        // Evaluated on each request, so proposals follow the current selection and not the one at
        // control creation.
        Package pkg = getRootPackage();
        return Collections.singleton(pkg);
      }
    });
  }

  protected UmlCommandArguments createCommandFor(Object object)
  {
    return createCommand((DiagramElement)object);
  }
}
