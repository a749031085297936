package com.velmetia.codegen.observed;

import java.util.List;

/**
 * Object in which the result of a code generation is saved.
 * <p>
 * It contains the generated code and a list of {@link Range}s marking the generated code
 * snippets.
 * </p>
 *
 */
public class CodeResult {

  private String code;
  private List<Range> changes;

  /**
   * The list is kept as passed, not copied; later changes to it show through getChanges.
   */
  public CodeResult(String code, List<Range> changes) {
    this.code = code;
    this.changes = changes;
  }

  public String getCode() {
    return code;
  }

  public List<Range> getChanges() {
    return changes;
  }
}
