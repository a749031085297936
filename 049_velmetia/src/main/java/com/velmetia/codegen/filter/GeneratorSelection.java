package com.velmetia.codegen.filter;

import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.CodeGenSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Package;

/**
 * Collects information about what type of code generation should be performed.
 * <p>
 * Structural or behavioral generation can be selected, or both.
 * </p>
 * 
 */
public class GeneratorSelection {

  /**
   * Neither kind is selected, so getApplicableGenerators on this instance always returns an empty
   * list.
   */
  public static final GeneratorSelection DEFAULT = new GeneratorSelection(false, false);

  private final boolean structural;
  private final boolean behavioral;

  /**
   * Parameter order is behavioral first, then structural, the reverse of the field order; swapped
   * arguments silently swap the kinds.
   */
  public GeneratorSelection(boolean behavioral, boolean structural) {
    this.behavioral = behavioral;
    this.structural = structural;
  }

  /**
   * Reads the selection flags of the supplied {@link Package} and returns a
   * GeneratorSelection object holding them.
   *
   * @param pack
   *          a UML package
   * @return a GeneratorSelection object wrapping the package's selection flag values.
   */
  public static GeneratorSelection fromPackage(Package pack) {
    boolean behavioral = CodeGenSettings.isCleanUpAfterGenerate(pack);
    boolean structural = CodeGenSettings.isPrettyPrintAfterGenerate(pack);
    return new GeneratorSelection(behavioral, structural);
  }

  public boolean isStructural() {
    return this.structural;
  }

  public boolean isBehavioral() {
    return this.behavioral;
  }

  /**
   * @return {@code true} if structural and/or behavioral generation is set.
   */
  public boolean hasAnyKind() {
    if (isStructural() || isBehavioral()) {
      return true;
    }
    return false;
  }

  /**
   *
   * @return A list of all {@link FileGenerator}s which conform to the selected generator kind.
   */
  public List<FileGenerator> getApplicableGenerators() {
    // Skips the plugin lookup when nothing is selected; the returned empty list is immutable.
    if (!hasAnyKind()) {
      return Collections.emptyList();
    }
    CodegenPlugin plugin = CodegenPlugin.getDefault();
    List<FileGenerator> selectedList = new ArrayList<>();
    // A generator is added once if it matches either selected kind, e.g. a structural-only
    // selection keeps a generator supporting both kinds.
    for (FileGenerator generator : plugin.getCodeBeautifiers()) {
      if ((isStructural() && generator.supportsStructural())
          || (isBehavioral() && generator.supportsBehavioral())) {
        selectedList.add(generator);
      }
    }
    return selectedList;
  }
}
