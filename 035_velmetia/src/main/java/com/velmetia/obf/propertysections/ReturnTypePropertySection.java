package com.velmetia.obf.propertysections;

import com.velmetia.obf.commands.CommandOperation;
import com.velmetia.obf.commands.TypeCommands;
import com.velmetia.obf.creation.CommandFactories;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.sections.AbstractTypedSection;
import com.velmetia.obf.util.ClassifierUtil;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;

/**
 * <p>
 * Operation return type property section
 * </p>
 * 
 */
public class ReturnTypePropertySection
    extends
    AbstractTypedSection<Operation>
{

  /**
   * Constructor.
   */
  public ReturnTypePropertySection()
  {
    super(Messages.ReturnTypePropertySection_0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CommandOperation.Command createTypeCommand(final Operation owner, final Type type)
  {
    return new TypeCommands.SetTypeCommand(owner, type);
  }

  /**
   * Creates the command which sets the return type of the operation by its name.
   */
  protected CommandOperation.Command createNameCommand(final Operation parameter, final String name)
  {
    // The type name is resolved in the scope of the operation's classifier.
    return new CommandFactories.SetAttributeTypeCommand(parameter, name, ClassifierUtil.getScope(parameter), true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Class<Operation> getElementClass()
  {
    return Operation.class;
  }

  /**
   * Returns the return type of the operation.
   */
  protected Type getOperationType(final Operation operation)
  {
    // In UML2 an operation's type is the type of its return parameter; it is null when there is
    // none.
    return operation.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CommandOperation.Command createElementNameCommand(final Element element, final String name)
  {
    // The cast matches getElementClass, which names Operation as the handled element type.
    return createNameCommand((Operation)element, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Type getElementType(final Element element)
  {
    return getOperationType((Operation)element);
  }
}
