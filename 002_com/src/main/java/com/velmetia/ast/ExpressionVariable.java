/*
 * Represents a tree node whose metadata lives in the layout of a locked, generated template
 * created at construction. It also carries a target class block, a value type, two fragment lists
 * and an optional attached template. The attached template is kept in a two-way link: setting it
 * removes this node as an annotation from the previous template and adds it to the new one, and
 * dispose() clears that link and the target class before the base cleanup. A call expression to
 * Utility's internal file-name method is built on first request and cached, and copy() delegates
 * to duplicate().
 */
package com.velmetia.ast;

import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.fragment.Fragment;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.PredicateRule;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.util.ArrayList;
import java.util.List;

public class ExpressionVariable extends TreeNode {

  private static final long serialVersionUID = 1L;


  /**
   * Shared by every instance and returned by getFactory(); it stays null until setMetaFactory is
   * called.
   */
  private static PredicateRule metaFactory = null;

  public static void setMetaFactory(PredicateRule rule) {
    metaFactory = rule;
  }


  public static final String INTERNAL_FILE_NAME_MARKER = "$internalGetFileName$"; //$NON-NLS-1$
  public static final String INTERNAL_PATH_PREFIX = "$internalPathPrefix$"; //$NON-NLS-1$

  /**
   * List of {@link Fragment} instances.
   */
  private final List<Fragment<?>> unboundTypesList = new ArrayList<Fragment<?>>();
  /**
   * List of {@link Fragment} instances.
   */
  private final List<Fragment<?>> boundTypesList;
  /**
   * Locked, generated template whose layout holds this node's metadata.
   */
  private final Template childrenHolder;

  private Loop valueType;

  private Block2 targetClass;

  private Template attachedHolder;

  private Expressible fileNameExpression;


  /**
   * The fallback executor is locked and marked generated, then given a fresh Reference layout, so
   * getMetaData() of a new node starts from that empty Reference.
   */
  public ExpressionVariable() {
    boundTypesList = new ArrayList<Fragment<?>>();
    childrenHolder = ReversePlugin.getInstance().getTemplateLanguageProvider()
            .getFallbackExecutor();
    childrenHolder.setLocked(true);
    childrenHolder.setGenerated(true);
    childrenHolder.setLayout(new Reference());
  }

  @Override
  public AbstractRule<? extends TreeNode> getFactory() {
    return metaFactory;
  }

  @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T t) {
      visitor.visit(this, t);
  }

  /**
   * The target class is deep-copied via copy() and the value type is shared by reference. Metadata
   * children are copied into the new node's own Reference, while the fragment lists, attached
   * template and cached file-name expression start empty in the copy.
   */
  public ExpressionVariable duplicate() {
      ExpressionVariable result = new ExpressionVariable();
      result.setTargetClass(this.targetClass == null ? null : (Block2) this.targetClass.copy());
      result.setValueType(this.valueType);
      this.getMetaData().copyChildrenTo(result.getMetaData());
      return result;
  }

  public Loop getValueType() {
    return this.valueType;
  }

  public void setValueType(Loop task) {
    this.valueType = task;
  }

  public List<Fragment<?>> getUnboundTypes() {
    return this.unboundTypesList;
  }

  public List<Fragment<?>> getBoundTypes() {
    return this.boundTypesList;
  }

  public Template getChildrenHolder() {
    return this.childrenHolder;
  }

  /**
   * Compares by identity: passing the block already set returns false and changes nothing.
   */
  public boolean setTargetClass(Block2 block) {
    boolean changed = false;
    if (this.targetClass != block) {
      this.targetClass = block;
      changed = true;
    }
    return changed;
  }

  public Block2 getTargetClass() {
    return this.targetClass;
  }

  public Template getAttachedHolder() {
    return this.attachedHolder;
  }

  public void setAttachedHolder(Template h) {
    if (this.attachedHolder != null) {
      this.attachedHolder.removeAnnotation(this);
    }
    this.attachedHolder = h;
    if (this.attachedHolder != null) {
      this.attachedHolder.addAnnotation(this);
    }
  }

  public Reference getMetaData() {
    return this.childrenHolder.getLayout();
  }

  /**
   * Lazily builds a call to the internal file name method of {@link Utility}.
   */
  public Expressible getFileNameExpression() {
    // Built once and then reused; the receiver is a Variable named with Utility's fully qualified
    // class name.
    if (this.fileNameExpression == null) {
      String utilityClassName = Utility.class.getName();

      Method invocation = new Method();
      invocation.setName(INTERNAL_FILE_NAME_MARKER);

      Variable clazz = new Variable();
      clazz.setName(utilityClassName);
      invocation.setReceiver(clazz);

      try {
        // The call and its receiver both get feature bindings resolved through the class handler,
        // which looks up the marker method with no parameter types.
        ClassHandler clh = Activator.getDefault().getFeatureAccessModule()
                .getClassHandler(utilityClassName);
        MethodHandler method = clh.getMethod(INTERNAL_FILE_NAME_MARKER,
                new String[0]);
        invocation.setKind(new FeatureBinding(invocation, method, clh));
        clazz.setKind(new FeatureBinding(clazz, clh));
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
      this.fileNameExpression = invocation;
    }
    return this.fileNameExpression;
  }

  @Override
  public void dispose() {
    this.setTargetClass(null);
    this.setAttachedHolder(null);
    super.dispose();
  }

  @Override
  public TreeNode copy() {
    return duplicate();
  }

}
