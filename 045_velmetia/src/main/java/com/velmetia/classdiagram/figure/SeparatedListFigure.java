package com.velmetia.classdiagram.figure;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

/**
 * Horizontal list that puts a separator label between consecutive items. The separator defaults to
 * "," when none is given.
 */
public class SeparatedListFigure
  extends Figure
{
  private static final String DEFAULT_SEPARATOR = ",";
  private String separator;
  
  private final class SeparatorLabel
    extends Label
  {
    private SeparatorLabel(String paramString)
    {
      super(paramString);
    }
  }
  
  public SeparatedListFigure()
  {
    FlowLayout localFlowLayout = new FlowLayout(true);
    localFlowLayout.setMajorSpacing(3);
    localFlowLayout.setMajorAlignment(FlowLayout.ALIGN_CENTER);
    localFlowLayout.setMinorAlignment(FlowLayout.ALIGN_CENTER);
    setLayoutManager(localFlowLayout);
  }
  
  public SeparatedListFigure(String paramString)
  {
    this();
    separator = paramString;
  }
  
  @Override
  public void add(IFigure paramIFigure, Object paramObject, int paramInt)
  {
    // i turns the item position into a child index by counting the separators passed. With [A,
    // sep, B] and position 1, the new separator lands at 1 and the item at 2, giving [A, sep, X,
    // sep, B].
    if (getChildren().size() >= 1)
    {
      int i = paramInt;
      int j = 0;
      for (Object localObject : getChildren())
      {
        if ((localObject instanceof SeparatorLabel)) {
          i++;
        } else {
          j++;
        }
        if (paramInt == j) {
          break;
        }
      }
      super.add(new SeparatorLabel(getSeparator()), paramObject, paramInt == -1 ? -1 : i);
      super.add(paramIFigure, paramObject, paramInt == -1 ? -1 : i + 1);
    }
    else
    {
      super.add(paramIFigure, paramObject, paramInt);
    }
  }
  
  @Override
  public void remove(IFigure paramIFigure)
  {
    // The separator to drop is the child just before the removed item.
    int i = getChildren().indexOf(paramIFigure) - 1;
    Object localObject = null;
    if ((i >= 0) && (i < getChildren().size())) {
      localObject = getChildren().get(i);
    }
    super.remove(paramIFigure);
    if ((localObject instanceof SeparatorLabel)) {
      super.remove((IFigure)localObject);
    }
    List localList = getChildren();
    // Removing the first item of [A, sep, B] leaves [sep, B], so a leading or trailing separator
    // is trimmed here.
    if (!localList.isEmpty())
    {
      Object localObject1 = localList.get(0);
      Object localObject2 = localList.get(localList.size() - 1);
      if ((localObject1 instanceof SeparatorLabel)) {
        super.remove((IFigure)localObject1);
      }
      if ((localObject2 instanceof SeparatorLabel) && localObject2 != localObject1) {
        super.remove((IFigure)localObject2);
      }
    }
  }
  
  private String getSeparator()
  {
    return separator != null ? separator : ",";
  }
}
