/*
 * Shows and edits the lower and upper bounds of the selected elements through one editable combo,
 * and leaves subclasses to collect the elements and to read and write their bounds. setInput calls
 * collectElements to fill the inherited elements list. refresh then writes the bounds the elements
 * share into the combo. The inner listener parses the combo text and calls setBounds once per
 * element so commands can be added, then runs them all as one batch. Reading goes through getLower
 * and getUpper and writing only through setBounds, so a subclass decides which elements really
 * need a command.
 */
package com.velmetia.obf.propertysections;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.emf.util.Cardinality;

public abstract class AbstractMultiplicitySection<T> extends ElementPropertySection<T>
{
  private CLabel titleLabel;

  private CCombo rangeCombo;

  /**
   * Applies the multiplicity entered or selected in the range combo.
   * 
   */
  private final class MultiplicityTraverseListener implements FocusListener, TraverseListener, Listener
  {
    public void keyTraversed(TraverseEvent e)
    {
      // Escape and Tab re-read the model through refresh, which throws away typed text that was
      // not committed; only Return commits. The Tab case is last, so it needs no break.
      switch (e.character)
      {
        case SWT.ESC:
          refresh();
          break;
        case SWT.CR:
          commitEdit();
          break;
        case SWT.TAB:
          refresh();
      }
    }

    /**
     * Fires when an item is picked from the drop-down list, so choosing a preset such as "0..*"
     * commits at once without pressing Return.
     */
    public void handleEvent(Event e)
    {
      commitEdit();
    }

    public void focusGained(FocusEvent e)
    {}

    public void focusLost(FocusEvent e)
    {}

    public void commitEdit()
    {
      Integer[] bounds = null;
      try
      {
        bounds = Cardinality.parseBounds(rangeCombo.getText(), true);
      }
      catch (ParseException e)
      {
        UmlLabLogger.getInstance().log(Messages.RolesPropertySection_9, e, new Object[0]);
      }

      // A parse failure leaves bounds null, so after logging the edit is dropped and the combo
      // keeps the rejected text until the next refresh.
      if (bounds != null && bounds.length == 2)
      {
        List<UmlCommandArguments> commandList = new ArrayList<UmlCommandArguments>();
        // The one commandList is shared by every element, so setBounds may add zero or more
        // entries per element and executeCommands runs them all under one label.
        for (T object : elements)
        {
          setBounds(object, bounds[0], bounds[1], commandList);
        }
        executeCommands(Messages.MultiplicityPropertySection_0, commandList);
      }
    }
  }

  protected abstract void setBounds(T object, int lowerBounds, int upperBounds, List<UmlCommandArguments> commandList);

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite composite = getWidgetFactory().createFlatFormComposite(parent);
    titleLabel = getWidgetFactory()
        .createCLabel(composite, Messages.MultiplicityPropertySection_2 + ":", SWT.NONE); //$NON-NLS-1$

    FormData data = new FormData();
    data.left = new FormAttachment(0, 0);
    data.top = new FormAttachment(0, 4);
    titleLabel.setLayoutData(data);

    rangeCombo = getWidgetFactory().createCCombo(composite, SWT.NONE);
    data = new FormData();
    // 85 pixels from the left edge leaves room for the title label and matches the column of the
    // first check box in ModifierSection.
    data.left = new FormAttachment(0, 85);
    data.top = new FormAttachment(titleLabel, 0, SWT.CENTER);
    rangeCombo.setLayoutData(data);
    // These are only presets; any other text typed by the user is still parsed by commitEdit.
    rangeCombo.setItems(new String[] { "0..1", "1..1", "0..*", "1..*" });
    MultiplicityTraverseListener multiplicityTraverseListener = new MultiplicityTraverseListener();
    rangeCombo.addTraverseListener(multiplicityTraverseListener);
    rangeCombo.addListener(SWT.Selection, multiplicityTraverseListener);
  }

  @Override
  public void setInput(IWorkbenchPart part, ISelection selection)
  {
    super.setInput(part, selection);
    collectElements(selection);

  }

  protected abstract void collectElements(ISelection selection);

  @Override
  public void refresh()
  {
    // Example: two elements with lower 1 and upper -1 show "1..*". If their lowers differ, the
    // lower part falls back to "0". An empty selection shows "0..*".
    rangeCombo.setText(getLowerText() + ".." + getUpperText());
  }

  protected abstract int getLower(T object);

  protected abstract int getUpper(T object);

  /**
   * Returns the lower bound common to all elements. The first mismatch resets the aggregate to
   * null and stops the loop, so the default "0" is used. A negative common value is shown as "*".
   */
  private String getLowerText()
  {
    Integer aggregateTypeResult = null;
    String stringResult = "0";
    for (Object nextElement : elements)
    {
      if (aggregateTypeResult == null)
      {
        aggregateTypeResult = getLower((T)nextElement);
      }
      else
      {
        if (aggregateTypeResult.intValue() != getLower((T)nextElement))
        {
          aggregateTypeResult = null;
          break;
        }
      }
    }

    if (aggregateTypeResult != null)
    {
      if (aggregateTypeResult >= 0)
      {
        stringResult = aggregateTypeResult.toString();
      }
      else
      {
        stringResult = "*";
      }
    }

    return stringResult;
  }

  /**
   * Mirrors getLowerText for upper bounds, with "*" as the default when the elements disagree or
   * none are selected.
   */
  private String getUpperText()
  {
    Integer aggregateTypeResult = null;
    String stringResult = "*";
    for (Object nextElement : elements)
    {
      if (aggregateTypeResult == null)
      {
        aggregateTypeResult = getUpper((T)nextElement);
      }
      else
      {
        if (aggregateTypeResult.intValue() != getUpper((T)nextElement))
        {
          aggregateTypeResult = null;
          break;
        }
      }
    }

    if (aggregateTypeResult != null)
    {
      if (aggregateTypeResult >= 0)
      {
        stringResult = aggregateTypeResult.toString();
      }
      else
      {
        stringResult = "*";
      }
    }

    return stringResult;
  }

}
