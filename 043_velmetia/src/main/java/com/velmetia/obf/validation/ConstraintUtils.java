/*
 * Reads and writes the extra data that is kept in a UML Constraint's annotations: its visual style
 * and its severity. Legacy annotations are moved to the current detail annotation when a value is
 * read or set. The class also turns a constraint's OCL body into a parsed expression through one
 * shared OCL instance. The parse result, or the parse failure, is cached in an adapter on both the
 * constraint and its specification, and a change to either of them drops the cache. findValidators
 * collects the registered validation descriptors that belong to one category.
 */
package com.velmetia.obf.validation;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.emf.util.UmlLabAnnotations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.service.ConstraintRegistry;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.ocl.ParserException;
import org.eclipse.ocl.uml.ExpressionInOCL;
import org.eclipse.ocl.uml.OCL;
import org.eclipse.ocl.uml.OCLExpression;
import org.eclipse.ocl.uml.UMLEnvironmentFactory;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Convenience methods for handling and querying various properties of a {@link Constraint}.
 */
public class ConstraintUtils
{
	/**
	 * All parsing and query creation share this one OCL environment, while each parse gets its own
	 * helper and context.
	 */
	private static final OCL OCL_INSTANCE = OCL.newInstance(new UMLEnvironmentFactory());

	public static VisualStyle getVisualProperties(Constraint constraint)
	{
		if (constraint != null)
		{
			VisualStyle result;
			// The current detail annotation wins over the legacy one, and within an annotation the
			// first VisualStyle in its contents is returned.
			result = findVisualProperties(UmlLabAnnotations.getAnnotationBySource(constraint, "http://ns.ixveza.de/umllab/constraintDetails", "com.velmetia.diagrams.constraints.visualProperties", false)); //$NON-NLS-1$ //$NON-NLS-2$
			if (result != null)
			{
				return result;
			}

			// Check for legacy values
			return findVisualProperties(UmlLabAnnotations.getAnnotation(constraint, "com.velmetia.diagrams.constraints.visualProperties", false)); //$NON-NLS-1$
		}
		return null;
	}

	private static VisualStyle findVisualProperties(EAnnotation eAnnotation)
	{
		if (eAnnotation != null)
		{
			Iterator<EObject> iter = eAnnotation.getContents().iterator();
			while (iter.hasNext())
			{
				EObject v = iter.next();
				if (v instanceof VisualStyle)
				{
					return (VisualStyle) v;
				}
			}
		}
		return null;
	}

	/**
	 * A legacy annotation is merged into the current one first. Then a non-null vp replaces the
	 * first VisualStyle found, or is added if none is found. A null vp removes every VisualStyle,
	 * and removes the annotation too if it is left empty.
	 */
	public static void setVisualProperties(Constraint elem, VisualStyle vp)
	{
		EAnnotation eAnnotation = UmlLabAnnotations.getAnnotationBySource(elem, "http://ns.ixveza.de/umllab/constraintDetails", "com.velmetia.diagrams.constraints.visualProperties", true); //$NON-NLS-1$ //$NON-NLS-2$

		// Check for legacy settings
		EAnnotation oldStyle = UmlLabAnnotations.getAnnotation(elem, "com.velmetia.diagrams.constraints.visualProperties", false); //$NON-NLS-1$

		if (oldStyle != null)
		{
			// And if found, merge them over.
			UmlLabAnnotations.mergeAnnotation(eAnnotation, oldStyle);
			UmlLabAnnotations.removeAnnotation(oldStyle);
		}

		for (ListIterator<EObject> iter = eAnnotation.getContents().listIterator(); iter.hasNext();)
		{
			EObject v = iter.next();
			if (v instanceof VisualStyle)
			{
				if (vp == null)
				{
					// With a null vp the loop does not return, so every VisualStyle entry is
					// removed, not only the first.
					iter.remove();
				}
				else
				{
					iter.set(vp);
					return;
				}
			}
		}

		// Else: vp != null, no iterator action performed
		if (vp != null)
		{
			eAnnotation.getContents().add(vp);
		}
		else if (UmlLabAnnotations.isEmptyAnnotation(eAnnotation))
		{
			UmlLabAnnotations.removeAnnotation(eAnnotation);
		}
	}

