package com.velmetia.codegen.observed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Data structure cached per resource by {@link ObservedFolders}, providing access to all
 * {@link ElementRange}s previously stored.
 *
 * <p>The ranges are grouped by the file they occurred in.</p>
 *
 */
public class ChangeIndex {

  /**
   * Files keep insertion order; each list is stored as passed, not copied.
   */
  private final Map<IFile, List<ElementRange>> changesByFile = new LinkedHashMap<>();

  /**
   * Finds the {@link ElementRange} at the given offset or {@code null} if no such match exists.
   *
   * @param orFile
   *          a file to which the {@code int offset} is relative.
   * @param offset
   *          a character offset.
   * @return an ElementRange or null.
   */
  public ElementRange findChangeAt(IFile orFile, int offset) {
    List<ElementRange> ranges = changesByFile.get(orFile);
    if (ranges != null) {
      ElementRange match = null;
      // Assumes ranges are ordered by position: skips every range whose end is at or before
      // offset, so end is exclusive. With ranges 0 to 5 and 5 to 9, offset 5 selects the second.
      for (Iterator<ElementRange> iter = ranges.iterator(); iter.hasNext()
          && (match = iter.next()).getEnd() <= offset;) {
        ;
      }
      if (match != null && match.getStart() <= offset && offset < match.getEnd()) {
        return match;
      }
    }
    return null;
  }

  public void putChanges(IFile file, List<ElementRange> changes) {
    // Replaces any earlier list for the same file.
    this.changesByFile.put(file, changes);
  }
}
