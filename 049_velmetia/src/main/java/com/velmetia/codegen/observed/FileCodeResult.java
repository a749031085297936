/*
 * Extends a code result with file-level element ranges, kept apart from the method ranges passed
 * on to CodeResult.
 */
package com.velmetia.codegen.observed;

import java.util.List;

public class FileCodeResult extends CodeResult {

  private List<ElementRange> fileChanges;

  public FileCodeResult(String code, List<Range> methodChanges,
      List<ElementRange> fileChanges) {
    super(code, methodChanges);
    this.fileChanges = fileChanges;
  }

  public List<ElementRange> getFileChanges() {
    return fileChanges;
  }
}
