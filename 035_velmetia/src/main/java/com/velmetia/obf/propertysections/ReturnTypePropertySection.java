/*
 * Edits an operation's return type through a name field. Picking an existing type builds
 * SetTypeCommand arguments for the operation, while typed text builds a request to create and set
 * a data type of that name in the operation's scope. The current value shown is the operation's
 * own type.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.uml.packages.CreateAndSetDataTypeOperation;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.ElementNameSection;
import com.velmetia.obf.util.ClassifierUtil;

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
    ElementNameSection<Operation>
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
  protected UmlCommandArguments createCommandForType(final Operation owner, final Type type)
  {
    return new SetTypeCommand.Arguments(owner, type);
  }

  /**
   * Creates the command which sets the return type of the operation by its name.
   */
  protected UmlCommandArguments createNameCommand(final Operation parameter, final String name)
  {
    // The operation serves both as the element whose type is set and, through
    // ClassifierUtil.getScope, as the source of the scope in which the named type is created.
    return new CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest(parameter, name, ClassifierUtil.getScope(parameter), true);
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
    return operation.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected UmlCommandArguments createCommandFromText(final Operation element, final String name)
  {
    // Typed text always goes through createNameCommand, so a subclass can override that method to
    // change how a name becomes a command.
    return createNameCommand(element, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Type getType(final Operation element)
  {
    // Reads through getOperationType, which returns operation.getType(); the result is null when
    // the operation has no return type.
    return getOperationType(element);
  }
}
