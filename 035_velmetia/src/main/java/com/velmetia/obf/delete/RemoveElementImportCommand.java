/*
 * Status command that destroys one element import when executed; its label is a fixed,
 * untranslated string.
 */
package com.velmetia.obf.delete;

import com.velmetia.command.StatusCommand;

import org.eclipse.uml2.uml.ElementImport;

public class RemoveElementImportCommand extends StatusCommand
{
  private final ElementImport elementImport;

  public RemoveElementImportCommand(final ElementImport elementImport)
  {
    super("Remove Element Import"); //$NON-NLS-1$
    this.elementImport = elementImport;
  }

  public void execute()
  {
    elementImport.destroy();
  }
}
