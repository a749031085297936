package com.velmetia.ast;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.obf.ecore.EcoreClassHandler;
import java.io.InvalidObjectException;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.emf.ecore.EEnumLiteral;

/**
 * {@link AbstractNode} wrapper around an EEnumLiteral instance used as a value holder.
 *
 */
public class EnumLiteralValue extends AbstractNode {

   private static final long serialVersionUID = 1L;

   /**
    * Transient. writeObject and readObject carry it as the qualified enum name plus the literal
    * string instead of the object itself.
    */
   private transient EEnumLiteral enumLiteral;

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends Visitable> void accept(final Visitor<T> visitor, final T data) {
      visitor.visit(this, data);
   }

   /**
    * Implementation of copy functionality.
    * 
    * @return a copy
    */
   public EnumLiteralValue copyEnumLiteralValue() {
      EnumLiteralValue copy = new EnumLiteralValue();
      // The copy shares the same EEnumLiteral instance.
      copy.enumLiteral = this.enumLiteral;
      copy.literal = this.literal;
      return copy;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toText() {
      // Throws NullPointerException if no literal is set.
      return getEnumLiteral().getLiteral();
   }

   /**
    * Writes this object to a stream.
    * 
    * @param out target stream
    * @throws IOException if write operation fails
    */
   private void writeObject(final ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();

      // A presence flag comes first, so a null literal survives a round trip. readObject must read
      // the boolean, the enum name and the literal name in this exact order.
      out.writeBoolean(enumLiteral != null);
      if (enumLiteral != null) {
         // writeUTF limits each string to 65535 encoded bytes.
         out.writeUTF(EcoreClassHandler.getTypeName(enumLiteral.getEEnum()));
         out.writeUTF(enumLiteral.getLiteral());
      }
   }

   /**
    * Reads this object from a stream.
    * 
    * @param in source stream
    * @throws IOException if read operation fails
    * @throws ClassNotFoundException if a class of the serialized object cannot be found
    */
   private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();

      boolean hasLiteral = in.readBoolean();
      if (hasLiteral) {
         String enumName = in.readUTF();
         String literalName = in.readUTF();

         // Rebuilds the literal by calling the enum class's single-String constructor, found
         // through the feature access module. A missing constructor is rethrown unchecked.
         ClassHandler enumHandler = Activator.getDefault().getFeatureAccessModule().getClassHandler(enumName);
         ConstructorHandler enumCtor;
         try {
            enumCtor = enumHandler.getConstructor(new String[] { String.class.getName() });
         } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
         }

         enumLiteral = (EEnumLiteral) enumCtor.newInstance(new Object[] { literalName });
         // A null result from the constructor is reported as an InvalidObjectException naming the
         // enum and the literal.
         if (enumLiteral == null) {
            String message = "Deserialization of EnumLiteral '"
                  + enumName + ":" + literalName + "' failed. ";
            throw new InvalidObjectException(message);
         }
      }
   }

   /**
    * Attribute setter.
    * 
    * @param literal value to set
    * @return status whether value was changed
    */
   public boolean setLiteral(final EEnumLiteral literal) {
      boolean bRetVal = false;
      // Compares by identity, so an equal but distinct literal still counts as a change.
      if (this.enumLiteral != literal) {
         this.enumLiteral = literal;
         bRetVal = true;
      }
      return bRetVal;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public EEnumLiteral getEnumLiteral() {
      return this.enumLiteral;
   }

   @Override
   public void dispose() {
      setLiteral((EEnumLiteral) null);
      super.dispose();
   }

   @Override
   public Object getValue() {
      return getEnumLiteral();
   }

   @Override
   public AbstractNode cloneNode() {
      return copyEnumLiteralValue();
   }

   @Override
   public Expressible duplicateAsExpressible() {
      return this.copyEnumLiteralValue();
   }

   @Override
   public TreeNode copy() {
      return copyEnumLiteralValue();
   }

}
