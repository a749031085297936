/*
 * Shows five UML modifier flags (static, abstract, leaf, read-only and ordered) as check boxes for
 * the selected elements and turns each click into commands. createControls lays the boxes out in
 * one row after a title label. It gives each box a ModifierSelectionListener that builds commands
 * from the box's state after the click. refresh recomputes every box: a box is checked only when
 * all elements that carry the flag have it set, and it is disabled when the selection holds an
 * element it does not apply to. setInput loads every selected Element into the inherited elements
 * list that both paths read.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.operation.SetAbstractCommand;
import com.velmetia.umllab.operation.SetLeafCommand;
import com.velmetia.umllab.operation.SetOrderedCommand;
import com.velmetia.umllab.operation.SetReadOnlyCommand;
import com.velmetia.umllab.operation.SetStaticOperationCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Feature;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;

import com.velmetia.properties.ElementPropertySection;

public class ModifierSection extends ElementPropertySection<Element>
{
  /**
   * Gathers one command per selected element from createCommand, skipping nulls, and runs them
   * under the label, so one click changes every applicable element in a single batch.
   */
  private abstract class ModifierSelectionListener extends SelectionAdapter
  {
    /**
     * Label under which the batch of commands is executed.
     */
    private final String label;

    public ModifierSelectionListener(String label)
    {
      this.label = label;
    }

    /**
     * Returning null leaves that element out of the batch.
     */
    protected abstract UmlCommandArguments createCommand(Element element);

    public final void widgetSelected(SelectionEvent e)
    {
      List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();
      for (Element element : elements)
      {
        UmlCommandArguments command = createCommand(element);
        if (command != null)
        {
          commands.add(command);
        }
      }

      executeCommands(label, commands);
    }
  }

  private Button abstractButton;

  private Button leafButton;

  private Button staticButton;

  private Button readOnlyButton;

  private Button orderedButton;

  private CLabel titleLabel;

  /**
   * This is the method used by the framework to create the contents of this
   * property section.
   * 
   * @see org.eclipse.ui.views.properties.tabbed.ISection#createControls(org.eclipse.swt.widgets.Composite,
   *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
   */
  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite composite = getWidgetFactory().createFlatFormComposite(parent);

    titleLabel = getWidgetFactory()
        .createCLabel(composite, Messages.ModifierPropertySection_0 + ":", SWT.NONE); //$NON-NLS-1$

    FormData data = new FormData();
    data.left = new FormAttachment(0, 0);
    data.top = new FormAttachment(0, 4);
    titleLabel.setLayoutData(data);

    staticButton = getWidgetFactory()
        .createButton(composite, Messages.ModifierPropertySection_1, SWT.CHECK | SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(0, 85);
    data.top = new FormAttachment(titleLabel, 0, SWT.CENTER);
    staticButton.setLayoutData(data);
    staticButton.addSelectionListener(new ModifierSelectionListener(Messages.ModifierPropertySection_2)
    {
      @Override
      protected UmlCommandArguments createCommand(Element element)
      {
        if (element instanceof Feature)
        {
          // Reads the box after the click, so the new checked state is applied. Elements that are
          // not Features, including nested classifiers that leave the box enabled, give no
          // command.
          return new SetStaticOperationCommand.Arguments((Feature)element, staticButton.getSelection());
        }
        return null;
      }
    });

    abstractButton = getWidgetFactory()
        .createButton(composite, Messages.ModifierPropertySection_3, SWT.CHECK | SWT.LEFT);
    data = new FormData();
    // Each later box sits 15 pixels right of the one before it, so the row order is static,
    // abstract, leaf, read-only, ordered. Inserting a box means re-pointing the next box's left
    // attachment.
    data.left = new FormAttachment(staticButton, 15);
    data.top = new FormAttachment(titleLabel, 0, SWT.CENTER);
    abstractButton.setLayoutData(data);
    abstractButton.addSelectionListener(new ModifierSelectionListener(Messages.ModifierPropertySection_4)
    {
      @Override
      protected UmlCommandArguments createCommand(Element element)
      {
        if (element instanceof Classifier)
        {
          return new SetAbstractCommand.Parameters((Classifier)element, abstractButton.getSelection());
        }
        else if (element instanceof BehavioralFeature)
        {
          return new SetAbstractCommand.Parameters((BehavioralFeature)element, abstractButton.getSelection());
        }
        else
        {
          // An unsupported element is logged before being skipped, and the new RuntimeException
          // supplies a stack trace for the log entry.
          UmlLabLogger.getInstance().log(Messages.ModifierPropertySection_5 + element + "\"", new RuntimeException(),
              new Object[0]);
          return null;
        }
      }
    });

    leafButton = getWidgetFactory().createButton(composite, Messages.ModifierPropertySection_7, SWT.CHECK | SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(abstractButton, 15);
    data.top = new FormAttachment(titleLabel, 0, SWT.CENTER);
    leafButton.setLayoutData(data);
    leafButton.addSelectionListener(new ModifierSelectionListener(Messages.ModifierPropertySection_8)
    {
      @Override
      protected UmlCommandArguments createCommand(Element element)
      {
        if (element instanceof RedefinableElement)
        {
          return new SetLeafCommand.Arguments((RedefinableElement)element, leafButton.getSelection());
        }
        return null;
      }
    });

    readOnlyButton = getWidgetFactory().createButton(composite, "Read-Only", SWT.CHECK | SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(leafButton, 15);
    data.top = new FormAttachment(titleLabel, 0, SWT.CENTER);
    readOnlyButton.setLayoutData(data);
    readOnlyButton.addSelectionListener(new ModifierSelectionListener("Set Read-Only")
    {
      @Override
      protected UmlCommandArguments createCommand(Element element)
      {
        // Read-only and ordered both apply only to Property, matching their refresh methods.
        if (element instanceof org.eclipse.uml2.uml.Property)
        {
          return new SetReadOnlyCommand.Arguments((org.eclipse.uml2.uml.Property)element, readOnlyButton
              .getSelection());
        }
        return null;
      }
    });

    orderedButton = getWidgetFactory()
        .createButton(composite, Messages.ModifierPropertySection_9, SWT.CHECK | SWT.LEFT);
    data = new FormData();
    data.left = new FormAttachment(readOnlyButton, 15);
    data.top = new FormAttachment(titleLabel, 0, SWT.CENTER);
    orderedButton.setLayoutData(data);
    orderedButton.addSelectionListener(new ModifierSelectionListener(Messages.ModifierPropertySection_10)
    {
      @Override
      protected UmlCommandArguments createCommand(Element element)
      {
        if (element instanceof Property)
        {
          return new SetOrderedCommand.Arguments((Property)element, orderedButton.getSelection());
        }
        return null;
      }
    });
  }

  @Override
  public void setInput(IWorkbenchPart part, ISelection selection)
  {
    super.setInput(part, selection);
    // Every selected Element is kept, and each box filters by type itself in refresh and in its
    // listener.
    loadElements(selection, Element.class, Element.class);
  }

  @Override
  public void refresh()
  {
    // Each box is refreshed on its own, so an element that does not fit one box disables only that
    // box.
    refreshStaticButton();
    refreshAbstractButton();
    refreshLeafButton();
    refreshReadOnlyButton();
    refreshOrderedButton();
  }

  /**
   * Features contribute their isStatic values through AND, and Classifiers owned by a Classifier
   * are allowed but do not change the result. A Classifier whose owner is not a Classifier, or any
   * other element, disables the box. Example: a static operation plus a nested class gives a
   * checked, enabled box, and adding a package disables and clears it.
   */
  private void refreshStaticButton()
  {
    // determine if this item can be static
    staticButton.setEnabled(true);
    staticButton.setSelection(false);
    boolean setStatic = false;
    // first lets the first Feature seed the AND, and setStatic starts false, so a selection
    // without Features stays unchecked.
    boolean first = true;

    Iterator<Element> i = elements.iterator();
    while (i.hasNext())
    {
      Element element = i.next();
      Classifier classifier = null;
      if (element instanceof Feature)
      {
        if (first)
        {
          setStatic = ((Feature)element).isStatic();
          first = false;
        }
        else
        {
          setStatic &= ((Feature)element).isStatic();
        }
      }
      else if (element instanceof Classifier)
      {
        classifier = (Classifier)element;
        if (!(classifier.getOwner() instanceof Classifier))
        {
          staticButton.setEnabled(false);
          // The selection was already cleared at the start, so returning here leaves the box
          // unchecked.
          return;
        }
      }
      else
      {
        staticButton.setEnabled(false);
        staticButton.setSelection(false);
        return;
      }
    }

    staticButton.setSelection(setStatic);
  }

  /**
   * Classifiers and BehavioralFeatures share one AND, so an abstract class selected with a
   * non-abstract operation gives an unchecked box. Any other element disables and clears it, and
   * an empty selection leaves it enabled and unchecked.
   */
  private void refreshAbstractButton()
  {
    // determine if this item can be abstract
    abstractButton.setEnabled(true);
    abstractButton.setSelection(false);
    boolean setAbstract = false;
    boolean first = true;

    Iterator<Element> i = elements.iterator();
    while (i.hasNext())
    {
      Element element = i.next();
      if (element instanceof Classifier)
      {
        Classifier classifier = (Classifier)element;
        if (first)
        {
          setAbstract = classifier.isAbstract();
          first = false;
        }
        else
        {
          setAbstract &= classifier.isAbstract();
        }
      }
      else if (element instanceof BehavioralFeature)
      {
        if (first)
        {
          setAbstract = ((BehavioralFeature)element).isAbstract();
          first = false;
        }
        else
        {
          setAbstract &= ((BehavioralFeature)element).isAbstract();
        }
      }
      else
      {
        abstractButton.setEnabled(false);
        abstractButton.setSelection(false);
        return;
      }
    }

    abstractButton.setSelection(setAbstract);
  }

  /**
   * Same pattern over RedefinableElement.isLeaf. Example: two leaf operations give a checked box,
   * while one leaf and one non-leaf give an unchecked one.
   */
  private void refreshLeafButton()
  {
    leafButton.setEnabled(true);
    leafButton.setSelection(false);
    boolean setLeaf = false;
    boolean first = true;

    Iterator<Element> i = elements.iterator();
    while (i.hasNext())
    {
      Element element = i.next();
      if (element instanceof RedefinableElement)
      {
        if (first)
        {
          setLeaf = ((RedefinableElement)element).isLeaf();
          first = false;
        }
        else
        {
          setLeaf &= ((RedefinableElement)element).isLeaf();
        }
      }
      else
      {
        leafButton.setEnabled(false);
        leafButton.setSelection(false);
        return;
      }
    }

    leafButton.setSelection(setLeaf);
  }

  /**
   * Same pattern over Property.isReadOnly, so any selected element that is not a Property disables
   * the box.
   */
  private void refreshReadOnlyButton()
  {
    readOnlyButton.setEnabled(true);
    readOnlyButton.setSelection(false);
    boolean setReadOnly = false;
    boolean first = true;

    Iterator<Element> it = elements.iterator();
    while (it.hasNext())
    {
      Element element = it.next();
      if (element instanceof org.eclipse.uml2.uml.Property)
      {
        if (first)
        {
          setReadOnly = ((org.eclipse.uml2.uml.Property)element).isReadOnly();
          first = false;
        }
        else
        {
          setReadOnly &= ((org.eclipse.uml2.uml.Property)element).isReadOnly();
        }
      }
      else
      {
        readOnlyButton.setEnabled(false);
        readOnlyButton.setSelection(false);
        return;
      }
    }

    readOnlyButton.setSelection(setReadOnly);
  }

  /**
   * Same pattern over Property.isOrdered.
   */
  private void refreshOrderedButton()
  {
    orderedButton.setEnabled(true);
    orderedButton.setSelection(false);
    boolean setOrdered = false;
    boolean first = true;

    Iterator<Element> i = elements.iterator();
    while (i.hasNext())
    {
      Element element = i.next();
      if (element instanceof Property)
      {
        if (first)
        {
          setOrdered = ((Property)element).isOrdered();
          first = false;
        }
        else
        {
          setOrdered &= ((Property)element).isOrdered();
        }
      }
      else
      {
        orderedButton.setEnabled(false);
        orderedButton.setSelection(false);
        return;
      }
    }

    orderedButton.setSelection(setOrdered);
  }
}
