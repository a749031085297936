/*
 * Models an Ecore enum as a class without methods. It exposes two read-only instance fields, name
 * and value, and two static fields, literals and values, each served by an inner handler built in
 * the constructor. Instances cannot be created without arguments: the only constructor takes a
 * literal name, and deserialize and serialize convert between literal strings and enum instances.
 * The handler registers itself with the feature access module under its EEnum and moves that
 * registration when setEClass swaps in a resolved enum. The String and int type handlers and the
 * list of values are computed on first use and kept in fields.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;
import com.velmetia.lookup.TypeNames;
import java.util.Collections;
import com.velmetia.obf.pg.SingleValueIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;

public class EnumClassHandler extends EcoreClassHandler {
  private EEnum eEnum;
  /**
   * Handler for String, used by the name field and the constructor parameter; filled on first use
   * by NameFieldHandler.getType.
   */
  private ClassHandler typeHandler;
  /**
   * Handler for the primitive int type of the value field; filled on first use.
   */
  private ClassHandler valueTypeHandler;
  private AbstractFieldHandler nameField;
  private AbstractFieldHandler valueField;
  private AbstractFieldHandler literalsField;
  private AbstractFieldHandler valuesField;
  private ConstructorHandler literalConstructor;
  
  EnumClassHandler(EEnum eEnum, DefaultFeatureAccessModule propertyFeatureModule, PackageClassHandlerFactory packageClassHandlerFactory) {
    // For an EEnum, getTypeName takes the URI branch, so the handler's name is the package
    // namespace URI followed by the enum's fragment.
    super(propertyFeatureModule, packageClassHandlerFactory, EcoreClassHandler.getTypeName(eEnum));
    this.eEnum = eEnum;
    
    nameField = new NameFieldHandler();
    valueField = new ValueFieldHandler();
    literalConstructor = new EnumConstructorHandler();
    literalsField = new LiteralsFieldHandler();
    valuesField = new ValuesFieldHandler();

    // Registration is keyed by the EEnum as given, which may still be a proxy; setEClass later
    // replaces it with the resolved enum.
    propertyFeatureModule.registerClassHandlerType(this, eEnum);
  }

  public EEnum getRawEEnum() {
    // Returns the enum as stored, without resolving a proxy; getProxyObject and getClassifier both
    // rely on this.
    return eEnum;
  }

  public EEnum getEEnumType() {
    // Resolves any proxy first, which may replace eEnum through setEClass.
    resolve();
    return eEnum;
  }

  @Override
  protected void setEClass(EClassifier eClass) {
    // The old key is unregistered before the field changes, so the module does not keep the
    // previous enum as a key for this handler.
    if (eEnum != null)
      getFeatureAccessModule().unregisterClassHandlerType(this, eEnum);

    eEnum = (EEnum)eClass;

    if (eClass != null)
      getFeatureAccessModule().registerClassHandlerType(this, eClass);
  }

  public EEnum getEEnum() {
    return eEnum;
  }

  protected ConstructorHandler createConstructor(List<ClassHandler> parameterTypes) throws NoSuchMethodException {
    // Compares by identity against the cached String handler. Only a single parameter whose
    // handler is that same object matches; any other type or count of parameters throws.
    if (parameterTypes.size() == 1 && nameField.getType() == parameterTypes.get(0)) {
      return literalConstructor;
    }
    throw new NoSuchMethodException("Constructor of enum must have single parameter - the name of the literal");
  }

  public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
    throw new NoSuchMethodException("Enum instances are obtained with a key only.");
  }

  /**
   * Fields are answered by name here instead of being loaded in bulk, which is why the doLoad
   * methods below are empty.
   */
  protected FieldHandler loadField(String name) throws NoSuchFieldException {
    if ("name".equals(name)) {
      return nameField;
    }
    if ("value".equals(name)) {
      return valueField;
    }
    if ("values".equals(name)) {
      return valuesField;
    }
    if ("literals".equals(name)) {
      return literalsField;
    }
    throw new NoSuchFieldException(
        "enums only have 'name' and 'value' instance fields and 'values' and 'literals' static fields");
  }

  protected MethodHandler doLoadMethod(String name, List<ClassHandler> parameterTypes)
      throws NoSuchMethodException {
    throw new NoSuchMethodException("enums have no methods");
  }

  protected void doLoadConstructors() {
    // do nothing
  }

  protected void doLoadFields() {
    // do nothing
  }

  protected void doLoadMethods() {
    // do nothing
  }

  protected void doLoadSuperClasses() {
    // do nothing
  }

  public ClassHandler getDeclaringClass() {
    return null;
  }

  public boolean isAbstract() {
    return false;
  }

  public boolean isPlain() {
    return true;
  }

  public boolean isInterface() {
    return false;
  }

  public boolean isSingleton() {
    return false;
  }

  public Object deserialize(String string) {
    // Looks up by the literal string, not by the name, and returns that literal's instance, so a
    // literal whose text differs from its name is found only by its text. Unknown text throws
    // instead of returning null.
    EEnumLiteral lit = getEEnumType().getEEnumLiteralByLiteral(string);
    if (lit == null) {
      String msg = new StringBuilder().append("Unable to deserialize: Enumerator '").append(string).append(
          "' is unknown to enum '").append(eEnum.getName()).append("'.").toString();
      throw new UnsupportedOperationException(msg);
    }
    return lit.getInstance();
  }

  public void serialize(Object o, Appendable appendable) throws IOException {
    if (o instanceof Enumerator) {
      Enumerator enumerator = (Enumerator)o;
      // Writes the literal text, which is the same string deserialize looks up, so the two methods
      // round-trip.
      appendable.append(enumerator.getLiteral());
    } else {
      throw new UnsupportedOperationException("Can only serialize Enumerators.");
    }
  }

  public void deleteInstance(Object instance) throws ClassCastException, IllegalStateException {
    // nothing to do
  }

  public EObject getProxyObject() {
    return getRawEEnum();
  }

  @Override
  public EClassifier getClassifier() {
    return getRawEEnum();
  }

  @Override
  public EClassifier getEClass() {
    return getEEnumType();
  }

  private class EnumConstructorHandler implements ConstructorHandler {

    public Object newInstance(Object... parameters) throws InvocationException {
      // Looks up the literal by name on the stored enum without resolving it, and returns the
      // EEnumLiteral itself, not its instance. The single argument must be a String.
      return getEEnum().getEEnumLiteral((String)parameters[0]);
    }

    public Iterator<ClassHandler> iteratorOfParameterTypes() {
      return new SingleValueIterator<ClassHandler>(nameField.getType());
    }

    public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException {
      return new SingleValueIterator<String>("name");
    }

    public int sizeOfParameterTypes() {
      return 1;
    }

    public String[] getParameterTypes() {
      // For the String handler this gives the Java class name of String. A handler not backed by a
      // Java class cannot be named, so it throws.
      ClassHandler type = nameField.getType();
      if (type instanceof ReflectiveClassHandler) {
        ReflectiveClassHandler jcp = (ReflectiveClassHandler)type;
        return new String[]{TypeNames.classNameOf(jcp.getOwnerClass())};
      }
      throw new IllegalArgumentException();
    }

    public String getName() {
      return EnumClassHandler.this.getName();
    }

    public ClassHandler getClassHandler() {
      return EnumClassHandler.this;
    }

    public ClassHandler getType() {
      return EnumClassHandler.this;
    }

    public Visibility getVisibility() {
      return Visibility.PUBLIC;
    }

    public boolean isStatic() {
      return false;
    }

    public Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures() {
      return Collections.emptyIterator();
    }

    public Iterator<Annotation> iteratorOfAnnotations() {
      return Collections.emptyIterator();
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
      return Collections.emptyIterator();
    }

    public String getSignature() {
      // Gives the enum's name with the one String parameter type.
      return AbstractClassHandler.MethodSignature.formatCall(getName(), getParameterTypes());
    }

  }

  /**
   * Common base for the four pseudo-fields: public, read-only and not transient, with no
   * annotations or access methods, and with every alter call rejected. Subclasses supply getType
   * and read, and the two static fields override isStatic.
   */
  private abstract class EnumFieldHandlerBase extends AbstractFieldHandler {
    public EnumFieldHandlerBase(ClassHandler classHandler, String name) {
      super(classHandler, name);
    }

    public Visibility getVisibility() {
      return Visibility.PUBLIC;
    }

    public boolean isStatic() {
      return false;
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
      return Collections.emptyIterator();
    }

    @Override
    public void alter(Object baseObject, Object param, Object oldValue, Object newValue)
        throws UnsupportedOperationException, InvocationException {
      // The message mentions the name, but the same rejection applies to value, literals and
      // values.
      throw new UnsupportedOperationException("enum name cannot be changed");
    }

    @Override
    public boolean isReadOnly() {
      return true;
    }

    public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
      return Collections.emptyIterator();
    }

    @Override
    public Boolean isTransient() {
      return false;
    }
  }

  private class NameFieldHandler extends EnumFieldHandlerBase {
    public NameFieldHandler() {
      super(EnumClassHandler.this, "name");
    }

    @Override
    public ClassHandler getType() {
      if (typeHandler == null)
        try {
          // Looked up by the Java name of String through the owning handler's module. A failure
          // means the String type could not be loaded, and it is turned into an unchecked error.
          typeHandler = getClassHandler().getFeatureAccessModule().getClassHandler(String.class.getName());
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException("Classloader problems?", e);
        }
      return typeHandler;
    }

    @Override
    public Object read(Object baseObject) throws UnsupportedOperationException {
      // The base object must be an Enumerator; anything else fails with a ClassCastException.
      return ((Enumerator)baseObject).getName();
    }
  }

  private class ValueFieldHandler extends EnumFieldHandlerBase {
    public ValueFieldHandler() {
      super(EnumClassHandler.this, "value");
    }

    @Override
    public ClassHandler getType() {
      if (valueTypeHandler == null)
        try {
          // Integer.TYPE names the primitive int, so value reads are typed as int rather than
          // Integer.
          valueTypeHandler = getClassHandler().getFeatureAccessModule().getClassHandler(Integer.TYPE.getName());
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException("Classloader problems?", e);
        }
      return valueTypeHandler;
    }

    /**
     * Accepts both an EEnumLiteral, giving its value, and a Java enum constant, giving its
     * declared value if it is an Enumerator and its ordinal otherwise. Anything else throws.
     */
    @Override
    public Object read(Object baseObject) throws UnsupportedOperationException {
      if (baseObject instanceof EEnumLiteral) {
        return ((EEnumLiteral)baseObject).getValue();
      }
      if (baseObject instanceof Enumerator) {
        return ((Enumerator)baseObject).getValue();
      }
      // Reached only for Java enums that are not Enumerators; for example, the third declared
      // constant reads as 2.
      if (baseObject instanceof java.lang.Enum) {
        return ((java.lang.Enum)baseObject).ordinal();
      }
      throw new IllegalArgumentException("not an enum value: " + baseObject);
    }

  }

  private class LiteralsFieldHandler extends EnumFieldHandlerBase {

    public LiteralsFieldHandler() {
      super(EnumClassHandler.this, "literals");
    }

    @Override
    public boolean isStatic() {
      return true;
    }

    @Override
    public Object read(Object targetObj) throws UnsupportedOperationException {
      // The target is ignored because the field is static. The list is taken from the stored enum
      // without resolving it.
      return getEnumClassHandler().getEEnum().getELiterals();
    }

    public EnumClassHandler getEnumClassHandler() {
      return (EnumClassHandler)getClassHandler();
    }

    @Override
    public ClassHandler getType() {
      // Both static fields report the enum handler itself as their type, not a collection type.
      return getEnumClassHandler();
    }
  }

  private class ValuesFieldHandler extends EnumFieldHandlerBase implements CollectionFieldHandler {
    public ValuesFieldHandler() {
      super(EnumClassHandler.this, "values");
    }

    @Override
    public boolean isStatic() {
      return true;
    }

    @Override
    public Object read(Object baseObject) throws UnsupportedOperationException {
      // Reading the field yields a fresh iterator over the values, not the list itself, so it
      // needs a null target just as iterator does.
      return iterator(baseObject);
    }

    private List<Object> values;

    /**
     * Uses the enum constants of the Java instance class, or the instances of the enum's literals
     * when there is no Java enum class, computed once and then kept.
     */
    @SuppressWarnings("unchecked")
    private List<Object> getValues() {
      if (values == null) {
        Class<?> instanceClass = getEnumClassHandler().getEEnum().getInstanceClass();
        if (instanceClass != null && instanceClass.isEnum()) {
          // Arrays.asList gives a fixed-size list backed by the constants array; either way,
          // getCollection hands it out only as a read-only view.
          values = Arrays.asList(instanceClass.getEnumConstants());
        } else {
          values = new ArrayList<Object>();
          // Each literal adds its instance, in the enum's literal order.
          for (EEnumLiteral literal : getEnumClassHandler().getEEnum().getELiterals())
            values.add(literal.getInstance());
        }
      }
      return values;
    }

    public EnumClassHandler getEnumClassHandler() {
      return (EnumClassHandler)getClassHandler();
    }

    public void add(Object target, Object val) throws UnsupportedOperationException {
      // The values are fixed by the enum, so adding and removing are refused.
      throw new UnsupportedOperationException();
    }

    public boolean contains(Object target, Object val) {
      // As a static field, only a null target is accepted; size and getCollection do not check the
      // target.
      if (target != null)
        throw new IllegalArgumentException();
      return getValues().contains(val);
    }

    public Collection getCollection(Object targetObj) throws UnsupportedOperationException {
      // Wrapped read-only so that callers cannot change the cached list.
      return Collections.unmodifiableList(getValues());
    }

    public Iterator iterator(Object target) {
      if (target != null)
        throw new IllegalArgumentException();
      return getValues().iterator();
    }

    public void remove(Object target, Object val) throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }

    @Override
    public int size(Object baseObject) {
      return getValues().size();
    }

    @Override
    public ClassHandler getType() {
      return getEnumClassHandler();
    }
  }

}
