/*
 * Base for the appearance controls. It keeps the host that supplies the selection and runs
 * commands, and it turns a property change into commands by trying three paths in order. If a
 * single diagram edit part is selected, its model gets one command. Otherwise a color value is
 * copied onto each of the host's selected elements. Otherwise each element in the given list gets
 * one command carrying the value unchanged. It also builds the clear button that subclasses place
 * at the end of their row.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.util.RgbColor;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.commands.DiagramElementOperation;
import com.velmetia.comments.AbstractDiagramEditPart;
import com.velmetia.obf.operations.Commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public abstract class AbstractAppearanceSection implements AppearanceControl
{
   /**
    * The delegating appearance host.
    */
   protected AppearanceHost host;

   /**
    * Constructor
    * 
    * @param host
    */
   public AbstractAppearanceSection(AppearanceHost host)
   {
      // Every apply path reads the selection, the editor and the selected elements through this
      // host, so it must be set before a control reacts to a click.
      this.host = host;
   }

   /**
    * Updates the visual property of the diagram node.
    * 
    * @param propId
    * @param value
    */
   protected boolean updateVisualProperty(int propId, Object value)
   {
      // Succeeds only for a structured selection of exactly one AbstractDiagramEditPart; its model
      // is taken as a DiagramNode and gets one command, and returning true tells the caller to
      // stop there.
      ISelection currentSelection = host.getSelection();
      if (!(currentSelection instanceof IStructuredSelection))
      {
         return false;
      }
      IStructuredSelection selection = (IStructuredSelection) currentSelection;
      if ((selection.size() != 1) || !(selection.getFirstElement() instanceof AbstractDiagramEditPart))
      {
         return false;
      }
      DiagramNode diagramNode = (DiagramNode) ((AbstractDiagramEditPart) selection.getFirstElement()).getModel();
      host.executeCommand(
            "Updating diagram visual properties.", new DiagramElementOperation.Parameters(host.getDiagramEditor(),
                  diagramNode, propId, value));
      return true;
   }

   protected void applyToElements(String label, List<ChildModel> elements, int propId, Object value)
   {
      // Order matters: the single edit part case wins, so with one diagram edit part selected
      // neither the color copy nor the element list is used.
      if (updateVisualProperty(propId, value))
         return;

      if (applyToDiagramAttributes(label, propId, value))
      {
         return;
      }

      // Reached for values that are not colors, null included, so a reset sends one command per
      // listed element; an empty list gives an empty command list to executeCommands.
      List<Commands.Command2> commands = new ArrayList<Commands.Command2>();
      for (ChildModel element : elements)
      {
         commands.add(new DiagramElementOperation.Parameters(host.getDiagramEditor(), element, propId, value));
      }

      host.executeCommands(label, commands);
   }

   protected boolean applyToDiagramAttributes(String label, int propId, Object value)
   {
      // Works on the host's selected elements, not on a passed list; each element gets its own new
      // RgbColor with the same red, green and blue, so no two commands share one color object.
      if (value instanceof RgbColor)
      {
         RgbColor color = (RgbColor) value;
         List<Commands.Command2> commands = new ArrayList<Commands.Command2>();
         for (ChildModel element : host.getSelectedElements())
         {
            RgbColor newColor = UtilFactory.eINSTANCE.createRgbColor();
            newColor.setRed(color.getRed());
            newColor.setGreen(color.getGreen());
            newColor.setBlue(color.getBlue());
            commands.add(new DiagramElementOperation.Parameters(host.getDiagramEditor(), element, propId, newColor));
         }
         host.executeCommands(label, commands);
         return true;
      }
      return false;
   }

   protected Button createClearButton(Composite parent, int span, SelectionAdapter clearAction,
         TabbedPropertySheetWidgetFactory widgetFactory)
   {
      // Get the image for the clear button.
      IWorkbench appWorkbench = PlatformUI.getWorkbench();
      ISharedImages sharedImages = appWorkbench.getSharedImages();
      Image imgClear = sharedImages.getImage(ISharedImages.IMG_ETOOL_CLEAR);

      // Create the clear button.
      Button clearButton = widgetFactory.createButton(parent, null, SWT.PUSH);
      // The span lets the button take the rest of the caller's grid row, and END alignment pushes
      // it to the right edge of that span.
      GridData gdFill = new GridData();
      gdFill.horizontalSpan = span;
      gdFill.horizontalAlignment = SWT.END;
      clearButton.setLayoutData(gdFill);
      clearButton.setImage(imgClear);
      clearButton.addSelectionListener(clearAction);
      return clearButton;
   }
}
