/*
 * Proposes a name for a new UML model file and hands out a supplier for that file's handle. The
 * first time the page is shown without complete input, generateFileName builds a name from the
 * selected project, counting upward until no such file exists in the chosen container. getAdapter
 * and createFileHandleSupplier return a supplier only after that generation has run and a
 * container and file name are set.
 */
package com.velmetia.umllab.wizard;

import com.velmetia.obf.ui.UiHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class NewUmlModelPage extends WizardNewFileCreationPage implements IAdaptable {

  public static final String PAGE_NAME = "ModelPage";

  public static final String FILE_EXTENSION = "uml";

  private final IStructuredSelection selection;

  public NewUmlModelPage(final IStructuredSelection selection) {
    super(NewUmlModelPage.PAGE_NAME, selection);
    this.selection = selection;
    setTitle("New UML Model");
    setDescription("Create a new UML Model");
    setFileExtension(NewUmlModelPage.FILE_EXTENSION);
  }

  /**
   * Set at the start of generation, so setVisible proposes a name only once and
   * createFileHandleSupplier can return a supplier afterwards.
   */
  private boolean fileNameGenerated = false;

  @Override
  public void setVisible(final boolean visible) {
    if (visible && !fileNameGenerated && !super.isPageComplete()) {
      generateFileName();
    }
    super.setVisible(visible);
  }

  protected void generateFileName() {
    fileNameGenerated = true;
    final String projectName = UiHelper.getProjectName(selection);
    final IPath containerFullPath = getContainerFullPath();
    if (projectName == null || containerFullPath == null) {
      setFileName("model." + NewUmlModelPage.FILE_EXTENSION);
    } else {
      // The first try has no number: for project "shop", the names tried are "shop.uml", then
      // "shop2.uml", "shop3.uml" and so on until one does not exist.
      int i = 0;
      IFile file;
      do {
        i++;
        setFileName(projectName + (i > 1 ? Integer.toString(i) : "") + "."
            + NewUmlModelPage.FILE_EXTENSION);
        file = createFileHandle(containerFullPath.append(getFileName()));
      } while (file != null && file.exists());
    }
  }

  @Override
  public Object getAdapter(@SuppressWarnings("rawtypes") final Class adapter) {
    if (adapter == FileHandleSupplier.class) {
      return createFileHandleSupplier();
    }
    return null;
  }

  public FileHandleSupplier createFileHandleSupplier() {
    // The supplier reads the container path and file name each time it is asked, so it reflects
    // any edits the user makes after it was created.
    return fileNameGenerated && getContainerFullPath() != null && getFileName() != null ? new FileHandleSupplier() {

      @Override
      public IFile getFileHandle() {
        return createFileHandle(getContainerFullPath().append(getFileName()));
      }

    }
    : null;
  }

  public interface FileHandleSupplier {
    IFile getFileHandle();
  }

}
