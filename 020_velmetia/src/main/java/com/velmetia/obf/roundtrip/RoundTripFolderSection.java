/*
 * Property-sheet section that shows the code-generation directory of a selected UML element and
 * the folders observed for round-trip engineering, and lets the user change both. setInput loads
 * the selection into the inherited elements list, and refresh rebuilds the path text from
 * CodeGenSettings and the folder list from ObservedFolders. Directory changes go through
 * executeCommandFor with SetCodegenDirectoryParameters and are followed by a refresh. Adding and
 * removing observed folders are handed to BackgroundTask.start, and those handlers do not refresh
 * the list themselves. Each action works on the first selected element, and generating code
 * requires exactly one selected element.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.codegen.ui.editors.Messages;
import com.velmetia.obf.jobs.BackgroundTask;
import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.codegen.operations.SetCodegenDirectoryOperation.SetCodegenDirectoryParameters;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.uml.ElementUtil;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;

public class RoundTripFolderSection extends ElementPropertySection<Element> {
  /**
   * Read-only single-line field. A gray style range marks the parts that are messages rather than
   * an explicitly set directory.
   */
  private StyledText pathText;
  /**
   * SWT list widget, not java.util.List. Its multi-selection is what the Remove Folder handler
   * acts on.
   */
  private List folderList;

  /**
   * {@inheritDoc}
   */
  public void createControls(Composite aParent,
      final TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(aParent, aTabbedPropertySheetPage);

    Composite composite = getWidgetFactory().createComposite(aParent);
    composite.setLayout(new GridLayout(1, false));

    createPathRow(composite);
    createFoldersGroup(composite);
  }

  private void createPathRow(Composite parent) {
    Composite composite = getWidgetFactory().createComposite(parent);
    // Four columns: the label, the path text, the browse button and the generate button.
    composite.setLayout(new GridLayout(4, false));

    getWidgetFactory().createCLabel(composite, Messages.CodegenerationPropertySection_0).setLayoutData(new GridData());
    pathText = new StyledText(composite, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);

    GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // The field keeps a width of 300 pixels because it is not set to grab horizontal space.
    gd.widthHint = 300;
    pathText.setLayoutData(gd);

    final Button browsePath = getWidgetFactory().createButton(composite, "...", SWT.NONE); //$NON-NLS-1$
    browsePath.setToolTipText(Messages.CodegenerationPropertySection_1);
    browsePath.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        browsePath();
      }
    });
    browsePath.setLayoutData(new GridData());

    // The click handler calls generateCode, which does nothing unless exactly one element is
    // selected.
    Button genCode = getWidgetFactory().createButton(composite, Messages.CodegenerationPropertySection_2,
        SWT.NONE);
    genCode.setToolTipText(Messages.CodegenerationPropertySection_3);
    genCode.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        generateCode();
      }
    });
  }

  private void createFoldersGroup(final Composite aParent) {
    Composite composite = getWidgetFactory().createComposite(aParent);
    // Two columns hold the folder group on the left and the button column on the right. Zero
    // spacing and margins keep this composite flush with its parent.
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 0;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    composite.setLayout(gridLayout);
    GridData compositeGridData = new GridData();
    compositeGridData.verticalAlignment = GridData.FILL;
    compositeGridData.horizontalAlignment = GridData.FILL;
    compositeGridData.grabExcessVerticalSpace = true;
    composite.setLayoutData(compositeGridData);

    Group folderGroup = getWidgetFactory().createGroup(composite, "Observed Round-Trip-Engineering Folders");

    folderGroup.setLayout(new FillLayout());
    this.folderList = getWidgetFactory().createList(folderGroup, SWT.MULTI | SWT.V_SCROLL);
    {
      this.folderList.setData(new ArrayList<>());
    }
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    folderGroup.setLayoutData(gd);

    Composite buttons = getWidgetFactory().createComposite(composite);
    GridLayout buttonLayout = new GridLayout(1, false);
    buttons.setLayout(buttonLayout);
    GridData buttonsGridData = new GridData();
    buttonsGridData.verticalIndent = 2;
    buttonsGridData.verticalAlignment = GridData.BEGINNING;
    buttons.setLayoutData(buttonsGridData);

    Button add = getWidgetFactory().createButton(buttons, "Add Folder", SWT.PUSH);
    GridData addGD = new GridData();
    addGD.horizontalAlignment = GridData.FILL;
    addGD.verticalAlignment = GridData.BEGINNING;
    add.setLayoutData(addGD);
    add.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent aEvent) {
        // With nothing selected there is no element to attach the folder to.
        if (elements.isEmpty()) {
          return;
        }

        final Element element = elements.get(0);

        Shell shell = aEvent.display.getActiveShell();
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // The dialog starts at the workspace root, and the true argument lets the user type a new
        // folder name.
        ContainerSelectionDialog dialog = new ContainerSelectionDialog(shell, root, true,
            "Select a folder to observe for round-trip-engineering");
        dialog.showClosedProjects(false);
        if (dialog.open() == Window.OK) {
          Object[] result = dialog.getResult();
          // Any result other than exactly one container is ignored without a message.
          if ((result == null) || (result.length != 1)) {
            return;
          }

          // Each result entry is an IPath, and the final copy lets the Runnable capture it. The
          // path is stored in its string form.
          final IPath path = (IPath) result[0];
          BackgroundTask.start(new Runnable() {
            public void run() {
              ObservedFolders.addObservedFolder(path.toString(), element);
            }
          }, "Add observed Folder");
        }
      }
    });

    Button remove = getWidgetFactory().createButton(buttons, "Remove Folder", SWT.PUSH);
    GridData removeGD = new GridData();
    removeGD.horizontalAlignment = GridData.FILL;
    removeGD.verticalAlignment = GridData.BEGINNING;
    remove.setLayoutData(removeGD);
    remove.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent aEvent) {
        if (elements.isEmpty()) {
          return;
        }

        final Element element = elements.get(0);
        // The selection is captured at click time, so the task removes the folders that were
        // selected when the button was pressed.
        final String[] selections = folderList.getSelection();

        BackgroundTask.start(new Runnable() {
          public void run() {
            for (String folder : selections) {
              ObservedFolders.removeObservedFolder(folder, element);
            }
          }
        }, "Remove Observed Folder");
      }
    });

    Button cleanupButton = getWidgetFactory().createButton(buttons, "Cleanup Associated Files...", SWT.PUSH);
    GridData cleanupGD = new GridData();
    cleanupGD.horizontalAlignment = GridData.FILL;
    cleanupGD.verticalAlignment = GridData.BEGINNING;
    cleanupButton.setLayoutData(cleanupGD);
    cleanupButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (elements.isEmpty()) {
          return;
        }
        Element element = elements.get(0);
        // The cleanup dialog is built for the package returned by ElementUtil.getPackage for the
        // selected element, not for the element itself.
        org.eclipse.uml2.uml.Package pkg = ElementUtil.getPackage(element);
        Shell shell = getPart().getSite().getShell();
        CleanupAssociatedFilesDialog cleanupDialog = new CleanupAssociatedFilesDialog(shell, pkg);
        // execute runs only when the user confirms with OK.
        if (cleanupDialog.open() == Window.OK) {
          cleanupDialog.execute();
        }
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public boolean shouldUseExtraSpace() {
    return true;
  }

  private void generateCode() {
    if (elements.size() == 1) {
      // Runs the same command as browsePath but with a null path instead of a chosen folder, then
      // refreshes to show the outcome.
      executeCommandFor(new SetCodegenDirectoryParameters(elements.get(0), null));
      refresh();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setInput(IWorkbenchPart part, ISelection selection) {
    super.setInput(part, selection);
    // Fills the inherited elements list from the new selection before refresh reads it.
    loadElements(selection, Element.class, Element.class);
    refresh();
  }

  /**
   * {@inheritDoc}
   */
  public void refresh() {
    super.refresh();
    updatePathText();
    refreshFolderList();
  }

  private void updatePathText() {
    if (elements.size() == 1) {
      final Color gray = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorGray");

      Element element = elements.get(0);
      // The path is shown if the call with true yields one. If the call with false yields null, a
      // gray suffix message follows it.
      String path = CodeGenSettings.getCodegenDirectory(element, true);
      if (path != null) {
        StringBuffer textPath = new StringBuffer(path);
        StyleRange styleRange = null;

        if (CodeGenSettings.getCodegenDirectory(element, false) == null) {
          String stransitio = Messages.CodegenerationPropertySection_4;
          textPath.append(stransitio);
          // The gray range starts right after the path and covers only the suffix. For example, a
          // path "src" of length 3 with a suffix of length 10 gives StyleRange(3, 10).
          styleRange = new StyleRange(path.length(), stransitio.length(), gray, null);
        }

        this.pathText.setText(textPath.toString());
        if (styleRange != null) {
          this.pathText.setStyleRange(styleRange);
        }
      } else {
        // When there is no path at all, the whole placeholder message is grayed, from offset 0 to
        // its length.
        String pathText = new String(Messages.CodegenerationPropertySection_5);
        this.pathText.setText(pathText);
        this.pathText.setStyleRange(new StyleRange(0, pathText.length(), gray, null));
      }
    } else {
      // Zero or several elements are selected, so one fixed message replaces the path.
      pathText.setText(Messages.CodegenerationPropertySection_6);
    }
  }

  private void refreshFolderList() {
    // The list is cleared first so that repeated refreshes do not duplicate entries, and it stays
    // empty when nothing is selected.
    folderList.removeAll();
    if (elements.isEmpty()) {
      return;
    }

    java.util.List<String> paths = ObservedFolders.getObservedFolders(elements.get(0));
    for (String aPath : paths) {
      folderList.add(aPath);
    }
  }

  private void browsePath() {
    Shell shell = getPart().getSite().getShell();

    // determine current path (if any)
    IContainer current = null;
    String pathString = CodeGenSettings.getCodegenDirectory(elements.get(0), true);
    if (pathString != null) {
      // The dialog starts at the current directory only if it resolves to an accessible folder or
      // project. Otherwise it starts at the workspace root.
      IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(pathString);
      if (resource instanceof IContainer && resource.isAccessible()) {
        current = (IContainer) resource;
      }
    }
    if (current == null) {
      current = ResourcesPlugin.getWorkspace().getRoot();
    }
    ContainerSelectionDialog dialog = new ContainerSelectionDialog(shell, current, true,
        Messages.CodegenerationPropertySection_7);
    dialog.showClosedProjects(false);
    if (dialog.open() == Window.OK) {
      Object[] result = dialog.getResult();
      if ((result == null) || (result.length != 1)) {
        return;
      }

      IPath path = (IPath) result[0];
      // Stores the chosen folder as the element's directory through a command, and refresh then
      // redraws the field.
      executeCommandFor(new SetCodegenDirectoryParameters(elements.get(0), path));
      refresh();
    }
  }
}
