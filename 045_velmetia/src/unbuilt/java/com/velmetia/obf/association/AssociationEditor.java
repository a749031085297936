package com.velmetia.obf.association;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.association2.AssociationPropertySection;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.logging.ErrorLogger2;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.command.CommandRegistry;
import com.velmetia.obf.util.StringUtils;
import com.velmetia.emf.util.Cardinality;

import java.text.ParseException;
import java.util.List;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.Converter;
import org.eclipse.core.databinding.observable.value.AbstractObservableValue;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.databinding.EMFObservables;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * GUI editor for UML 2 associations
 */
public class AssociationEditor extends Composite {
	/**
	 * Label of the basic tab's first class, which updateSummary switches between the interface and
	 * class captions. createAdvancedTab declares a local variable with the same name, so this
	 * field only ever holds the basic tab's label.
	 */
	private Label firstClassLabel;
	private Button advancedCompositionButton;
	private Composite advancedAggregationPanel;
	private Button advancedAggregationButton;
	private Button advancedNoneButton;
	private Group advancedKindGroup;
	private Button basicCompositionButton;
	private Button basicAggregationButton;
	private Button basicNoneButton;
	private Group basicKindGroup;
	private Button secondMultipleButton;
	private Combo secondTypeCombo;
	private Combo firstMultiplicityCombo;
	private Label nameLabel;
	private Composite nameRowPanel;
	private Group firstMultiplicityGroup;
	private Text nameField;
	private TabItem basicTabItem;
	private TabItem advancedTabItem;
	private Composite advancedEndPanel;
	private StyledText summaryStyledText;
	private Label secondPropertyLabel;
	private Text secondNameField;
	private Label secondHasLabel;
	private Combo secondClassCombo;
	private Label secondClassLabel;
	private Button firstMultipleButton;
	private TabFolder tabFolder;
	private Button basicNavigableButton;
	private Composite basicEndPanel;
	private Button advancedNavigableButton;
	private Composite advancedMultiplicityPanel;
	private Combo basicMultiplicityCombo;
	private Group basicMultiplicityGroup;
	private Combo basicSecondTypeCombo;
	private Label basicSecondClassLabel;
	private Text basicFirstNameField;
	private Label basicFirstPropertyLabel;
	private Combo basicFirstTypeCombo;
	private GridData qualifiersGridData;
	private Combo advancedFirstTypeCombo;
	private Text advancedFirstNameField;
	private Combo advancedFirstOfTypeCombo;
	private Button advancedFirstMultipleButton;
	private Combo advancedSecondClassCombo;
	private Text advancedSecondNameField;
	private Combo advancedSecondTypeCombo;
	private Button advancedSecondMultipleButton;
	/**
	 * First member end, taken from index 0 of getMemberEnds; it stays null when the editor has no
	 * association or the association has no ends. The advanced tab's second row and the basic
	 * tab's second name field are bound to it.
	 */
	private Property firstProperty;
	/**
	 * Second member end, taken from index 1 of getMemberEnds; it stays null when there are fewer
	 * than two ends, and the bind methods then disable the controls that would show it instead of
	 * binding them.
	 */
	private Property secondProperty;
	
	
	/**
	 * Turns multiplicity text into one bound, picked by index from the array that
	 * Cardinality.parseBounds returns: 0 for the lower bound, 1 for the upper. The bind methods
	 * put two of these on the same combo text, one with index 0 to the lower feature and one with
	 * index 1 to the upper, so a text such as "1..*" becomes two model writes. Both of those
	 * bindings have model-to-target NEVER, and MultiplicityRangeValue shows the bounds back in the
	 * combo.
	 */
	protected final class MultiplicityBoundConverter extends BidirectionalConverter {

		/**
		 * Position in the parsed bounds array: 0 reads the lower bound and 1 the upper.
		 */
		private int index;
		
		protected MultiplicityBoundConverter(int index) {
			// The direction is fixed to forward, so this converter always maps String text to an
			// Integer bound; toText serves only the backward direction.
			super(DIRECTION_FORWARD, String.class, Integer.class);
			this.index = index;
		}
		
		/**
		 * Maps -1 to "*" and every other value to its decimal text, so 3 gives "3" and -1 gives
		 * "*".
		 */
		String toText(Integer integer) {
			switch (integer) {
			case -1:
				return "*";
			default:
				return integer.toString();
			}
		}
		
		/**
		 * On a parse failure the stack trace is printed and -1 is returned, whichever bound was
		 * asked for. MultiplicityValidator rejects unparsable text before the conversion, so the
		 * bound bindings do not reach this branch.
		 */
		Integer fromText(String text) {
			try {
				// The lower and upper bindings each parse the same combo text separately and keep
				// only their own array element.
				return Cardinality.parseBounds(text, true)[index];
			} catch (ParseException exception) {
				exception.printStackTrace();
				return -1;
			}
		}
		
		/**
		 * backward and forward only cast and delegate; BidirectionalConverter.convert picks which
		 * of them runs from the direction.
		 */
		Object backward(Object value) {
			return toText((Integer) value);
		}

		Object forward(Object value) {
			return fromText((String) value);
		}
	}


	
	/**
	 * {@link Converter} that maps {@link Boolean} values to {@link AggregationKind enumeration literals}.
	 */
	protected final class AggregationKindConverter extends BidirectionalConverter {
		
		/**
		 * Literal that this converter stands for. AggregationKind.get returns the literal whose
		 * value equals the index, so the indexes 0, 1 and 2 used by the bindings pair with the
		 * none, aggregation and composition radio buttons.
		 */
		private final AggregationKind aggregationKind;

		protected AggregationKindConverter(int direction, int aggregationIndex) {
			super(direction, Boolean.class, AggregationKind.class);
			aggregationKind = AggregationKind.get(aggregationIndex);
		}
		
		/**
		 * Model-to-widget direction: a radio button is selected only when the end's aggregation
		 * equals this literal, so among the three bindings to the same feature at most one yields
		 * true.
		 */
		Boolean matches(AggregationKind aggregation) {
			if (aggregationKind == aggregation) {
				return true;
			} else {
				return false;
			}
		}
		
		
		AggregationKind toAggregationKind(Boolean value) {
			// Widget-to-model direction: true yields this converter's literal. False throws,
			// because the TrueValidator set as after-get validator on the same strategy cancels a
			// false selection before conversion runs.
			if (value == true) {
				return aggregationKind;
			} else {
				throw new RuntimeException("AfterGetValidator failed to filter value update");
			}
		}
		
		Object backward(Object value) {
			return matches((AggregationKind) value);
		}

		Object forward(Object value) {
			return toAggregationKind ((Boolean) value);
		}

	}

	
	
	/**
	 * Converts between a combo's selection index and the UML Type shown at that position, using
	 * the ComboViewer that filled the combo.
	 */
	protected final class TypeConverter extends BidirectionalConverter {

		private final ComboViewer typeViewer;
		
		protected TypeConverter(int direction, ComboViewer typeViewer) {
			super(direction, Integer.class, Type.class);
			this.typeViewer = typeViewer;
		}

		
		/**
		 * Finds the type by its label. The viewer's label provider gives the same "name (package)"
		 * text the combo shows, and Combo.indexOf returns the first item with that text, or -1
		 * when no item matches, for example for a type that setTypes did not offer.
		 */
		Integer indexOfType(Type type) {
			String name = ((ILabelProvider) typeViewer.getLabelProvider()).getText(type);
			return typeViewer.getCombo().indexOf(name);
		}
		
		
		
		/**
		 * A negative index means nothing is selected and yields null, so on update the model
		 * feature receives null.
		 */
		Type typeAt(Integer index) {
			if (index < 0) {
				return null;
			} else {
				// For a valid index the type is not looked up by position. It is the first element
				// of the viewer's current selection, which matches the index because
				// singleSelectionIndex observes the same combo's selection.
				ISelection selection = typeViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					Object selectedElement = ((IStructuredSelection) selection).iterator().next();
					if (selectedElement instanceof Type) {
						return (Type) selectedElement;
					}
				}
				
				// Reached when the selection is not structured or its first element is not a Type.
				throw new RuntimeException(new StringBuilder("Failed to obtain the Type instance for the given index: ").append(index).toString());
			}
		}
		
		Object backward(Object value) {
			return indexOfType((Type) value);
		}