	/**
	 * True for a parsed ExpressionInOCL, or for an opaque expression whose "OCL" body is
	 * non-empty.
	 */
	public static boolean hasOclBody(Constraint constraint)
	{
		if (constraint == null)
		{
			return false;
		}
		if (constraint.getSpecification() instanceof ExpressionInOCL)
		{
			return true;
		}
		final String body = getBody(constraint, "OCL"); //$NON-NLS-1$
		if (body == null || body.length() <= 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Caches the outcome of parsing a constraint's OCL body. isAdapterForType matches the abstract
	 * class, so EcoreUtil.getAdapter finds either subclass.
	 */
	private abstract static class ExpressionAdapter extends AdapterImpl
	{

		@Override
		public boolean isAdapterForType(final Object type)
		{
			if (type == ExpressionAdapter.class)
				return true;
			return false;
		}

		@Override
		public void notifyChanged(final Notification msg)
		{
			// Touch notifications change no value, so they keep the cache. A change to the
			// specification, body, language or context detaches the adapter, so the next
			// getOclExpression call parses again.
			if (msg.isTouch() || target == null)
			{
				return;
			}
			final Object o = msg.getFeature();
			if (o == UMLPackage.Literals.CONSTRAINT__SPECIFICATION)
			{
				target.eAdapters().remove(this);
				// The OCL adapter could be listening on the
				// OpaqueExpression as well...
				final EObject notifier = (EObject) msg.getNotifier();
				if (notifier != null && !notifier.eIsProxy())
				{
					notifier.eAdapters().remove(this);
				}
			}
			else if (o == UMLPackage.Literals.OPAQUE_EXPRESSION__BODY || o == UMLPackage.Literals.OPAQUE_EXPRESSION__LANGUAGE || o == UMLPackage.Literals.CONSTRAINT__CONTEXT)
			{
				target.eAdapters().remove(this);
				// the OCL adapter could be listening on the Constraint
				EObject eContainer = ((EObject)target).eContainer();
				if (eContainer != null && !eContainer.eIsProxy())
				{
					eContainer.eAdapters().remove(this);
				}
			}
		}

		/**
		 * Returns the cached expression, or throws the cached parse error.
		 */
		public abstract OCLExpression getExpression() throws CoreException;
	}

	private static final class ExpressionValueAdapter extends ExpressionAdapter
	{
		private final OCLExpression expression;

		public ExpressionValueAdapter(final OCLExpression expression)
		{
			this.expression = expression;
		}

		@Override
		public OCLExpression getExpression()
		{
			return expression;
		}
	}

	private static final class FailureAdapter extends ExpressionAdapter
	{
		private final CoreException exception;

		public FailureAdapter(final CoreException exception)
		{
			this.exception = exception;
		}

		@Override
		public OCLExpression getExpression() throws CoreException
		{
			throw exception;
		}
	}

	/**
	 * A parsed ExpressionInOCL body is returned directly without caching. For other opaque
	 * expressions, a cached adapter answers if one is present. Otherwise the "OCL" body is parsed
	 * against the context classifier and the result is cached. A null result is cached too when
	 * there is no OCL body or the context is not a Classifier. A specification that is not an
	 * OpaqueExpression yields null and nothing is cached.
	 */
	public static OCLExpression getOclExpression(final Constraint constraint) throws CoreException
	{
		ValueSpecification spec = constraint.getSpecification();
		OCLExpression expression = null;
		if (spec instanceof OpaqueExpression)
		{
			if (spec instanceof ExpressionInOCL)
			{
				final org.eclipse.ocl.expressions.OCLExpression sampleNativeExpression = ((ExpressionInOCL) spec).getBodyExpression();
				if (sampleNativeExpression instanceof OCLExpression)
					return (OCLExpression) sampleNativeExpression;
			}
			final OpaqueExpression exp = (OpaqueExpression) spec;

			final Adapter adapter = EcoreUtil.getAdapter(exp.eAdapters(), ExpressionAdapter.class);
			if (adapter != null)
				return ((ExpressionAdapter) adapter).getExpression();

			final String oclString = getBodyForLanguage(exp, "OCL"); //$NON-NLS-1$
			if (oclString != null && oclString.length() != 0)
			{
				final Namespace namespace = constraint.getContext();
				if (namespace instanceof Classifier)
				{
					Classifier context = (Classifier) namespace;
					final OCL.Helper helper = OCL_INSTANCE.createOCLHelper();
					helper.setContext(context);
					try
					{
						expression = helper.createQuery(oclString);
					}
					catch (final ParserException exception2)
					{
						final String string = String.format(UmlLabMessages.OCLConstraint_2, oclString, exception2.getMessage());
						final CoreException cex = new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", string, exception2)); //$NON-NLS-1$
						UmlLabLogger.getInstance().logWarning(new Status(IStatus.ERROR, "com.velmetia.umllab", string, exception2).getMessage(), exception2); //$NON-NLS-1$
						// Caching the failure makes later calls throw the same exception without
						// parsing again, until a change to the model detaches the adapter.
						recordFailure(constraint, cex);
						throw cex;
					}
				}
			}
			recordExpression(constraint, expression);
		}

		return expression;
	}

	private static void recordFailure(Constraint constraint, final CoreException exception)
	{
		attachAdapter(constraint, new FailureAdapter(exception));
	}

	private static void recordExpression(Constraint constraint, final OCLExpression expression)
	{
		attachAdapter(constraint, new ExpressionValueAdapter(expression));
	}

	/**
	 * Both the constraint and its specification get the adapter, so a change on either of them
	 * invalidates it. Callers only get here when the specification is an OpaqueExpression, so it
	 * is non-null.
	 */
	protected static void attachAdapter(Constraint constraint, ExpressionAdapter adapter)
	{
		ValueSpecification spec = constraint.getSpecification();
		constraint.eAdapters().add(adapter);
		spec.eAdapters().add(adapter);
	}

	public static OCL.Query createQuery(final Constraint constraint) throws CoreException
	{
		final OCLExpression expression = getOclExpression(constraint);
		// Returns null when no OCL expression is available, for example when the context is not a
		// Classifier.
		return expression == null ? null : OCL_INSTANCE.createQuery(expression);
	}

	public static String getBody(final Constraint constraint, final String language)
	{
		final ValueSpecification spec = constraint == null ? null : constraint.getSpecification();
		if (spec instanceof OpaqueExpression)
		{
			return getBodyForLanguage((OpaqueExpression) spec, language);
		}
		// A null constraint, or a specification that is not opaque, gives an empty string, not
		// null.
		return "";
	}

	/**
	 * Bodies and languages are parallel lists. For example, with languages ["Java","ocl"], bodies
	 * ["x","self.a>0"] and language "OCL", the case-insensitive match gives index 1, so the method
	 * returns "self.a>0".
	 */
	protected static String getBodyForLanguage(final OpaqueExpression opaqueExp, final String language)
	{
		if (!opaqueExp.isSetBodies() || !opaqueExp.isSetLanguages())
		{
			return "";
		}
		final int index = getLanguageIndex(opaqueExp, language);
		if (index == -1)
		{
			return "";
		}
		try
		{
			return opaqueExp.getBodies().get(index);
		}
		catch (final IndexOutOfBoundsException ex)
		{
			UmlLabLogger.getInstance().log(UmlLabMessages.OCLConstraint_0, ex);
		}
		return "";
	}

	private static int getLanguageIndex(final OpaqueExpression opaqueExp, final String language)
	{
		for (int i = 0; i < opaqueExp.getLanguages().size(); ++i)
		{
			if (language.equalsIgnoreCase(opaqueExp.getLanguages().get(i)))
			{
				return i;
			}
		}
		return -1;
	}

	public static int getSeverity(Constraint constraint)
	{
		Integer val = findSeverity(constraint);
		// With no severity stored the result is IStatus.OK, which is 0.
		return val == null ? IStatus.OK : val;
	}

	private static Integer findSeverity(Constraint constraint)
	{
		if (constraint != null)
		{
			final String severityAsString = UmlLabAnnotations.getDetail(constraint, "http://ns.ixveza.de/umllab/constraintDetails", "severity"); //$NON-NLS-1$ //$NON-NLS-2$
			if (severityAsString != null)
			{
				// The detail is stored as a decimal string, as setSeverity writes it.
				return Integer.valueOf(severityAsString);
			}

			// Check for legacy values
			EAnnotation eAnnotation = constraint.getEAnnotation("com.velmetia.diagrams.constraints.severity"); //$NON-NLS-1$

			if (eAnnotation != null && !eAnnotation.getContents().isEmpty())
			{
				Object val = eAnnotation.getContents().get(0);
				if (val instanceof LiteralInteger)
				{
					LiteralInteger oldV = (LiteralInteger) val;

					// Transaction check
					TransactionalEditingDomain kdomain = TransactionUtil.getEditingDomain(constraint);
					// The legacy value is migrated only when a write is possible: either there is
					// no editing domain, or a writable transaction is active and the resource is
					// not read-only. In every case the legacy value is returned.
					if (kdomain == null || TransactionUtils.isWritableTransaction(kdomain) && !kdomain.isReadOnly(constraint.eResource()))
					{
						// Copy to our modern style representation.
						UmlLabAnnotations.setDetail(constraint, "http://ns.ixveza.de/umllab/constraintDetails", "severity", String.valueOf(oldV.getValue())); //$NON-NLS-1$ //$NON-NLS-2$

						// Clean up
						UmlLabAnnotations.removeAnnotation(eAnnotation);
					}

					return oldV.integerValue();
				}
			}
		}

		return null;
	}

	public static void setSeverity(Constraint elem, Integer val)
	{
		// Migrates a legacy severity annotation before it is overwritten
		getSeverity(elem);

		UmlLabAnnotations.setDetail(elem, "http://ns.ixveza.de/umllab/constraintDetails", "severity", val == null ? null : val.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("unchecked")
	public static Collection<IConstraintDescriptor> findValidators()
	{
		Collection<IConstraintDescriptor> result = new ArrayList<IConstraintDescriptor>();
		// Loading the XML declarations first fills the registry before it is read.
		ModelValidationService.getInstance().loadXmlConstraintDeclarations();
		for (IConstraintDescriptor descriptor : (Collection<IConstraintDescriptor>) ConstraintRegistry.getInstance().getAllDescriptors())
		{
			for (Category cat : (Collection<Category>) descriptor.getCategories())
			{
				// A descriptor is kept when any of its categories has this id.
				if ("com.velmetia.umllab.validators".equals(cat.getId())) //$NON-NLS-1$
				{
					result.add(descriptor);
				}
			}
		}
		return result;
	}
}
