package com.velmetia.command;

import com.velmetia.obf.command.ModelCommand;
import com.velmetia.obf.command.ModelCommand.DeleteElementsCommand;
import com.velmetia.obf.ui.UiHelper;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Shell;

/**
 * A command that prompts the user to confirm the execution of a command under some circumstances.
 * <p>
 * Typically, the command parameters are wrapped into a {@link ConfirmableObjects}, which flags
 * whether to prompt the user to confirm the execution of the command or not.
 * </p>
 * <p>
 * The user is prompted using the {@code UiHelper#confirm*} methods of interest.
 * </p>
 * <p>
 * Example:
 * </p>
 * 
 * <pre>
 * <code>
 * new ConfirmingCommand(new ConfirmableObjects(true, element))
 * </code>
 * </pre>
 *
 */
public class ConfirmingCommand extends ModelCommand
{
  /**
   * Builds a ConfirmingCommand around the given command object.
   */
  public static class ConfirmingCommandBuilder extends
      UmlCommand.UmlCommandFactory<ConfirmingCommand, DeleteElementsCommand>
  {
    @Override
    public ConfirmingCommand create(DeleteElementsCommand commandObject) {
      return new ConfirmingCommand(commandObject);
    }
  }

  /**
   * Constructor.
   */
  public ConfirmingCommand(DeleteElementsCommand commandObject) {
    super(commandObject);
  }

  public static class ConfirmableObjects extends DeleteElementsCommand
  {
    /**
     * Defaults to prompting.
     */
    public boolean shouldConfirm = true;

    /**
     * Constructor.
     */
    public ConfirmableObjects(boolean shouldConfirm, EObject... elements) {
      super(elements);
      this.shouldConfirm = shouldConfirm;
    }

    public ConfirmableObjects(
        boolean shouldConfirm,
        Collection< ? extends EObject> eObjects) {
      // Raw cast so that a wildcard collection can be passed to the superclass constructor.
      super((Collection) eObjects);
      this.shouldConfirm = shouldConfirm;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
    // Only a ConfirmableObjects with shouldConfirm set prompts. Any other command object, or
    // shouldConfirm false, executes directly.
    if (getCommandObject() instanceof ConfirmableObjects
        && ((ConfirmableObjects) getCommandObject()).shouldConfirm) {
      // The shell comes from info's adapter. If the user declines, CANCEL_STATUS is returned and
      // nothing is executed.
      if (UiHelper
          .confirmNamespaceDeletion(
              info.getAdapter(Shell.class),
              getCommandObject().elements)) {
        return super.doExecute(monitor, info);
      }
      return Status.CANCEL_STATUS;
    }
    return super.doExecute(monitor, info);
  }
}
