package com.velmetia.repair.apply;

import com.velmetia.obf.action.TemplateAction;
import com.velmetia.obf.template2.TemplateExporter;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Executes a certain TemplateAction if the corresponding button is pushed on the ApplyChangesDialog.
 * Afterwards, the user is offered several options:
 *
 * <ul>
 * <li>Store the changed template.</li>
 * <li>Store the changed template in a new directory.</li>
 * <li>Do nothing.</li>
 * </ul>
 *
 * @see com.velmetia.repair.apply.ApplyChangesDialog
 */
public class ApplyOptionAction extends AbstractAction {

  //------------------------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------------------------

  /**
   * The message shown if the template shall be stored afterwards.
   */
  private static final String STORE_CHANGES_OPTION = "... store the changed template?";

  /**
   * The message shown if the template shall be stored in a new directory.
   */
  private static final String STORE_IN_NEW_DIR_OPTION = "... store the changed template in a new directory?";

  /**
   * The message shown if nothing shall be done after the editor executed.
   */
  private static final String DO_NOTHING_OPTION = "... do nothing?";

  //------------------------------------------------------------------------------------------------------------------
  //  Attributes
  //------------------------------------------------------------------------------------------------------------------

  /**
   * The template element to apply an action to.
   */
  private final TemplateAction solution;

  /**
   * The dialog to invoke upon in case everything went fine.
   */
  private final ApplyChangesDialog dialog;

  /**
   * Creates a new instance of the ApplyOptionAction.
   *
   * @param dialog   The dialog to remove from the screen after applying the solution.
   * @param solution The solution to handle
   */
  public ApplyOptionAction(final ApplyChangesDialog dialog, final TemplateAction solution) {
    // "perform" becomes the text of the button this action is set on.
    super("perform");
    this.dialog = dialog;
    this.solution = solution;
  }

  //------------------------------------------------------------------------------------------------------------------
  //  core
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Calls the <code>perform()</code> method on the stored <code>TemplateAction</code> and offers the user
   * to store the changed template.
   *
   * @param e The event causing this action to trigger.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    // The element is executed before any prompt. On failure the dialog stays open, so another
    // solution can still be tried.
    final boolean success = solution.perform();
    // Follow-up message boxes are owned by the dialog's parent frame, not by the dialog itself.
    final Container parent = dialog.getParent();

    if (success) {
      // if successful, ask user whether s/he wants to store the changed template
      final int option = JOptionPane.showOptionDialog(
          parent,
          "Done. Do you want to ...",
          "Success",
          JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE,
          null,
          new String[]{
              STORE_CHANGES_OPTION,
              STORE_IN_NEW_DIR_OPTION,
              DO_NOTHING_OPTION
          },
          STORE_IN_NEW_DIR_OPTION
      );

      // The option is the index into the three-string array: 0 stores, 1 stores in a new
      // directory, and 2 or a closed window (-1) reach the default. The new-directory choice is
      // preselected.
      TemplateExporter exporter = new TemplateExporter();
      switch (option) {
        case 0:
          exporter.registerNode(solution.getContext());
          break;
        case 1:
          exporter.registerNode(solution.getContext());
          TemplateExporter.chooseAndExport(parent, exporter);
          break;

        // do nothing
        default:
          break;
      }

      // On success the dialog is disposed whatever the user picked, including "do nothing" or
      // closing the prompt.
      dialog.dispose();
    } else {
      JOptionPane.showMessageDialog(
          parent,
          "Error applying changes.",
          "Failure",
          JOptionPane.ERROR_MESSAGE
      );
    }
  }
}
