/*
 * Lays out its children in a centred flow with a gap of 3 and keeps a separator label between each
 * pair of items. The separator is a comma unless another string is given. Separators are a private
 * label subclass, so only labels made here count as separators when positions are mapped or when
 * stray separators are trimmed.
 */
package com.velmetia.classdiagram.figure;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

public class SeparatedListFigure
  extends Figure
{
  private static final String DEFAULT_SEPARATOR = ",";
  private String separator;
  
  private final class SeparatorLabel
    extends Label
  {
    private SeparatorLabel(String text)
    {
      super(text);
    }
  }
  
  public SeparatedListFigure()
  {
    FlowLayout layout = new FlowLayout(true);
    layout.setMajorSpacing(3);
    layout.setMajorAlignment(FlowLayout.ALIGN_CENTER);
    layout.setMinorAlignment(FlowLayout.ALIGN_CENTER);
    setLayoutManager(layout);
  }
  
  public SeparatedListFigure(String separator)
  {
    this();
    this.separator = separator;
  }
  
  @Override
  public void add(IFigure figure, Object constraint, int index)
  {
    // childIndex turns the item position into a child index by counting the separators
    // passed. With [A, sep, B] and position 1, the new separator lands at 1 and the item at 2,
    // giving [A, sep, X, sep, B].
    if (getChildren().size() >= 1)
    {
      int childIndex = index;
      int itemCount = 0;
      for (Object child : getChildren())
      {
        if ((child instanceof SeparatorLabel)) {
          childIndex++;
        } else {
          itemCount++;
        }
        if (index == itemCount) {
          break;
        }
      }
      // An index of -1 appends the separator and then the item at the end. The separator gets the
      // same constraint as the item.
      super.add(new SeparatorLabel(getSeparator()), constraint, index == -1 ? -1 : childIndex);
      super.add(figure, constraint, index == -1 ? -1 : childIndex + 1);
    }
    else
    {
      // The first child gets no separator.
      super.add(figure, constraint, index);
    }
  }
  
  @Override
  public void remove(IFigure figure)
  {
    // A figure that is not in the list gives -2 here, so no neighbour is looked up.
    int separatorIndex = getChildren().indexOf(figure) - 1;
    Object precedingChild = null;
    if ((separatorIndex >= 0) && (separatorIndex < getChildren().size())) {
      precedingChild = getChildren().get(separatorIndex);
    }
    super.remove(figure);
    if ((precedingChild instanceof SeparatorLabel)) {
      super.remove((IFigure)precedingChild);
    }
    List children = getChildren();
    if (!children.isEmpty())
    {
      Object first = children.get(0);
      Object last = children.get(children.size() - 1);
      // Removing the first item leaves its trailing separator at the front: [A, sep, B] minus A
      // becomes [sep, B] and then [B]. The identity check stops a lone separator from being
      // removed twice.
      if ((first instanceof SeparatorLabel)) {
        super.remove((IFigure)first);
      }
      if ((last instanceof SeparatorLabel) && last != first) {
        super.remove((IFigure)last);
      }
    }
  }
  
  private String getSeparator()
  {
    return separator != null ? separator : DEFAULT_SEPARATOR;
  }
}
