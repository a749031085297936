package com.velmetia.repair.apply;

import com.velmetia.obf.action.TemplateAction;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

/**
 * A dialog that gives the user several options to apply a solution to the template and serialize it.
 *
 * @see com.velmetia.repair.apply.ApplyOptionAction
 */
public class ApplyChangesDialog extends JDialog {

  //------------------------------------------------------------------------------------------------------------------
  //  Constants
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Rough width of the dialog.
   */
  private static final int DIALOG_WIDTH = 700;

  /**
   * Rough height of a components panel.
   */
  private static final int ROW_HEIGHT = 150;

  //------------------------------------------------------------------------------------------------------------------
  //  Attributes
  //------------------------------------------------------------------------------------------------------------------

  /**
   * The solutions offered in the dialog.
   */
  private final List<TemplateAction> solutions;

  //------------------------------------------------------------------------------------------------------------------
  //  init
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Default Constructor.
   *
   * @param parent   The swing frame holding the dialog.
   * @param elements The list of solutions to offer
   * @param title    The text appended to the dialog title.
   */
  public ApplyChangesDialog(final Frame parent, final List<TemplateAction> elements, final String title) {
    // The dialog is modal (third argument true), so showing it blocks the caller until it is
    // disposed or closed.
    super(parent, "Apply Changes: " + title, true);
    // The list is stored as given; buildLayout reads it once, so later changes to it do not alter
    // the rows.
    this.solutions = elements;
    buildLayout();
  }

  /**
   * Simple helper method to build the layout of the dialog.
   */
  private void buildLayout() {
    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    // Height grows with the number of solutions. For example, three solutions give 700 x 450, and
    // an empty list gives a height of 0.
    final Dimension size = new Dimension(DIALOG_WIDTH, ROW_HEIGHT * solutions.size());
    setPreferredSize(size);
    setSize(size);

    for (TemplateAction element : solutions) {
      // one row per solution: its panel and a button to apply it
      JPanel row = new JPanel();
      row.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      row.add(element.createPanel());
      JButton apply = new JButton();
      // Each button gets its own action bound to one element; the action's name becomes the button
      // label.
      apply.setAction(new ApplyOptionAction(this, element));
      row.add(apply);

      getContentPane().add(row);
    }
  }
}
