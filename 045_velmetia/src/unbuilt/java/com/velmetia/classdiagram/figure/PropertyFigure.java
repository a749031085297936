/*
 * One property row: visibility, a "/" derived marker, name, colon, type, multiplicity and
 * modifiers, laid out in that child order. The children have 2 pixels between them, and hidden
 * children are skipped. The type label shows the colon only while it holds non-blank text.
 * Underlining swaps between two borders with the same bottom height. The multiplicity text is
 * formatted from two integers. Default-value labels come from the base class and are placed after
 * getTypeLabel.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.layout.StackLayout;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.obf.nodes.ModifiersFigure;

import java.util.Formatter;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.GraphicalEditPart;

public class PropertyFigure
  extends AbstractPropertyFigure
{
  private Label derivedLabel;
  private Label visibilityLabel;
  private Label nameLabel;
  private Label colonLabel;
  private Label typeLabel;
  private Label multiplicityLabel;
  private ModifiersFigure modifiersFigure;
  private TopBottomLineBorder underlineBorder;
  private MarginBorder marginBorder;
  private boolean underlined;
  
  public PropertyFigure(GraphicalEditPart paramGraphicalEditPart)
  {
    super(paramGraphicalEditPart);
    // Each getter creates its label lazily, but the constructor calls all of them, so every field
    // is set once construction finishes.
    ShrinkingToolbarLayout localStackLayout = new StackLayout(true);
    localStackLayout.setObserveVisibility(true);
    localStackLayout.setSpacing(2);
    localStackLayout.setStretchMinorAxis(false);
    setLayoutManager(localStackLayout);
    add(getVisibilityLabel());
    add(getDerivedLabel());
    add(getNameLabel());
    add(getColonLabel());
    add(getTypeLabel());
    add(getMultiplicityLabel());
    add(getModifiersFigure());
    setBorder(getMarginBorder());
  }
  
  public ModifiersFigure getModifiersFigure()
  {
    if (modifiersFigure == null) {
      modifiersFigure = new ModifiersFigure(false);
    }
    return modifiersFigure;
  }
  
  public Label getDerivedLabel()
  {
    if (derivedLabel == null) {
      derivedLabel = new Label("/");
    }
    return derivedLabel;
  }
  
  public Label getVisibilityLabel()
  {
    if (visibilityLabel == null) {
      visibilityLabel = new Label();
    }
    return visibilityLabel;
  }
  
  public Label getNameLabel()
  {
    if (nameLabel == null) {
      nameLabel = new Label();
    }
    return nameLabel;
  }
  
  @Override
  public Label getTypeLabel()
  {
    if (typeLabel == null) {
      typeLabel = new Label()
      {
        @Override
        public void setText(String paramAnonymousString)
        {
          super.setText(paramAnonymousString);
          // Blank or whitespace-only type text hides the colon, so an untyped property reads
          // "name" and not "name :".
          PropertyFigure.this.getColonLabel().setVisible(paramAnonymousString.trim().length() > 0);
        }
      };
    }
    return typeLabel;
  }
  
  /**
   * Both borders reserve one pixel at the bottom, so turning the underline on or off shows or
   * hides the line without changing the row height.
   */
  public void setUnderlined(boolean paramBoolean)
  {
    underlined = paramBoolean;
    if (underlined) {
      setBorder(getUnderlineBorder());
    } else {
      setBorder(getMarginBorder());
    }
  }
  
  private TopBottomLineBorder getUnderlineBorder()
  {
    if (underlineBorder == null) {
      underlineBorder = new TopBottomLineBorder(new Insets(0, 0, 1, 0), ColorConstants.black);
    }
    return underlineBorder;
  }
  
  private MarginBorder getMarginBorder()
  {
    if (marginBorder == null) {
      marginBorder = new MarginBorder(0, 0, 1, 0);
    }
    return marginBorder;
  }
  
  public boolean isUnderlined()
  {
    return underlined;
  }
  
  private Label getColonLabel()
  {
    if (colonLabel == null) {
      colonLabel = new Label(":");
    }
    return colonLabel;
  }
  
  public Label getMultiplicityLabel()
  {
    if (multiplicityLabel == null) {
      multiplicityLabel = new Label();
    }
    return multiplicityLabel;
  }
  
  public void clearMultiplicity()
  {
    // Sets empty text, so the label stays in place but shows nothing.
    getMultiplicityLabel().setText("");
  }
  
  public void setMultiplicity(int paramInt1, int paramInt2)
  {
    Formatter localFormatter = new Formatter();
    // A negative lower bound prints as 0, and an upper bound of zero or less prints as *. For
    // example, (1, -1) gives [1..*], (-1, 5) gives [0..5] and (0, 0) gives [0..*].
    localFormatter.format("[%1$s..%2$s]", new Object[] { (paramInt1 >= 0 ? Integer.valueOf(paramInt1) : "0"), (paramInt2 > 0 ? Integer.valueOf(paramInt2) : "*")   });
    getMultiplicityLabel().setText(localFormatter.toString());
    localFormatter.close();
  }
}