		Object forward(Object value) {
			return typeAt((Integer) value);
		}

	}

	/**
	 * Links a Multiple check box to a multiplicity combo's text: forward writes "0..*" for checked
	 * and "0..1" for unchecked, and backward reads the upper bound of the text.
	 */
	private final class MultiplicityStringConverter extends BidirectionalConverter {
		
		
		private MultiplicityStringConverter(int direction) {
			super(direction, Boolean.class, String.class);
		}

		Boolean isUnbounded(String multiplicityString) {
			try {
				// Any parsed upper bound other than 1 counts as many, so an upper bound of 1 gives
				// false and an upper bound of 5 gives true. Unparsable text prints the trace and
				// gives false; each binding pairs this converter with MultiplicityValidator, which
				// stops such text first.
				if ( Cardinality.parseBounds(multiplicityString, true)[1].intValue() != 1) {				
					return true;
				} else {
					return false;
				}
			} catch (ParseException exception) {
				exception.printStackTrace();
				return false;
			}
		}
		
		String toMultiplicityString(Boolean isUpperBoundedToMany) {
			// The lower bound written here is always 0, so checking the box while the combo shows
			// "1..1" replaces it with "0..*".
			return isUpperBoundedToMany ? "0..*" : "0..1";
		}
		
		@Override
		Object backward(Object value) {
			return isUnbounded((String) value);
		}

		@Override
		Object forward(Object value) {
			return toMultiplicityString((Boolean) value);
		}
		
	}

	
	/**
	 * Links a Multiple check box to an end's upper bound feature.
	 */
	protected final class UpperBoundConverter extends BidirectionalConverter {
		
		protected UpperBoundConverter(int direction) {
			super(direction, Boolean.class, Integer.class);
		}

		Boolean isUnboundedUpper(Integer value) {
			// Upper bounds of 0 or below count as many: -1 and 0 give true, while 1 and 5 give
			// false.
			return value <= 0 ? true : false;
		}
		
		Integer toUpperBound(Boolean isToMany) {
			// Checked writes -1 and unchecked writes 1. Only the upper bound changes; the lower
			// bound keeps its value.
			return isToMany ? -1 : 1;
		}
		
		@Override
		Object backward(Object value) {
			return isUnboundedUpper((Integer) value);
		}

		@Override
		Object forward(Object value) {
			return toUpperBound((Boolean) value);
		}
	}

	/**
	 * Base class for the two-way converters. Each subclass implements both directions, and the
	 * direction given to the constructor fixes which one convert runs and which types JFace sees.
	 * DIRECTION_FORWARD converts X to Y with forward, and DIRECTION_BACKWARD converts Y to X with
	 * backward. For example, a TypeConverter built forward maps an Integer index to a Type, and
	 * one built backward maps a Type to an index.
	 */
	protected abstract class BidirectionalConverter<X, Y> extends Converter {

		/**
		 * DIRECTION_FORWARD or DIRECTION_BACKWARD. Any other value behaves as backward, because
		 * every check compares only against DIRECTION_FORWARD.
		 */
		protected final int direction;
		public static final int DIRECTION_FORWARD = 1;
		public static final int DIRECTION_BACKWARD = 2;

		private final Class<X> xClass;
		private final Class<Y> yClass;

		private BidirectionalConverter(int direction, Class<X> xClass, Class<Y> yClass) {
			// The superclass receives the from and to types in the order the chosen direction
			// implies, the same pair that getFromType and getToType report.
			super(direction == DIRECTION_FORWARD ? xClass : yClass, direction == DIRECTION_FORWARD ? yClass : xClass);
			this.direction = direction;
			this.xClass = xClass;
			this.yClass = yClass;
		}

		abstract Object backward(Y value);

		public Object convert(Object value) {
			try {
				// The value is cast to the source class before dispatch. A value of the wrong
				// class prints the stack trace and converts to null.
				return direction == DIRECTION_FORWARD ? forward(xClass.cast(value)) : backward(yClass.cast(value));
			} catch (ClassCastException exception) {
				exception.printStackTrace();
				return null;
			}
		}

		abstract Object forward(X value);

		public Class<?> sourceType() {
			return direction == DIRECTION_FORWARD ? xClass : yClass;
		}

		public Class<?> targetType() {
			return direction == DIRECTION_FORWARD ? yClass : xClass;
		}

		@Override
		public Object getToType() {
			return targetType();
		}

		@Override
		public Object getFromType() {
			return sourceType();
		}

	}

	/**
	 * Accepts only a non-empty String; null, any other type and "" yield CANCEL_STATUS.
	 */
	protected final class NonEmptyStringValidator implements IValidator {

		public IStatus validate(Object value) {
			return value != null && value instanceof String && ((String) value).length() > 0 ? Status.OK_STATUS
					: Status.CANCEL_STATUS;
		}

	}

	/**
	 * Computed observable that renders an end's lower and upper bound observables as range text
	 * for a multiplicity combo. Lower 1 with upper -1 gives "1..*", and lower 0 with upper 1 gives
	 * "0..1". ComputedValue recalculates when an observable read in calculate changes, so model
	 * edits reach the combo through the UPDATE model-to-target strategy.
	 */
	protected final class MultiplicityRangeValue extends ComputedValue {

		private IObservableValue lowerValue;
		private IObservableValue upperValue;

		protected MultiplicityRangeValue(IObservableValue lowerValue, IObservableValue upperValue) {
			this.lowerValue = lowerValue;
			this.upperValue = upperValue;
		}

		protected Object calculate() {
			Object value = upperValue.getValue();

			// An upper bound of -1 is replaced by "*" before the text is built. The check in the
			// return then sees a String and keeps it as it is.
			if (value.equals(-1)) {
				value = "*";
			}

			return lowerValue.getValue() + ".." + (value.equals(Integer.valueOf(-1)) ? "*" : value);
		}

	}

	/**
	 * After-get validator for combo text. Text passes only when it is a non-empty String that
	 * Cardinality.parseBounds accepts, so the converters that parse the text afterwards see only
	 * parsable input.
	 */
	private final class MultiplicityValidator implements IValidator {

		public IStatus validate(Object value) {
			try {
				if (value == null) {
					return Status.CANCEL_STATUS;
				}

				// A non-String value throws ClassCastException here, and the catch below maps it
				// to CANCEL_STATUS.
				String text = (String) value;

				if (text.length() == 0) {
					return Status.CANCEL_STATUS;
				}

				// Called only for its exception; the parsed bounds are discarded.
				Cardinality.parseBounds(text, true);
			} catch (ClassCastException exception) {
				return Status.CANCEL_STATUS;
			} catch (ParseException exception) {
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

	}

	/**
	 * Converter that writes isNavigable as a side effect. The observable it feeds ignores
	 * doSetValue, so for these bindings the navigable flag reaches the model only through the
	 * setIsNavigable call in convert.
	 */
	private static final class NavigableConverter extends Converter {

		/**
		 * Stays false while bindValue runs, so any conversion during binding setup passes the
		 * value through without touching the property. The bind methods set it to true right after
		 * bindValue returns.
		 */
		private boolean initialized = false;
		private final Property property;

		private NavigableConverter(Property property) {
			super(Boolean.class, Boolean.class);

			this.property = property;
		}

		@Override
		public Object convert(Object value) {
			if (!initialized) {
				return value;
			} else if (value instanceof Boolean) {
				property.setIsNavigable((Boolean) value);
				return value;
			} else {
				// A check box selection always gives a Boolean, so any other value is reported as
				// an illegal state and not written.
				throw new IllegalStateException(new StringBuilder(NavigableConverter.class.getSimpleName())
						.append(" can only handle boolean values.").toString());
			}
		}

		@Override
		public Object getFromType() {
			return Boolean.class;
		}

		@Override
		public Object getToType() {
			return Boolean.class;
		}

	}
	

	
	/**
	 * {@link IValidator Validator} that reports an error if the current value is <tt>null</tt>.
	 */
	protected final class NotNullValidator implements IValidator {

		public IStatus validate(Object value) {
			return value != null ? Status.OK_STATUS : Status.CANCEL_STATUS;
		}

	}



	
	/**
	 * Validator that requires a value of {@link Boolean#TRUE}, otherwise an error is reported.
	 */
	protected final class TrueValidator implements IValidator {

		public IStatus validate(Object value) {
			if (value instanceof Boolean) {
				return (Boolean) value ? Status.OK_STATUS : Status.CANCEL_STATUS;
			} else {
				return Status.CANCEL_STATUS;
			}
		}

	}
	
	/**
	 * Each text field, combo or check box gets its own instance. Text edits and selections both
	 * rebuild the summary.
	 */
	private final class RefreshListener extends SelectionAdapter implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			updateSummary();
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			updateSummary();
		}
	}

	
	/**
	 * Utility method that builds a string representation of a list of {@link NamedElement}s.
	 * 
	 * @param elements
	 *            the target elements.
	 * @return the element names separated by a comma and a space, an empty string if the list is <tt>null</tt>
	 *         or empty.
	 */
	public static String joinNames(List<? extends NamedElement> elements) {
		// StringBuffer.append writes "null" for an element whose name is null.
		StringBuffer buffer = new StringBuffer();
		if (elements != null) {
			// Despite its name, the flag becomes true once an element has been written, so the
			// separator goes only before the second and later names. Three elements A, B and C
			// give "A, B, C", and a single element gives just its name.
			boolean first = false;
			for (NamedElement element : elements) {
				if (first) {
					buffer.append(", ");
				}
				first = true;
				buffer.append(element.getName());
			}
		}
		return buffer.toString();
	}

	/**
	 * Maximum number of visible items to show for various {@link Combo} selectors like the target end and the target end uml type.
	 */
	private int maxVisibleItems = 10;
	/**
	 * Created by setTypes. TypeConverters capture these fields when bindings are built, and
	 * updateSummary reads the two basic viewers, so setTypes has to run before initializeBindings.
	 */
	private ComboViewer basicFirstTypeViewer;
	private ComboViewer basicSecondTypeViewer;

	/**
	 * advancedSecondTypeViewer fills advancedFirstOfTypeCombo, not advancedSecondTypeCombo, which
	 * only mirrors text.
	 */
	private ComboViewer advancedFirstTypeViewer;
	private ComboViewer advancedSecondTypeViewer;

	/**
	 * Wrap the two radio groups: the first over basicNoneButton, basicAggregationButton and
	 * basicCompositionButton, the second over the advanced none, aggregation and composition
	 * buttons, in that order.
	 */
	private AggregationSelector firstAggregationSelector;
	private AggregationSelector secondAggregationSelector;

	/**
	 * Binding context used to bind values.
	 */
	protected DataBindingContext bindingContext;

	/**
	 * The context {@link Association} model.
	 */
	protected Association association;

	private Composite advancedFirstEndHolder;
	private Composite advancedSecondEndHolder;

	private GridData advancedFirstEndData;
	private GridData advancedSecondEndData;

	private Composite firstSubsetsPanel;
	private Composite secondSubsetsPanel;

	private GridData firstSubsetsData;
	private GridData secondSubsetsData;

	private Button firstSubsetsButton;
	private Button secondSubsetsButton;

	private Text firstSubsetsText;
	private Text secondSubsetsText;
	
	private Button firstRedefinesButton;
	private Button secondRedefinesButton;

	private Text firstRedefinesText;
	private Text secondRedefinesText;
	
	private Button firstQualifiersButton;
	private Button secondQualifiersButton;
	
	private GridData secondQualifiersData;
	private Group firstModifiersGroup;
	private Button firstDerivedButton;
	private Button firstDerivedUnionButton;
	private Button firstUniqueButton;
	private Button firstOrderedButton;
	private Group secondModifiersGroup;
	private Button secondDerivedButton;
	private Button secondDerivedUnionButton;
	private Button secondUniqueButton;
	private Button secondOrderedButton;
	private Composite basicTabPanel;
	private Composite advancedTabPanel;

	/**
	 * Creates the editor for the given association and takes its first two member ends as the edited
	 * {@link Property properties}.
	 * 
	 * @param parent
	 *            the parent {@link Composite} part.
	 * @param style
	 *            the style to use for this composite part.
	 * @param association
	 *            the context association model.
	 */
	public AssociationEditor(Composite parent, int style, Association association) {
		super(parent, style);
		this.association = association;
		// Only the first two member ends are taken; any further ends are not edited. The list is
		// raw, so each element is cast to Property.
		List memberEnds = association.getMemberEnds();
		if (memberEnds != null) {
			if (memberEnds.size() >= 1) {
				firstProperty = (Property) memberEnds.get(0);
			}
			if (memberEnds.size() >= 2) {
				secondProperty = (Property) memberEnds.get(1);
			}
		}

	}

	/**
	 * Creates the editor without an association.
	 * 
	 * @param parent
	 *            the parent {@link Composite} part.
	 * @param style
	 *            style flag
	 */
	public AssociationEditor(Composite parent, int style) {
		// Leaves association, firstProperty and secondProperty null, so the bind methods take
		// their disable branches for every end control.
		super(parent, style);
	}

	/**
	 * Resizes the {@link #getShell() shell} to fit its contents.
	 */
	void fitShell() {
		Shell shell = getShell();
		// The minimum size is set to the preferred size before packing, so the shell cannot shrink
		// below its contents, not even when the user resizes it.
		shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		shell.pack();
	}

	/**
	 * Disposes the binding if it is not <tt>null</tt>.
	 */
	void disposeBindings() {
		// Only the main context is disposed. The bind methods create their widget-to-widget
		// contexts locally and do not keep them in fields.
		if (bindingContext != null) {
			bindingContext.dispose();
		}
	}

	
	/**
	 * Creates and answers the advanced properties tab panel.
	 * 
	 * @return the created panel {@link Composite}.
	 */
	private Composite createAdvancedTab() {
		// Built lazily: the first call creates the panel, and later calls, such as those from
		// showTab, return the same instance.
		if (advancedTabPanel == null) {
			// the panel's parent becomes the control of the tab item
			Composite panel = new Composite(tabFolder, SWT.NONE);
			panel.setLayout(new GridLayout());
			// The inner panel carries the GridData whose exclude flag showTab toggles. The outer
			// panel becomes the tab item's control.
			advancedTabPanel = new Composite(panel, SWT.NONE);

			
			GridData data = new GridData();
			data.verticalAlignment = SWT.FILL;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			advancedTabPanel.setLayoutData(data);
			// Eight columns: class label, class combo, has label, name field, of label, type
			// combo, Multiple box and Qualifiers button. The end holders below span all eight.
			GridLayout layout = new GridLayout(8, false);
			advancedTabPanel.setLayout(layout);

			
			Label firstClassLabel = new Label(advancedTabPanel, SWT.NONE);
			GridData advancedFirstClassLabelData = new GridData();
			firstClassLabel.setLayoutData(advancedFirstClassLabelData);
			firstClassLabel.setText(Messages.AssocDialog_Class);

			
			advancedFirstTypeCombo = new Combo(advancedTabPanel, SWT.NONE);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			advancedFirstTypeCombo.setLayoutData(data);
			// Initial text before setTypes fills the items and the bindings select one.
			advancedFirstTypeCombo.setText(Messages.AssocDialog_Type);
			advancedFirstTypeCombo.addSelectionListener(new RefreshListener());

			Label hasLabel = new Label(advancedTabPanel, SWT.NONE);
			GridData hasData = new GridData();
			hasLabel.setLayoutData(hasData);
			hasLabel.setText(Messages.AssocDialog_HasProperty);
			advancedFirstNameField = new Text(advancedTabPanel, SWT.BORDER);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 80;
			advancedFirstNameField.setLayoutData(data);
			advancedFirstNameField.setText("");
			// The empty text is set before the listener is added, so building the tab does not
			// call updateSummary, which needs the viewers that setTypes creates.
			advancedFirstNameField.addModifyListener(new RefreshListener());

			
			Label ofLabel = new Label(advancedTabPanel, SWT.NONE);
			GridData ofLabelData = new GridData();
			ofLabel.setLayoutData(ofLabelData);
			ofLabel.setText(Messages.AssocDialog_OfType);
			advancedFirstOfTypeCombo = new Combo(advancedTabPanel, SWT.NONE);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			advancedFirstOfTypeCombo.setLayoutData(data);
			advancedFirstOfTypeCombo.setText(Messages.AssocDialog_Type);
			advancedFirstOfTypeCombo.addSelectionListener(new RefreshListener());

			
			advancedFirstMultipleButton = new Button(advancedTabPanel, SWT.CHECK | SWT.LEFT);
			GridData advancedFirstMultipleButtonData = new GridData();
			advancedFirstMultipleButton.setLayoutData(advancedFirstMultipleButtonData);
			advancedFirstMultipleButton.setText(Messages.AssocDialog_Multiple);
			advancedFirstMultipleButton.addSelectionListener(new RefreshListener());
			
			firstQualifiersButton = new Button(advancedTabPanel, SWT.PUSH);
			firstQualifiersButton.setText("Qualifiers...");
			qualifiersGridData = new GridData();
			firstQualifiersButton.setLayoutData(qualifiersGridData);
			firstQualifiersButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					// The provider reads firstProperty when the dialog asks for it, not when the
					// button is built, so the dialog sees the end as it is at click time.
					PropertyProvider propertyProvider = new PropertyProvider() {

						@Override
						public Property getProperty() {
							return firstProperty;
						}
						
					};
					
					QualifiersDialog qualifiersDialog = new QualifiersDialog(getShell(), propertyProvider);
					qualifiersDialog.open();
				}
				
			});

			Control firstRightControl = null;
			
					// Full-width row under the first row with two columns: the end panel with
					// aggregation, modifiers and multiplicity on the left, and the subsets and
					// redefines panel on the right.
					advancedFirstEndHolder = new Composite(advancedTabPanel, SWT.NONE);
					advancedFirstEndData = new GridData();
					advancedFirstEndData.horizontalSpan = 8;
					advancedFirstEndData.horizontalAlignment = SWT.FILL;
					advancedFirstEndHolder.setLayoutData(advancedFirstEndData);
					GridLayout advancedFirstEndLayout = new GridLayout(2, false);
					advancedFirstEndHolder.setLayout(advancedFirstEndLayout);
					
					GridData advancedEndData = new GridData();
					advancedEndData.verticalAlignment = SWT.FILL;
					advancedEndPanel = new Composite(advancedFirstEndHolder, SWT.NONE);
					RowLayout advancedEndLayout = new RowLayout(SWT.HORIZONTAL);
					advancedEndLayout.fill = true;
					advancedEndPanel.setLayout(advancedEndLayout);
					advancedEndPanel.setLayoutData(advancedEndData);

					// Although named basic, this group and its radio buttons sit in the advanced
					// tab, and bindSecondEnd binds them to secondProperty's aggregation.
					basicKindGroup = new Group(advancedEndPanel, SWT.NONE);
					GridLayout advancedKindGroupLayout = new GridLayout();
					advancedKindGroupLayout.makeColumnsEqualWidth = true;
					basicKindGroup.setLayout(advancedKindGroupLayout);
					RowData basicKindGroupData = new RowData();
					basicKindGroup.setLayoutData(basicKindGroupData);
					basicKindGroup.setText(Messages.AssocDialog_AggregationKind);
					
					basicNoneButton = new Button(basicKindGroup, SWT.RADIO | SWT.LEFT);
					GridData advancedNoneButtonData = new GridData();
					basicNoneButton.setLayoutData(advancedNoneButtonData);
					basicNoneButton.setText(Messages.AssocDialog_None);
					// None starts selected; bindSecondEnd then sets the selection from the model
					// when the end exists.
					basicNoneButton.setSelection(true);
					basicNoneButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Radio listeners only update the selectors. The model is written
							// later, through the ON_REQUEST aggregation bindings, when applyEdits
							// runs.
							firstAggregationSelector.select(0);
						}
					});
					
					
					basicAggregationButton = new Button(basicKindGroup, SWT.RADIO | SWT.LEFT);
					GridData advancedAggregationButtonData = new GridData();
					basicAggregationButton.setLayoutData(advancedAggregationButtonData);
					basicAggregationButton.setText(Messages.AssocDialog_Aggregation);
					basicAggregationButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							firstAggregationSelector.select(1);
							// When this group picks aggregation and the other group's none button
							// is not selected, the other selector gets forceSelect(0); index 0 is
							// where its none button was passed to the constructor.
							if (!advancedNoneButton
									.getSelection()) {
								secondAggregationSelector.forceSelect(0);
							}
						}
					});
					
					basicCompositionButton = new Button(basicKindGroup, SWT.RADIO | SWT.LEFT);
					GridData advancedCompositionButtonData = new GridData();
					basicCompositionButton.setLayoutData(advancedCompositionButtonData);
					basicCompositionButton.setText(Messages.AssocDialog_Composition);
					basicCompositionButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							firstAggregationSelector.select(2);
							if (!advancedNoneButton
									.getSelection()) {
								secondAggregationSelector.forceSelect(0);
							}
						}
					});
					
					basicKindGroup.setTabList(new Control[] {basicNoneButton, basicAggregationButton, basicCompositionButton});
			
			
					
					firstModifiersGroup = new Group(advancedEndPanel, SWT.NONE);
					firstModifiersGroup.setText("Modifiers");
					firstModifiersGroup.setLayout(new GridLayout(1, true));
					firstModifiersGroup.setLayoutData(new RowData());
					
					firstDerivedButton = new Button(firstModifiersGroup, SWT.CHECK | SWT.LEFT);
					firstDerivedButton.setText("Derived");
					// Derived starts checked, and bindSecondEnd overwrites it from the model when
					// the second end exists.
					firstDerivedButton.setSelection(true);

					firstDerivedUnionButton = new Button(firstModifiersGroup, SWT.CHECK | SWT.LEFT);
					firstDerivedUnionButton.setText("Derived Union");
					
					firstOrderedButton = new Button(firstModifiersGroup, SWT.CHECK | SWT.LEFT);
					firstOrderedButton.setText("Ordered");
					
					firstUniqueButton = new Button(firstModifiersGroup, SWT.CHECK | SWT.LEFT);
					firstUniqueButton.setText("Unique");

					firstModifiersGroup.setTabList(new Control[]{firstDerivedButton, firstDerivedUnionButton, firstUniqueButton});
					

					RowData multiplicityPanelData = new RowData();
					advancedMultiplicityPanel = new Composite(advancedEndPanel, SWT.NONE);
					RowLayout basicMultiplicityPanelRowLayout = new RowLayout(SWT.VERTICAL);
					basicMultiplicityPanelRowLayout.center = true;
					basicMultiplicityPanelRowLayout.spacing = 5;
					basicMultiplicityPanelRowLayout.marginTop = 0;
					advancedMultiplicityPanel.setLayout(basicMultiplicityPanelRowLayout);
					advancedMultiplicityPanel.setLayoutData(multiplicityPanelData);

					firstMultiplicityGroup = new Group(advancedMultiplicityPanel, SWT.NONE);
					GridLayout firstMultiplicityGroupLayout = new GridLayout();
					firstMultiplicityGroupLayout.makeColumnsEqualWidth = true;
					firstMultiplicityGroup.setLayout(firstMultiplicityGroupLayout);
					RowData firstMultiplicityGroupData = new RowData();
					firstMultiplicityGroup.setLayoutData(firstMultiplicityGroupData);
					firstMultiplicityGroup.setText(Messages.AssocDialog_Multiplicity);
					
					firstMultiplicityCombo = new Combo(firstMultiplicityGroup, SWT.NONE);
					GridData firstMultiplicityComboData = new GridData();
					firstMultiplicityComboData.widthHint = 70;
					firstMultiplicityCombo.setLayoutData(firstMultiplicityComboData);
					// The items are suggestions only. The combo also accepts typed text, which
					// MultiplicityValidator checks before any converter parses it.
					firstMultiplicityCombo.setItems(new String[] { "0..1", "1..1", "0..*", "1..*" });
					firstMultiplicityCombo.setText("");
					firstMultiplicityCombo.addSelectionListener(new RefreshListener());

					firstMultiplicityGroup.setTabList(new Control[] {firstMultiplicityCombo});

					
					advancedNavigableButton = new Button(advancedMultiplicityPanel, SWT.CHECK | SWT.LEFT);
					advancedNavigableButton.setText("Navigable");
					// Starts checked; the navigable binding in bindSecondEnd then sets it from the
					// end.
					advancedNavigableButton.setSelection(true);

					advancedMultiplicityPanel.setTabList(new Control[] {firstMultiplicityGroup, advancedNavigableButton});
					advancedEndPanel.setTabList(new Control[]{basicKindGroup, advancedMultiplicityPanel});

					
					firstSubsetsPanel = new Composite(advancedFirstEndHolder, SWT.NONE);
					GridLayout firstSubsetsLayout = new GridLayout(2, false);
					firstSubsetsLayout.marginHeight = 3;
					firstSubsetsLayout.marginWidth = 0;
					firstSubsetsLayout.marginTop = 6;
					firstSubsetsPanel.setLayout(firstSubsetsLayout);
					firstSubsetsData = new GridData();
					firstSubsetsData.grabExcessHorizontalSpace = true;
					firstSubsetsData.horizontalAlignment = SWT.FILL;
					firstSubsetsData.verticalAlignment = SWT.TOP;
					firstSubsetsPanel.setLayoutData(firstSubsetsData);
					

					firstSubsetsButton = new Button(firstSubsetsPanel, SWT.PUSH);
					firstSubsetsButton.setText("Subsets...");
					GridData subsetsButtonData = new GridData();
					subsetsButtonData.grabExcessHorizontalSpace = false;
					subsetsButtonData.horizontalAlignment = SWT.FILL;
					firstSubsetsButton.setLayoutData(subsetsButtonData);
					
					
					// This action builds the change, and here it runs at once through
					// CommandRegistry rather than waiting for applyEdits. A CommandException is
					// rethrown unchecked, so on failure the text field is not refreshed.
					firstSubsetsButton.addSelectionListener(new AssociationPropertySection.SubsettedPropertiesAction() {
						
						@Override
						protected void execute(UmlCommand.Change change) {
							try {
								CommandRegistry.getInstance().executeChange(change, null);
							} catch (CommandRegistry.CommandException e) {
								throw new RuntimeException(e);
							}
							// Refreshes the text from the property after the change, so the field
							// reflects the subsetted properties the command left.
							firstSubsetsText.setText(joinNames(getProperty().getSubsettedProperties()));
						}
						
						@Override
						protected Property getProperty() {
							return firstProperty;
						}
						
						@Override
						protected Shell getShell() {
							return AssociationEditor.this.getShell();
						}

						
					});
					
					
					firstSubsetsText = new Text(firstSubsetsPanel, SWT.BORDER);
					firstSubsetsText.setText("");
					GridData subsetsTextData = new GridData();
					subsetsTextData.grabExcessHorizontalSpace = true;
					subsetsTextData.horizontalAlignment = SWT.FILL;
					firstSubsetsText.setLayoutData(subsetsTextData);
					// The first end may be missing, in which case the subsets text stays empty.
					if (firstProperty != null) {
						firstSubsetsText.setText(joinNames(firstProperty.getSubsettedProperties()));
					}

					

					firstRedefinesButton = new Button(firstSubsetsPanel, SWT.PUSH);
					firstRedefinesButton.setText("Redefines...");
					GridData redefinesButtonData = new GridData();
					redefinesButtonData.grabExcessHorizontalSpace = false;
					redefinesButtonData.horizontalAlignment = SWT.LEFT;
					firstRedefinesButton.setLayoutData(redefinesButtonData);
					firstRedefinesButton.addSelectionListener(new AssociationPropertySection.RedefinedPropertiesAction() {
						
						@Override
						protected void execute(UmlCommand.Change change) {
							try {
								CommandRegistry.getInstance().executeChange(change, null);
							} catch (CommandRegistry.CommandException e) {
								throw new RuntimeException(e);
							}
							// Same pattern as the subsets action: the change runs at once, and the
							// field is refilled from the redefined properties afterwards.
							firstRedefinesText.setText(joinNames(getProperty().getRedefinedProperties()));
						}
						
						@Override
						protected Property getProperty() {
							return firstProperty;
						}
						
						@Override
						protected Shell getShell() {
							return AssociationEditor.this.getShell();
						}

						
					});

					
					firstRedefinesText = new Text(firstSubsetsPanel, SWT.BORDER);
					firstRedefinesText.setText("");
					GridData redefinesTextData = new GridData();
					redefinesTextData.grabExcessHorizontalSpace = true;
					redefinesTextData.horizontalAlignment = SWT.FILL;
					firstRedefinesText.setLayoutData(redefinesTextData);
					if (firstProperty != null) {
						firstRedefinesText.setText(joinNames(firstProperty.getRedefinedProperties()));
					}

					


			// Second row, in the same eight-column order as the first row; bindFirstEnd binds its
			// editable controls to firstProperty.
			Label secondClassLabelTab = new Label(advancedTabPanel, SWT.NONE);
			GridData data4 = new GridData();
			secondClassLabelTab.setLayoutData(data4);
			secondClassLabelTab.setText(Messages.AssocDialog_Class);

			
			advancedSecondClassCombo = new Combo(advancedTabPanel, SWT.NONE);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			advancedSecondClassCombo.setLayoutData(data);
			advancedSecondClassCombo.setText("");
			// Read-only mirror: a binding in bindTopControls copies the text of
			// advancedFirstOfTypeCombo into it.
			advancedSecondClassCombo.setEnabled(false);

			Label secondHasLabelTab = new Label(advancedTabPanel, SWT.NONE);
			GridData data10 = new GridData();
			secondHasLabelTab.setLayoutData(data10);
			secondHasLabelTab.setText(Messages.AssocDialog_HasProperty);
			advancedSecondNameField = new Text(advancedTabPanel, SWT.BORDER);
			data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			advancedSecondNameField.setLayoutData(data);
			advancedSecondNameField.setText("");
			// The name field starts empty; bindFirstEnd fills it from firstProperty's name when
			// that end exists.
			advancedSecondNameField.addModifyListener(new RefreshListener());

			
			Label secondOfLabel = new Label(advancedTabPanel, SWT.NONE);
			GridData data5 = new GridData();
			secondOfLabel.setLayoutData(data5);
			secondOfLabel.setText(Messages.AssocDialog_OfType);
			advancedSecondTypeCombo = new Combo(advancedTabPanel, SWT.NONE);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			advancedSecondTypeCombo.setLayoutData(data);
			advancedSecondTypeCombo.setText("");
			// Read-only mirror of advancedFirstTypeCombo's text, which bindTopControls copies into
			// it.
			advancedSecondTypeCombo.setEnabled(false);

			
			advancedSecondMultipleButton = new Button(advancedTabPanel, SWT.CHECK | SWT.LEFT);
			data = new GridData();
			advancedSecondMultipleButton.setLayoutData(data);
			advancedSecondMultipleButton.setText(Messages.AssocDialog_Multiple);
			advancedSecondMultipleButton.addSelectionListener(new RefreshListener());

			secondQualifiersButton = new Button(advancedTabPanel, SWT.PUSH);
			secondQualifiersButton.setText("Qualifiers...");
			secondQualifiersData = new GridData();
			secondQualifiersButton.setLayoutData(secondQualifiersData);
			secondQualifiersButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					PropertyProvider propertyProvider = new PropertyProvider() {

						@Override
						public Property getProperty() {
							// Read when the dialog asks, so the dialog always gets the current
							// secondProperty.
							return secondProperty;
						}
						
					};
					
					QualifiersDialog qualifiersDialog = new QualifiersDialog(getShell(), propertyProvider);
					qualifiersDialog.open();
				}
				
			});
			
					// Full-width holder for the second end's aggregation, modifiers, multiplicity
					// and subsets panels, laid out like the first end's holder.
					advancedSecondEndHolder = new Composite(advancedTabPanel, SWT.NONE);
					advancedSecondEndData = new GridData();
					advancedSecondEndData.horizontalSpan = 8;
					advancedSecondEndData.horizontalAlignment = SWT.FILL;
					advancedSecondEndHolder.setLayoutData(advancedSecondEndData);
					GridLayout advancedSecondEndLayout = new GridLayout(2, false);
					advancedSecondEndHolder.setLayout(advancedSecondEndLayout);

					
					data = new GridData();
					data.horizontalAlignment = SWT.FILL;
					data.verticalAlignment = SWT.FILL;
					advancedAggregationPanel = new Composite(advancedSecondEndHolder, SWT.NONE);
					RowLayout advancedRightAggregationPanelRowLayout = new RowLayout(SWT.HORIZONTAL);
					advancedRightAggregationPanelRowLayout.fill = true;
					advancedAggregationPanel.setLayout(advancedRightAggregationPanelRowLayout);
					advancedAggregationPanel.setLayoutData(data);

					advancedKindGroup = new Group(advancedAggregationPanel, SWT.NONE);
					GridLayout advancedRightKindGroupLayout = new GridLayout();
					advancedRightKindGroupLayout.makeColumnsEqualWidth = true;
					advancedKindGroup.setLayout(advancedRightKindGroupLayout);
					RowData basicRightKindGroupData = new RowData();
					advancedKindGroup.setLayoutData(basicRightKindGroupData);
					advancedKindGroup.setText(Messages.AssocDialog_AggregationKind);
					
					advancedNoneButton = new Button(advancedKindGroup, SWT.RADIO | SWT.LEFT);
					GridData advancedRightNoneButtonData = new GridData();
					advancedNoneButton.setLayoutData(advancedRightNoneButtonData);
					advancedNoneButton.setText(Messages.AssocDialog_None);
					advancedNoneButton.setSelection(true);
					advancedNoneButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							secondAggregationSelector.select(0);
						}
					});
					
					
					advancedAggregationButton = new Button(advancedKindGroup, SWT.RADIO | SWT.LEFT);
					GridData advancedRightAggregationButtonData = new GridData();
					advancedAggregationButton.setLayoutData(advancedRightAggregationButtonData);
					advancedAggregationButton.setText(Messages.AssocDialog_Aggregation);
					advancedAggregationButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							secondAggregationSelector.select(1);
							// Mirror image of the first group's listeners. Picking aggregation
							// here calls firstAggregationSelector.selectButton(basicNoneButton)
							// unless the first group's none button is already selected.
							if (!basicNoneButton.getSelection()) {
								firstAggregationSelector.selectButton(basicNoneButton);
							}
						}
					});
					
					advancedCompositionButton = new Button(advancedKindGroup, SWT.RADIO | SWT.LEFT);
					GridData advancedRightCompositionButtonData = new GridData();
					advancedCompositionButton.setLayoutData(advancedRightCompositionButtonData);
					advancedCompositionButton.setText(Messages.AssocDialog_Composition);
					advancedCompositionButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							secondAggregationSelector.select(2);
							if (!basicNoneButton.getSelection()) {
								firstAggregationSelector.selectButton(basicNoneButton);
							}
						}
					});
					
					advancedKindGroup.setTabList(new Control[] {advancedNoneButton, advancedAggregationButton, advancedCompositionButton});
			
			
					
					secondModifiersGroup = new Group(advancedAggregationPanel, SWT.NONE);
					secondModifiersGroup.setText("Modifiers");
					secondModifiersGroup.setLayout(new GridLayout(1, true));
					secondModifiersGroup.setLayoutData(new RowData());
					
					secondDerivedButton = new Button(secondModifiersGroup, SWT.CHECK | SWT.LEFT);
					data = new GridData();
					secondDerivedButton.setLayoutData(data );
					secondDerivedButton.setText("Derived");
					// Starts checked; bindFirstEnd sets it from firstProperty's derived flag when
					// that end exists.
					secondDerivedButton.setSelection(true);

					secondDerivedUnionButton = new Button(secondModifiersGroup, SWT.CHECK | SWT.LEFT);
					data = new GridData();
					secondDerivedUnionButton.setLayoutData(data );
					secondDerivedUnionButton.setText("Derived Union");
					
					secondOrderedButton = new Button(secondModifiersGroup, SWT.CHECK | SWT.LEFT);
					data = new GridData();
					secondOrderedButton.setLayoutData(data );
					secondOrderedButton.setText("Ordered");
					
					secondUniqueButton = new Button(secondModifiersGroup, SWT.CHECK | SWT.LEFT);
					data = new GridData();
					secondUniqueButton.setLayoutData(data );
					secondUniqueButton.setText("Unique");
							
					secondModifiersGroup.setTabList(new Control[]{secondDerivedButton, secondDerivedUnionButton, secondUniqueButton});

					
					RowData basicEndPanelData = new RowData();
					// Named basic but placed in the advanced tab. It holds the second row's
					// multiplicity combo and navigable box, which bindFirstEnd binds to
					// firstProperty.
					basicEndPanel = new Composite(advancedAggregationPanel, SWT.NONE);
					RowLayout basicEndPanelRowLayout = new RowLayout(SWT.VERTICAL);
					basicEndPanelRowLayout.type = SWT.VERTICAL;
					basicEndPanelRowLayout.center = true;
					basicEndPanelRowLayout.spacing = 5;
					basicEndPanelRowLayout.marginTop = 0;
					basicEndPanel.setLayout(basicEndPanelRowLayout);
					basicEndPanel.setLayoutData(basicEndPanelData);

					basicMultiplicityGroup = new Group(basicEndPanel, SWT.NONE);
					GridLayout basicMultiplicityGroupLayout = new GridLayout();
					basicMultiplicityGroupLayout.makeColumnsEqualWidth = true;
					basicMultiplicityGroup.setLayout(basicMultiplicityGroupLayout);
					RowData basicMultiplicityGroupData = new RowData();
					basicMultiplicityGroup.setLayoutData(basicMultiplicityGroupData);
					basicMultiplicityGroup.setText(Messages.AssocDialog_Multiplicity);

					basicMultiplicityCombo = new Combo(basicMultiplicityGroup, SWT.NONE);
					GridData basicMultiplicityComboData = new GridData();
					basicMultiplicityComboData.widthHint = 70;
					basicMultiplicityCombo.setLayoutData(basicMultiplicityComboData);
					basicMultiplicityCombo.setItems(new String[] { "0..1", "1..1", "0..*", "1..*" });
					basicMultiplicityCombo.setText("");
					basicMultiplicityCombo.addSelectionListener(new RefreshListener());

					basicMultiplicityGroup.setTabList(new Control[] {basicMultiplicityCombo});

					basicNavigableButton = new Button(basicEndPanel, SWT.CHECK | SWT.LEFT);
					basicNavigableButton.setLayoutData(new RowData());
					basicNavigableButton.setSelection(true);
					basicNavigableButton.setText(Messages.AssocDialog_Navigable);

					basicEndPanel.setTabList(new Control[] {basicMultiplicityGroup, basicNavigableButton});

					
					secondSubsetsPanel = new Composite(advancedSecondEndHolder, SWT.NONE);
					GridLayout secondSubsetsLayout = new GridLayout(2, false);
					secondSubsetsLayout.marginHeight = 3;
					secondSubsetsLayout.marginWidth = 0;
					secondSubsetsLayout.marginTop = 6;
					secondSubsetsPanel.setLayout(secondSubsetsLayout);
					secondSubsetsData = new GridData();
					secondSubsetsData.grabExcessHorizontalSpace = true;
					secondSubsetsData.horizontalAlignment = SWT.FILL;
					secondSubsetsData.verticalAlignment = SWT.TOP;
					secondSubsetsPanel.setLayoutData(secondSubsetsData);

					secondSubsetsButton = new Button(secondSubsetsPanel, SWT.PUSH);
					secondSubsetsButton.setText("Subsets...");
					GridData secondSubsetsButtonData = new GridData();
					secondSubsetsButtonData.grabExcessHorizontalSpace = false;
					secondSubsetsButtonData.horizontalAlignment = SWT.FILL;
					secondSubsetsButton.setLayoutData(secondSubsetsButtonData);
					secondSubsetsButton.addSelectionListener(new AssociationPropertySection.SubsettedPropertiesAction() {

						@Override
						protected void execute(UmlCommand.Change change) {
							try {
								CommandRegistry.getInstance().executeChange(change, null);
							} catch (CommandRegistry.CommandException e) {
								throw new RuntimeException(e);
							}
							// The change has already run, so the field shows the second end's
							// subsetted properties as they are now.
							secondSubsetsText.setText(joinNames(getProperty().getSubsettedProperties()));
						}

						@Override
						protected Property getProperty() {
							return secondProperty;
						}

						@Override
						protected Shell getShell() {
							return AssociationEditor.this.getShell();
						}

					});

					secondSubsetsText = new Text(secondSubsetsPanel, SWT.BORDER);
					secondSubsetsText.setText("");
					GridData secondSubsetsTextData = new GridData();
					secondSubsetsTextData.grabExcessHorizontalSpace = true;
					secondSubsetsTextData.horizontalAlignment = SWT.FILL;
					secondSubsetsText.setLayoutData(secondSubsetsTextData);
					if (secondProperty != null) {
						secondSubsetsText.setText(joinNames(secondProperty.getSubsettedProperties()));
					}

					secondRedefinesButton = new Button(secondSubsetsPanel, SWT.PUSH);
					secondRedefinesButton.setText("Redefines...");
					GridData secondRedefinesButtonData = new GridData();
					secondRedefinesButtonData.grabExcessHorizontalSpace = false;
					secondRedefinesButtonData.horizontalAlignment = SWT.LEFT;
					secondRedefinesButton.setLayoutData(secondRedefinesButtonData);
					secondRedefinesButton.addSelectionListener(new AssociationPropertySection.RedefinedPropertiesAction() {

						@Override
						protected void execute(UmlCommand.Change change) {
							try {
								CommandRegistry.getInstance().executeChange(change, null);
							} catch (CommandRegistry.CommandException e) {
								throw new RuntimeException(e);
							}
							secondRedefinesText.setText(joinNames(getProperty().getRedefinedProperties()));
						}

						@Override
						protected Property getProperty() {
							return secondProperty;
						}

						@Override
						protected Shell getShell() {
							return AssociationEditor.this.getShell();
						}

					});

					secondRedefinesText = new Text(secondSubsetsPanel, SWT.BORDER);
					secondRedefinesText.setText("");
					GridData secondRedefinesTextData = new GridData();
					secondRedefinesTextData.grabExcessHorizontalSpace = true;
					secondRedefinesTextData.horizontalAlignment = SWT.FILL;
					secondRedefinesText.setLayoutData(secondRedefinesTextData);
					if (secondProperty != null) {
						secondRedefinesText.setText(joinNames(secondProperty.getRedefinedProperties()));
					} else {
						// Unlike the other three subsets and redefines fields, a missing end shows
						// "<null>" here instead of leaving the field empty.
						secondRedefinesText.setText("<null>");
					}

					// Tab order covers the aggregation group and the multiplicity panel; the
					// modifiers group is not listed.
					advancedAggregationPanel.setTabList(new Control[] {advancedKindGroup, basicEndPanel});
		}

		return advancedTabPanel;
	}

	/**
	 * Creates and answers the basic tab panel.
	 * 
	 * @return the created panel {@link Composite}.
	 */
	private Composite createBasicTab() {
		// Built lazily like the advanced tab; later calls return the cached inner panel.
		if (basicTabPanel == null) {
			// the panel's parent becomes the control of the tab item
			Composite panel = new Composite(tabFolder, SWT.NONE);
			panel.setLayout(new GridLayout());
			basicTabPanel = new Composite(panel, SWT.NONE);

			
			GridData data = new GridData();
			data.verticalAlignment = SWT.FILL;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			basicTabPanel.setLayoutData(data);
			// Seven columns: class label, class combo, has label, name field, of label, type combo
			// and Multiple box. The second end's row repeats the same order.
			GridLayout layout = new GridLayout(7, false);
			basicTabPanel.setLayout(layout);

			
			// Stored in the field that updateSummary relabels for interfaces and classes.
			firstClassLabel = new Label(basicTabPanel, SWT.NONE);
			GridData firstTypeLabelData = new GridData();
			firstClassLabel.setLayoutData(firstTypeLabelData);
			firstClassLabel.setText(Messages.AssocDialog_Class);

			
			basicFirstTypeCombo = new Combo(basicTabPanel, SWT.NONE);
			data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.BEGINNING;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			basicFirstTypeCombo.setLayoutData(data);
			basicFirstTypeCombo.setText(Messages.AssocDialog_Type);
			basicFirstTypeCombo.addSelectionListener(new RefreshListener());

			basicFirstPropertyLabel = new Label(basicTabPanel, SWT.NONE);
			GridData hasLabelData = new GridData();
			basicFirstPropertyLabel.setLayoutData(hasLabelData);
			basicFirstPropertyLabel.setText(Messages.AssocDialog_HasProperty);
			basicFirstNameField = new Text(basicTabPanel, SWT.BORDER);
			data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.BEGINNING;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			basicFirstNameField.setLayoutData(data);
			basicFirstNameField.setText("");
			// The text is set before the listener is added, so no summary update runs before
			// setTypes has created the viewers.
			basicFirstNameField.addModifyListener(new RefreshListener());

			
			basicSecondClassLabel = new Label(basicTabPanel, SWT.NONE);
			GridData ofLabelData = new GridData();
			basicSecondClassLabel.setLayoutData(ofLabelData);
			basicSecondClassLabel.setText(Messages.AssocDialog_OfType);
			basicSecondTypeCombo = new Combo(basicTabPanel, SWT.NONE);
			data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.BEGINNING;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			basicSecondTypeCombo.setLayoutData(data);
			basicSecondTypeCombo.setText(Messages.AssocDialog_Type);			
			basicSecondTypeCombo.addSelectionListener(new RefreshListener());


			
			firstMultipleButton = new Button(basicTabPanel, SWT.CHECK | SWT.LEFT);
			GridData multipleFirstData = new GridData();
			firstMultipleButton.setLayoutData(multipleFirstData);
			firstMultipleButton.setText(Messages.AssocDialog_Multiple);
			firstMultipleButton.addSelectionListener(new RefreshListener());

					
					
			secondClassLabel = new Label(basicTabPanel, SWT.NONE);
			GridData secondClassLabelData = new GridData();
			secondClassLabel.setLayoutData(secondClassLabelData);
			secondClassLabel.setText(Messages.AssocDialog_Class);

			
			secondClassCombo = new Combo(basicTabPanel, SWT.NONE);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			secondClassCombo.setLayoutData(data);
			secondClassCombo.setText("");
			// Disabled mirror of basicSecondTypeCombo's text, kept in step by a binding in
			// bindEndFields.
			secondClassCombo.setEnabled(false);

			secondHasLabel = new Label(basicTabPanel, SWT.NONE);
			GridData secondHasLabelData = new GridData();
			secondHasLabel.setLayoutData(secondHasLabelData);
			secondHasLabel.setText(Messages.AssocDialog_HasProperty);
			secondNameField = new Text(basicTabPanel, SWT.BORDER);
			data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			secondNameField.setLayoutData(data);
			secondNameField.setText("");
			secondNameField.addModifyListener(new RefreshListener());

			
			secondPropertyLabel = new Label(basicTabPanel, SWT.NONE);
			GridData ofTypeLabelData = new GridData();
			secondPropertyLabel.setLayoutData(ofTypeLabelData);
			secondPropertyLabel.setText(Messages.AssocDialog_OfType);
			secondTypeCombo = new Combo(basicTabPanel, SWT.NONE);
			data = new GridData();
			data.verticalAlignment = SWT.BEGINNING;
			data.horizontalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = false;
			data.widthHint = 130;
			secondTypeCombo.setLayoutData(data);
			secondTypeCombo.setText("");
			// Disabled mirror of basicFirstTypeCombo's text. bindEndFields links it only when
			// firstProperty exists.
			secondTypeCombo.setEnabled(false);

			
					
			secondMultipleButton = new Button(basicTabPanel, SWT.CHECK | SWT.LEFT);
			data = new GridData();
			secondMultipleButton.setLayoutData(data);
			secondMultipleButton.setText(Messages.AssocDialog_Multiple);
			secondMultipleButton.addSelectionListener(new RefreshListener());
		}

		return basicTabPanel;
	}

	/**
	 * Binds the controls of the advanced tab to the association ends, or disables them where an end is missing,
	 * and keeps the derived controls of the advanced tab in sync.
	 */
	private void bindTopControls() {
		// bindSecondEnd runs before bindFirstEnd. advancedFirstTypeCombo takes part in both:
		// bindSecondEnd uses it only to write secondProperty's class, while bindFirstEnd reads and
		// writes firstProperty's type through it, so its initial selection comes from
		// firstProperty.
		if (secondProperty != null) {
			bindSecondEnd();
		} else {
			// Each else branch disables the controls that the skipped bind method would fill from
			// the model. A combo whose only binding to that end writes a class stays enabled.
			disableControl(advancedFirstNameField);
			disableControl(advancedFirstOfTypeCombo);
			disableControl(advancedFirstMultipleButton);
			disableControl(advancedNavigableButton);
			disableControl(basicNoneButton);
			disableControl(basicAggregationButton);
			disableControl(basicCompositionButton);
			disableControl(firstMultiplicityCombo);
			disableControl(firstDerivedButton);
			disableControl(firstDerivedUnionButton);
			disableControl(firstUniqueButton);
			disableControl(firstOrderedButton);
		}

		if (firstProperty != null) {
			bindFirstEnd();
		} else {
			disableControl(advancedSecondNameField);
			disableControl(advancedFirstTypeCombo);
			disableControl(advancedSecondMultipleButton);
			disableControl(basicNavigableButton);
			disableControl(advancedNoneButton);
			disableControl(advancedAggregationButton);
			disableControl(advancedCompositionButton);
			disableControl(basicMultiplicityCombo);
			disableControl(secondDerivedButton);
			disableControl(secondDerivedUnionButton);
			disableControl(secondUniqueButton);
			disableControl(secondOrderedButton);
		}

		// Widget-to-widget links live in a context of their own, apart from bindingContext, so
		// updateModels in applyEdits does not run them. The mirror bindings call
		// updateTargetToModel to copy the current text at once. The Multiple links update both
		// ways: checking a box sets its combo to "0..*", and valid text whose upper bound is not 1
		// checks the box.
		DataBindingContext localBindingContext = new DataBindingContext();
		
		// the second type combo shows the text of the first class combo
		localBindingContext.bindValue(WidgetProperties.text().observe(advancedFirstTypeCombo),
				WidgetProperties.text().observe(advancedSecondTypeCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER))
				.updateTargetToModel();
		
		// the second class combo shows the text of the first type combo
		localBindingContext.bindValue(
				WidgetProperties.text().observe(advancedFirstOfTypeCombo),
				WidgetProperties.text().observe(advancedSecondClassCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER))
				.updateTargetToModel();

		// first multiple button and first multiplicity combo
		localBindingContext
				.bindValue(
						WidgetProperties.widgetSelection().observe(advancedFirstMultipleButton),
						WidgetProperties.text().observe(firstMultiplicityCombo),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_FORWARD)),
								new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_BACKWARD)).setAfterGetValidator(new MultiplicityValidator()));
	
		// second multiple button and second multiplicity combo
		localBindingContext
				.bindValue(
						WidgetProperties.widgetSelection().observe(advancedSecondMultipleButton),
						WidgetProperties.text().observe(basicMultiplicityCombo),
								new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_FORWARD)),
								new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_BACKWARD)).setAfterGetValidator(new MultiplicityValidator()));

	}

	/**
	 * Binds the first row of the advanced tab to the {@link #secondProperty second association end}.
	 */
	private void bindSecondEnd() {
		// Name
		bindingContext.bindValue(
				WidgetProperties.text(SWT.NONE).observe(advancedFirstNameField),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getNamedElement_Name()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)).updateModelToTarget();

		// Class
		bindingContext.bindValue(
				WidgetProperties.singleSelectionIndex().observe(
						advancedFirstTypeCombo),
						EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_Class()),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
								new TypeConverter(
										BidirectionalConverter.DIRECTION_FORWARD,
										advancedFirstTypeViewer)).setAfterGetValidator(
								new NotNullValidator()),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));
		
		// Type
		bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(advancedFirstOfTypeCombo),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getTypedElement_Type()), new UpdateValueStrategy(
						UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
								new TypeConverter(
										BidirectionalConverter.DIRECTION_FORWARD,
										advancedSecondTypeViewer)).setAfterGetValidator(new NotNullValidator()),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
							.setConverter(new TypeConverter(
									BidirectionalConverter.DIRECTION_BACKWARD,
										advancedSecondTypeViewer)).setAfterGetValidator(
								new NotNullValidator())).updateModelToTarget();
		
		// Multiple
		bindingContext.bindValue(WidgetProperties.widgetSelection().observe(advancedFirstMultipleButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
						new UpperBoundConverter(BidirectionalConverter.DIRECTION_FORWARD)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new UpperBoundConverter(BidirectionalConverter.DIRECTION_BACKWARD)))
								.updateModelToTarget();
		
		// Navigable
		NavigableConverter navigableConverter = new NavigableConverter(secondProperty);
		// The model side is an anonymous observable that reads isNavigable but ignores writes. The
		// ON_REQUEST widget-to-model strategy runs navigableConverter, whose convert calls
		// setIsNavigable, so the check box changes the end only when updateModels runs during
		// applyEdits.
		Binding navigableBinding = bindingContext.bindValue(WidgetProperties.widgetSelection().observe(advancedNavigableButton),
				new AbstractObservableValue() {
					@Override
					protected Object doGetValue() {
						// Read on every model-to-widget update, such as the explicit
						// updateModelToTarget call below.
						return secondProperty.isNavigable();
					}

					@Override
					protected void doSetValue(Object value) {
						// the navigable flag is set by the converter
					}

					@Override
					public Object getValueType() {
						// Boolean so that the value type matches the check box's selection
						// observable.
						return Boolean.class;
					}
				}, new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(navigableConverter),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
		// Set only after bindValue has returned, so nothing written during binding setup reaches
		// the end. From here on every conversion writes the flag.
		navigableConverter.initialized = true;
		// Both strategies are ON_REQUEST and do not synchronize on their own, so this call is what
		// sets the check box from the end.
		navigableBinding.updateModelToTarget();

		// aggregation
		bindingContext.bindValue(
					WidgetProperties.widgetSelection().observe(basicNoneButton),
					EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_Aggregation()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(
								new TrueValidator()).setConverter(
										new AggregationKindConverter(BidirectionalConverter.DIRECTION_FORWARD, 0)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new AggregationKindConverter(
										BidirectionalConverter.DIRECTION_BACKWARD,
										0))).updateModelToTarget();
		// Three bindings share the aggregation feature, one per radio button. On the widget side,
		// TrueValidator lets only a selected button through, so updateModels writes the literal of
		// the selected button. On the model side, only the button whose literal matches is
		// selected.
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(basicAggregationButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_Aggregation()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(
								new TrueValidator()).setConverter(
										new AggregationKindConverter(BidirectionalConverter.DIRECTION_FORWARD, 1)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new AggregationKindConverter(
										BidirectionalConverter.DIRECTION_BACKWARD,
										1))).updateModelToTarget();
		// Their order does not matter when writing: the radio group allows one selected button at
		// a time, and only that binding passes validation.
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(basicCompositionButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_Aggregation()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(
								new TrueValidator()).setConverter(
										new AggregationKindConverter(BidirectionalConverter.DIRECTION_FORWARD, 2)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new AggregationKindConverter(
										BidirectionalConverter.DIRECTION_BACKWARD,
										2))).updateModelToTarget();
		

		// The multiplicity combo is bound to the lower bound, the upper bound and the combined range.
				
		// lower
		bindingContext.bindValue(WidgetProperties.text().observe(firstMultiplicityCombo),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new MultiplicityValidator())
						.setConverter(new MultiplicityBoundConverter(0)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));
		// upper
		bindingContext.bindValue(WidgetProperties.text().observe(firstMultiplicityCombo),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new MultiplicityValidator())
						.setConverter(new MultiplicityBoundConverter(1)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));
		
		// multiplicity string
		bindingContext.bindValue(WidgetProperties.text().observe(firstMultiplicityCombo),
				new MultiplicityRangeValue(
						EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()),
						EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper())),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						).updateModelToTarget();
		
		// Derived
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(firstDerivedButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_IsDerived()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
				
		// Derived Union
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(firstDerivedUnionButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_IsDerivedUnion()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
		
		// Ordered
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(firstOrderedButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_IsOrdered()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
		
		// Unique
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(firstUniqueButton),
				EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_IsUnique()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
		

	}
	
	/**
	 * Binds the second row of the advanced tab to the {@link #firstProperty first association end}.
	 */
	private void bindFirstEnd() {

		// Type
		bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(advancedFirstTypeCombo),
				EMFObservables.observeValue(firstProperty,
						UMLPackage.eINSTANCE.getTypedElement_Type()),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
								new TypeConverter(BidirectionalConverter.DIRECTION_FORWARD, advancedFirstTypeViewer)).setAfterGetValidator(
										new NotNullValidator()),
										new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
												new TypeConverter(BidirectionalConverter.DIRECTION_BACKWARD, advancedFirstTypeViewer)).setAfterGetValidator(
														new NotNullValidator())).updateModelToTarget();

		// Name
		bindingContext.bindValue(WidgetProperties.text(SWT.NONE).observe(advancedSecondNameField),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getNamedElement_Name()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)).updateModelToTarget();

		// Class
		bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(advancedFirstOfTypeCombo),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_Class()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
						new TypeConverter(BidirectionalConverter.DIRECTION_FORWARD, advancedSecondTypeViewer)).setAfterGetValidator(
								new NotNullValidator()), new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));
		// Multiple
		bindingContext.bindValue(WidgetProperties.widgetSelection().observe(advancedSecondMultipleButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
						new UpperBoundConverter(BidirectionalConverter.DIRECTION_FORWARD)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new UpperBoundConverter(BidirectionalConverter.DIRECTION_BACKWARD)))
								.updateModelToTarget();
		// Navigable
		NavigableConverter navigableConverter = new NavigableConverter(firstProperty);
		// Same arrangement as the navigable binding in bindSecondEnd, here for firstProperty and
		// basicNavigableButton, which sits in the advanced tab despite its name.
		Binding navigableBinding = bindingContext.bindValue(WidgetProperties.widgetSelection().observe(basicNavigableButton),
				new AbstractObservableValue() {
					@Override
					protected Object doGetValue() {
						return firstProperty.isNavigable();
					}

					@Override
					protected void doSetValue(Object value) {
						// the navigable flag is set by the converter
					}

					@Override
					public Object getValueType() {
						return Boolean.class;
					}
				}, new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(navigableConverter),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
		navigableConverter.initialized = true;
		// Sets basicNavigableButton from firstProperty's current flag now that the converter
		// writes on later conversions.
		navigableBinding.updateModelToTarget();

		// aggregation
		bindingContext.bindValue(WidgetProperties.widgetSelection().observe(advancedNoneButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_Aggregation()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new TrueValidator()).setConverter(
						new AggregationKindConverter(BidirectionalConverter.DIRECTION_FORWARD, 0)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new AggregationKindConverter(BidirectionalConverter.DIRECTION_BACKWARD, 0))).updateModelToTarget();
		// Same three-button scheme as in bindSecondEnd, here over the advanced group and
		// firstProperty. Index 1 selects the aggregation literal and index 2, below, the
		// composition literal.
		bindingContext.bindValue(WidgetProperties.widgetSelection().observe(advancedAggregationButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_Aggregation()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new TrueValidator()).setConverter(
						new AggregationKindConverter(BidirectionalConverter.DIRECTION_FORWARD, 1)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new AggregationKindConverter(BidirectionalConverter.DIRECTION_BACKWARD, 1))).updateModelToTarget();
		bindingContext.bindValue(WidgetProperties.widgetSelection().observe(advancedCompositionButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_Aggregation()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new TrueValidator()).setConverter(
						new AggregationKindConverter(BidirectionalConverter.DIRECTION_FORWARD, 2)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
								new AggregationKindConverter(BidirectionalConverter.DIRECTION_BACKWARD, 2))).updateModelToTarget();

		// The multiplicity combo is bound to the lower bound, the upper bound and the combined range.
				
		// lower
		bindingContext.bindValue(WidgetProperties.text().observe(basicMultiplicityCombo),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new MultiplicityValidator())
						.setConverter(new MultiplicityBoundConverter(0)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));
		// upper
		bindingContext.bindValue(WidgetProperties.text().observe(basicMultiplicityCombo),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setAfterGetValidator(new MultiplicityValidator())
						.setConverter(new MultiplicityBoundConverter(1)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));
		
		// multiplicity string
		bindingContext.bindValue(WidgetProperties.text().observe(basicMultiplicityCombo),
				new MultiplicityRangeValue(
						EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()),
						EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper())),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						).updateModelToTarget();
		
		// Derived
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(secondDerivedButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_IsDerived()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
				
		// Derived Union
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(secondDerivedUnionButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_IsDerivedUnion()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
		
		// Ordered
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(secondOrderedButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_IsOrdered()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
		
		// Unique
		bindingContext.bindValue(
				WidgetProperties.widgetSelection().observe(secondUniqueButton),
				EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_IsUnique()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				).updateModelToTarget();
	}

	/**
	 * Binds the controls of the basic tab to the association ends, or disables them where an end is missing.
	 */
	private void bindEndFields() {
		// Local context for the basic tab's read-only mirror combos. Only bindingContext takes
		// part in applyEdits.
		DataBindingContext localBindingContext = new DataBindingContext();

		// In the basic tab, basicFirstTypeCombo writes secondProperty's class and reads and writes
		// firstProperty's type. basicSecondTypeCombo reads and writes secondProperty's type and
		// writes firstProperty's class. The class bindings are write-only with model-to-target
		// NEVER, so each combo's initial selection comes from an end's type.
		if (secondProperty != null) {
			// name
			bindingContext.bindValue(WidgetProperties.text(SWT.NONE).observe(basicFirstNameField),
					EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getNamedElement_Name()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)).updateModelToTarget();

			// Class
			bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(basicFirstTypeCombo),
					EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getProperty_Class()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
							new TypeConverter(BidirectionalConverter.DIRECTION_FORWARD, basicFirstTypeViewer)).setAfterGetValidator(
									new NotNullValidator()), new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));

			// Type
			bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(basicSecondTypeCombo),
					EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getTypedElement_Type()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
							new TypeConverter(BidirectionalConverter.DIRECTION_FORWARD, basicSecondTypeViewer)).setAfterGetValidator(
									new NotNullValidator()),
									new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
											new TypeConverter(BidirectionalConverter.DIRECTION_BACKWARD, basicSecondTypeViewer)).setAfterGetValidator(
													new NotNullValidator())).updateModelToTarget();

			// Multiple
			bindingContext.bindValue(
					WidgetProperties.widgetSelection().observe(firstMultipleButton),
					EMFObservables.observeValue(secondProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
							new UpperBoundConverter(BidirectionalConverter.DIRECTION_FORWARD)),
							new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
									new UpperBoundConverter(BidirectionalConverter.DIRECTION_BACKWARD))
									).updateModelToTarget();
		} else {
			// Both type combos are disabled here, so a missing second end also stops editing of
			// the first end's type and class in this tab.
			disableControl(basicFirstNameField);
			disableControl(basicFirstTypeCombo);
			disableControl(basicSecondTypeCombo);
			disableControl(firstMultipleButton);
		}

		// With the first end present, its name goes to secondNameField and its type to
		// basicFirstTypeCombo; the mirror into secondTypeCombo exists only in this branch.
		if (firstProperty != null) {
			// name
			bindingContext.bindValue(WidgetProperties.text(SWT.NONE).observe(secondNameField),
					EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getNamedElement_Name()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)).updateModelToTarget();

			// Type
			bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(basicFirstTypeCombo),
					EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getTypedElement_Type()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
							new TypeConverter(BidirectionalConverter.DIRECTION_FORWARD, basicFirstTypeViewer)).setAfterGetValidator(
									new NotNullValidator()),
									new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
											new TypeConverter(BidirectionalConverter.DIRECTION_BACKWARD, basicFirstTypeViewer)).setAfterGetValidator(
													new NotNullValidator())).updateModelToTarget();
			// the second type follows the first class
			localBindingContext.bindValue(WidgetProperties.text().observe(basicFirstTypeCombo),
					WidgetProperties.text().observe(secondTypeCombo), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER))
					.updateTargetToModel();
						
			// Class
			bindingContext.bindValue(WidgetProperties.singleSelectionIndex().observe(basicSecondTypeCombo),
					EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getProperty_Class()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
							new TypeConverter(BidirectionalConverter.DIRECTION_FORWARD, basicSecondTypeViewer)).setAfterGetValidator(
									new NotNullValidator()), new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER));

			// Multiple
			bindingContext.bindValue(
					WidgetProperties.widgetSelection().observe(secondMultipleButton),
					EMFObservables.observeValue(firstProperty, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(
							new UpperBoundConverter(BidirectionalConverter.DIRECTION_FORWARD)),
							new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
									new UpperBoundConverter(BidirectionalConverter.DIRECTION_BACKWARD))
									).updateModelToTarget();

		} else {
			// The same pair of type combos is disabled when the first end is missing, as in the
			// branch above.
			disableControl(secondNameField);
			disableControl(basicFirstTypeCombo);
			disableControl(basicSecondTypeCombo);
			disableControl(secondMultipleButton);
		}

		// the second class follows the first type
		localBindingContext.bindValue(WidgetProperties.text().observe(basicSecondTypeCombo),
				WidgetProperties.text().observe(secondClassCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER))
				.updateTargetToModel();
		
	}

	/**
	 * Disables the given {@link Control}.
	 * 
	 * @param control
	 *            the target control.
	 */
	private void disableControl(Control control) {
		control.setEnabled(false);
	}

	/**
	 * Creates a {@link ComboViewer} on the given combo that shows the given {@link Type}s.
	 * 
	 * @param combo
	 *            the {@link Combo} that is filled with the type data.
	 * @param types
	 *            {@link Type}s to display
	 * @return the created {@link ComboViewer} where these types are loaded in.
	 */
	private ComboViewer createTypeViewer(Combo combo, Type[] types) {
		ComboViewer typeViewer;
		typeViewer = new ComboViewer(combo);
		typeViewer.setContentProvider(new ArrayContentProvider());
		typeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast expects every element to be a NamedElement, as the Type arrays from
				// setTypes are. The text reads "name (qualified package name)", and String.valueOf
				// turns a null name into "null".
				final NamedElement namedElement = (NamedElement) element;
				final String name = namedElement.getName();
								
				return new StringBuilder(String.valueOf(name)).append(" (").append(namedElement.getNearestPackage().getQualifiedName()).append(")").toString();
			}
		});
		// ViewerComparator sorts the items by this label, so combo indexes follow label order and
		// not the order of the types array. TypeConverter therefore maps through labels and the
		// viewer's selection, never through array positions.
		typeViewer.setComparator(new ViewerComparator());
		typeViewer.add(types);
		// Adjusts how many rows the drop-down shows to the number of types, capped at
		// maxVisibleItems.
		limitVisibleItems(combo, types.length);
		return typeViewer;
	}

	/**
	 * Sets the {@link Type}s to choose from when selecting the classes and the types of the ends.
	 * 
	 * @param types
	 *            the types to choose from.
	 */
	void setTypes(Type[] types) {
		// One array feeds all four viewers, so every class and type combo offers the same types.
		// The combos must already exist, so this runs after createContents.
		basicFirstTypeViewer = createTypeViewer(basicFirstTypeCombo, types);
		basicSecondTypeViewer = createTypeViewer(basicSecondTypeCombo, types);
		advancedFirstTypeViewer = createTypeViewer(advancedFirstTypeCombo, types);
		// advancedSecondTypeViewer is attached to advancedFirstOfTypeCombo, the editable type
		// combo of the advanced first row.
		advancedSecondTypeViewer = createTypeViewer(advancedFirstOfTypeCombo, types);
	}

	/**
	 * Initializes bindings between the GUI and a model.
	 */
	void initializeBindings() {
		// Creates a new context on every call. disposeBindings disposes the current one.
		bindingContext = new DataBindingContext();
		// Name
		bindingContext.bindValue(WidgetProperties.text(SWT.NONE).observe(nameField),
				EMFObservables.observeValue(association, UMLPackage.eINSTANCE.getNamedElement_Name()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)).updateModelToTarget();

		// bindEndFields covers the basic tab and bindTopControls the advanced tab. Both register
		// their end bindings on bindingContext, so applyEdits pushes the values of both tabs.
		bindEndFields();

		bindTopControls();
		
		// keep the basic and the advanced tab in sync
		DataBindingContext localDataBindingContext = new DataBindingContext();
		// For a Combo, widget selection is the selected text. These POLICY_UPDATE pairs copy
		// choices between the tabs in both directions: basic with advanced first class, and below,
		// the Multiple boxes and the type combos.
		localDataBindingContext.bindValue(WidgetProperties.widgetSelection().observe(basicFirstTypeCombo),
				WidgetProperties.widgetSelection().observe(advancedFirstTypeCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE));
		localDataBindingContext.bindValue(WidgetProperties.widgetSelection().observe(firstMultipleButton),
				WidgetProperties.widgetSelection().observe(advancedFirstMultipleButton),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE));
		localDataBindingContext.bindValue(WidgetProperties.widgetSelection().observe(basicSecondTypeCombo),
				WidgetProperties.widgetSelection().observe(advancedFirstOfTypeCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE));
		localDataBindingContext.bindValue(WidgetProperties.widgetSelection().observe(secondMultipleButton),
				WidgetProperties.widgetSelection().observe(advancedSecondMultipleButton),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE));
		
		// Names sync on every SWT.Modify, so typing in either tab shows up in the other right
		// away.
		localDataBindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(basicFirstNameField),
				WidgetProperties.text(SWT.Modify).observe(advancedFirstNameField),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE));
		
		localDataBindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(secondNameField),
				WidgetProperties.text(SWT.Modify).observe(advancedSecondNameField),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE));
		
		// Cross links: the basic Multiple boxes also drive the advanced multiplicity combos, using
		// the same MultiplicityStringConverter and MultiplicityValidator pair as bindTopControls.
		localDataBindingContext.bindValue(WidgetProperties.widgetSelection().observe(firstMultipleButton),
				WidgetProperties.text().observe(firstMultiplicityCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_FORWARD)),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_BACKWARD)).setAfterGetValidator(new MultiplicityValidator()));

		localDataBindingContext.bindValue(WidgetProperties.widgetSelection().observe(secondMultipleButton),
				WidgetProperties.text().observe(basicMultiplicityCombo),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_FORWARD)),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new MultiplicityStringConverter(BidirectionalConverter.DIRECTION_BACKWARD)).setAfterGetValidator(new MultiplicityValidator()));				
		
		// Builds the first summary after all bindings have filled the widgets.
		updateSummary();
	}

	/**
	 * Creates the name row, the summary, and the basic and the advanced editing tabs of this editor.
	 */
	void createContents() {

		GridLayout dialogLayout = new GridLayout();
		// Eight columns; the name row, the summary and the tab folder each span all of them.
		dialogLayout.numColumns = 8;
		dialogLayout.verticalSpacing = 10;
		dialogLayout.marginTop = 5;
		dialogLayout.marginLeft = 5;
		dialogLayout.marginRight = 5;
		dialogLayout.marginBottom = 5;

		this.setLayout(dialogLayout);
		GridData thisData = new GridData();
		thisData.horizontalAlignment = SWT.FILL;
		thisData.verticalAlignment = SWT.FILL;
		thisData.grabExcessHorizontalSpace = true;
		thisData.grabExcessVerticalSpace = true;
		this.setLayoutData(thisData);
		{
			nameRowPanel = new Composite(this, SWT.NONE);
			GridLayout NameRowPanelLayout = new GridLayout();
			NameRowPanelLayout.numColumns = 2;
			NameRowPanelLayout.marginLeft = 0;

			nameRowPanel.setLayout(NameRowPanelLayout);
			GridData NameRowPanelData = new GridData();
			NameRowPanelData.horizontalSpan = 8;
			NameRowPanelData.horizontalAlignment = SWT.FILL;
			NameRowPanelData.grabExcessHorizontalSpace = true;
			nameRowPanel.setLayoutData(NameRowPanelData);
			{
				nameLabel = new Label(nameRowPanel, SWT.NONE);
				GridData nameLabelLayoutData = new GridData();
				nameLabel.setLayoutData(nameLabelLayoutData);
				nameLabel.setText(Messages.AssocDialog_AssocName);
			}
			{
				nameField = new Text(nameRowPanel, SWT.BORDER);
				nameField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			}
			// Only the name field takes part in tab traversal inside the name row.
			nameRowPanel.setTabList(new Control[] { nameField });
		}
		{
			summaryStyledText = new StyledText(this, SWT.WRAP);
			GridData summaryStyledTextLData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			summaryStyledTextLData.horizontalSpan = 8;
			summaryStyledText.setEditable(false);
			// Read-only and disabled, drawn on the widget background colour, so the summary reads
			// like a label; updateSummary sets its text and bold ranges.
			summaryStyledText.setEnabled(false);
			summaryStyledText.setLayoutData(summaryStyledTextLData);
			summaryStyledText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		{
			tabFolder = new TabFolder(this, SWT.SINGLE);
			GridData tabFolderLData = new GridData();
			tabFolderLData.horizontalSpan = 8;
			tabFolderLData.horizontalAlignment = SWT.FILL;
			tabFolder.setLayoutData(tabFolderLData);
			{
				basicTabItem = new TabItem(tabFolder, SWT.NONE);
				basicTabItem.setText(Messages.AssocDialog_Basic);
			}
			{
				advancedTabItem = new TabItem(tabFolder, SWT.NONE);
				advancedTabItem.setText(Messages.AssocDialog_Advanced);
			}
			// Tab changes go through showTab, so the hidden panel is excluded from layout and the
			// shell is fitted again.
			tabFolder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					showTab(tabFolder.getSelectionIndex());
				}
			});
			// Each tab item's control is the outer panel, the parent of the inner panel that the
			// create method returns.
			basicTabItem.setControl(createBasicTab().getParent());
			advancedTabItem.setControl(createAdvancedTab().getParent());
		}
		// The selectors need the radio buttons, which exist only after createAdvancedTab has run,
		// so this call comes after both tabs.
		createAggregationSelectors();
		// Starts on the basic tab. showTab fits the shell itself, and fitShell runs once more
		// after it.
		showTab(0);
		fitShell();
	}

	/**
	 * Creates the {@link #firstAggregationSelector} and the {@link #secondAggregationSelector} instances.
	 */
	private void createAggregationSelectors() {
		// The null checks make repeated calls keep the existing selectors.
		if (firstAggregationSelector == null) {
			firstAggregationSelector = new AggregationSelector(basicNoneButton, basicAggregationButton, basicCompositionButton);
		}
		if (secondAggregationSelector == null) {
			secondAggregationSelector = new AggregationSelector(advancedNoneButton, advancedAggregationButton, advancedCompositionButton);
		}
	}

	/**
	 * Shows the panel in the given <i>tab position index</i> starting at <tt>0</tt> and hides all other panels in
	 * the tab.
	 * 
	 * @param index
	 *            the 0-based tab panel index in range <tt>[0 .. n-1]</tt>.
	 */
	private void showTab(int index) {
		tabFolder.setSelection(index);
		// The create methods return the cached inner panels here. The variable named advancedData
		// first holds the basic panel's data. Index 1 excludes the basic panel and includes the
		// advanced one, and index 0 does the reverse.
		GridData advancedData = (GridData) createBasicTab().getLayoutData();
		advancedData.exclude = index != 0;
		(advancedData = (GridData) createAdvancedTab().getLayoutData()).exclude = index == 0;
		// Lays out the folder again with the new exclude flags before the shell is fitted to the
		// visible panel.
		tabFolder.layout();
		fitShell();
	}

	/**
	 * Applies the bound changes to the model in a single operation.
	 */
	void applyEdits() {
		// Without initializeBindings there is nothing to apply. All widget-to-model bindings are
		// pushed inside one UmlCommand run through CommandRegistry. A failure is logged and not
		// rethrown.
		if (bindingContext != null) {
			try {
				CommandRegistry.getInstance().executeOperation(new UmlCommand<UmlCommand.Change>("Edit association", null) {

					@Override
					protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
						// updateModels runs every binding in bindingContext from widget to model.
						// This is when the ON_REQUEST strategies, their validators and their
						// converters take effect, including NavigableConverter's write.
						bindingContext.updateModels();
						return Status.OK_STATUS;
					}

				}, null, ErrorLogger2.getInstance());
			} catch (Exception ex) {
				UmlLabLogger.getInstance()
						.log("Failed to apply the changes from the \"edit association\" dialog.", ex, new Object[0]);
			}
		}
	}

	/**
	 * Updates the summary {@link StyledText}.
	 * 
	 * @return the updated text.
	 */
	private String updateSummary() {
		// ComboViewer.getElementAt returns null for an index outside the items, including -1 when
		// nothing is selected. Then the method returns "" and leaves the previous summary text in
		// place.
		Type source = (Type) basicFirstTypeViewer.getElementAt(basicFirstTypeCombo.getSelectionIndex());
		Type target = (Type) basicSecondTypeViewer.getElementAt(basicSecondTypeCombo.getSelectionIndex());
		if (source == null || target == null) {
			return "";
		}

		// The caption changes only for an Interface or a Class; any other Type keeps the current
		// caption. The equals checks skip setting a text that is already shown.
		if (source instanceof org.eclipse.uml2.uml.Interface && !firstClassLabel.getText().equals(Messages.Interface)) {
			firstClassLabel.setText(Messages.Interface);
		} else if (source instanceof org.eclipse.uml2.uml.Class && !firstClassLabel.getText().equals(Messages.AssocDialog_Class)) {
			firstClassLabel.setText(Messages.AssocDialog_Class);
		}
		if (target instanceof org.eclipse.uml2.uml.Interface && !secondClassLabel.getText().equals(Messages.Interface)) {
			secondClassLabel.setText(Messages.Interface);
		} else if (target instanceof org.eclipse.uml2.uml.Class && !secondClassLabel.getText().equals(Messages.AssocDialog_Class)) {
			secondClassLabel.setText(Messages.AssocDialog_Class);
		}

		// The multiple flags come from the visible tab; the links in initializeBindings keep both
		// tabs' boxes equal.
		boolean isBasicTab = tabFolder.getSelectionIndex() == 0 ? true : false;

		boolean isSourceMultiple = isBasicTab ? firstMultipleButton.getSelection()
				: advancedFirstMultipleButton.getSelection();
		boolean isTargetMultiple = isBasicTab ? secondMultipleButton.getSelection()
				: advancedSecondMultipleButton.getSelection();

		String srcLabel = source instanceof org.eclipse.uml2.uml.Interface ? Messages.Interface
				: Messages.AssocDialog_Class;

		String src = source.getName();
		String srcMultiple = isSourceMultiple ? Messages.AssocDialog_Multiple : Messages.AssocDialog_One;
		// When the source end is multiple, the target name is pluralized by StringUtils. srcType
		// does the same below for a multiple target end.
		String tgt = isSourceMultiple ? StringUtils.pluralize(target.getName()) : target.getName();
		// Property names always come from the basic fields; the name links in initializeBindings
		// copy the advanced fields into them.
		String tgtLabel = basicFirstNameField.getText();

		String srcTypeLabel = target instanceof org.eclipse.uml2.uml.Interface ? Messages.Interface
				: Messages.AssocDialog_Class;
		String tgtType = target.getName();
		String tgtMultiple = isTargetMultiple ? Messages.AssocDialog_Multiple : Messages.AssocDialog_One;
		String srcType = isTargetMultiple ? StringUtils.pluralize(source.getName()) : source.getName();
		String tgtTypeLabel = secondNameField.getText();

		// NLS.bind fills the placeholders {0} to {9} of the message with these ten strings, in
		// array order.
		String text = NLS.bind(Messages.AssocDialog_Summary, //
				new String[] { srcLabel, src, srcMultiple, tgt, tgtLabel, srcTypeLabel, tgtType, tgtMultiple, srcType,
						tgtTypeLabel });

		summaryStyledText.setText(text);

		// Bold ranges come from searching the filled text left to right, each search starting
		// where the previous match began. So if src starts at offset 4, the search for srcMultiple
		// starts at 4, and a word that occurs twice is bolded at the later occurrence. An empty
		// name field matches at the current position and gives a zero-length range.
		int index = 0;
		index += srcLabel.length();
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(src), src.length(), null, null, SWT.BOLD));
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(srcMultiple, index),
				srcMultiple.length(), null, null, SWT.BOLD));
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(tgt, index), tgt.length(), null, null,
				SWT.BOLD));
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(tgtLabel, index), tgtLabel.length(), null,
				null, SWT.BOLD));
		// Advances past the length of the target's caption before searching for the target type's
		// name.
		index += srcTypeLabel.length();
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(tgtType, index), tgtType.length(), null,
				null, SWT.BOLD));
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(tgtMultiple, index),
				tgtMultiple.length(), null, null, SWT.BOLD));
		summaryStyledText.setStyleRange(new StyleRange(index = text.indexOf(srcType, index), srcType.length(), null,
				null, SWT.BOLD));
		summaryStyledText.setStyleRange(new StyleRange(text.indexOf(tgtTypeLabel, index), tgtTypeLabel.length(), null,
				null, SWT.BOLD));

		// Lays the composite out again so the height of the wrapped summary follows the new text.
		layout(true);
		return summaryStyledText.getText();
	}

	/**
	 * Sets the number of visible items of the given {@code combo} to the number of items available in it,
	 * limited to {@link #maxVisibleItems} items.
	 * 
	 * @param combo
	 *            the {@link Combo} UI control.
	 * @param availableItemsCount
	 *            the number of items in the {@code combo}.
	 */
	private void limitVisibleItems(Combo combo, int availableItemsCount) {
		// Changes the count only when it differs from the number of items. With 12 items the count
		// becomes 10, the cap; with 7 items it becomes 7; a count of 15 with 3 items drops to 3;
		// an equal count stays as it is.
		if (combo.getVisibleItemCount() < availableItemsCount) {
			if (availableItemsCount > maxVisibleItems) {
				combo.setVisibleItemCount(maxVisibleItems);
			} else {
				combo.setVisibleItemCount(availableItemsCount);
			}
		} else if (combo.getVisibleItemCount() > availableItemsCount) {
			combo.setVisibleItemCount(availableItemsCount);
		}
	}

	/**
	 * Two-step contract for a property section: createControl builds its widgets under a parent,
	 * and bindControls later binds them into a context the caller supplies, for a model element of
	 * type T.
	 */
	public static interface PropertySection<T extends Element> {

		public Composite createControl(Composite parent);

		public void bindControls(DataBindingContext bindingContext, T element);
	}

}
