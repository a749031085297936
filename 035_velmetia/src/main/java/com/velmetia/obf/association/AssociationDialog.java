/*
 * Edits a UML association and its two member ends in an SWT composite with a basic and an advanced
 * tab, backed by JFace and EMF data binding. The caller builds the widgets with createControls,
 * fills the class and type combos with setTypes, and then calls initBindings, which binds the
 * widgets to the association name and to endOne and endTwo. Every binding to the model pushes
 * widget values only on request, so bound properties change only when updateModels pushes them
 * inside an "Edit association" command run by OperationExecutor. Further binding contexts link
 * widgets to each other: disabled combos echo their editable partners, the two tabs share
 * selections, and the Multiple checkboxes track the multiplicity combos. Small converters and
 * validators translate between widget values (indices, booleans, text) and model values (types,
 * bounds, aggregation kinds), and RefreshListener rebuilds the bolded summary sentence after each
 * edit.
 */
package com.velmetia.obf.association;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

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
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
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
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.EmfField;
import com.velmetia.obf.propertysections.AssociationQualifiersSection;

/**
 * A configuration dialog for UMLAssociations.
 * The dialog builds on emf and jface databinding.
 */
@SuppressWarnings("unchecked")
public class AssociationDialog extends Composite
{
	/**
	 * Two-step contract for a section of the dialog: createControl returns a composite built under
	 * parent, and bindModel receives a binding context and the UML element to bind to.
	 */
	public static interface SectionBuilder<T extends Element>
	{
		Composite createControl(Composite parent);
		void bindModel(DataBindingContext bindingContext, T element);
	}
	
	/**
	 * Label before the upper basic class combo; updateSummary switches its text between
	 * Messages.Interface and Messages.AssocDialog_Class to match the selected element.
	 */
	private Label basicClassLabel;
	private Button rightCompositionButton;
	private Composite rightOptionsPanel;
	private Button rightAggregationButton;
	private Button rightNoneButton;
	private Group rightAggregationGroup;
	private Button leftCompositionButton;
	private Button leftAggregationButton;
	private Button leftNoneButton;
	private Group leftAggregationGroup;
	private Button basicEndOneMultipleButton;
	/**
	 * Disabled combo in the lower basic row; when endOne exists, a local binding in
	 * bindBasicControls copies basicEndTwoClassComboA's text into it.
	 */
	private Combo basicEndOneTypeCombo;
	private Combo leftMultiplicityCombo;
	private Label assocNameLabel;
	private Composite assocNamePanel;
	private Group leftMultiplicityGroup;
	private Text associationNameText;
	private TabItem basicTab;
	private TabItem advancedTab;
	private Composite leftOptionsPanel;
	private StyledText summaryText;
	private Label basicEndOneOfTypeLabel;
	private Text basicEndOneNameText;
	private Label basicEndOneHasPropertyLabel;
	/**
	 * Disabled combo in the lower basic row whose text a local binding copies from
	 * basicEndOneTypeComboB.
	 */
	private Combo basicEndTwoClassCombo;
	private Label basicEndTwoClassLabel;
	private Button basicEndTwoMultipleButton;
	private TabFolder tabFolder;
	private Button rightNavigableButton;
	private Composite rightMultiplicityPanel;
	private Button leftNavigableButton;
	private Composite leftMultiplicityPanel;
	private Combo rightMultiplicityCombo;
	private Group rightMultiplicityGroup;
	/**
	 * Editable type combo of the upper basic row, backed by basicTypeViewer; it carries endTwo's
	 * type in both directions and writes endOne's owning class.
	 */
	private Combo basicEndOneTypeComboB;
	private Label basicEndTwoOfTypeLabel;
	private Text basicEndTwoNameText;
	private Label basicEndTwoHasPropertyLabel;
	/**
	 * Editable class combo of the upper basic row, backed by basicClassViewer; it writes endTwo's
	 * owning class and carries endOne's type in both directions.
	 */
	private Combo basicEndTwoClassComboA;
	private GridData qualifiersGridData;
	/**
	 * Advanced twin of basicEndOneClassComboA's role: it writes endTwo's owning class, carries
	 * endOne's type in both directions and echoes its text into advancedEndTwoTypeCombo.
	 */
	private Combo advancedEndOneClassCombo;
	/**
	 * Bound to endTwo's name and cross-bound to basicEndTwoNameText.
	 */
	private Text advancedEndOneNameText;
	/**
	 * Carries endTwo's type in both directions, writes endOne's owning class and echoes its text
	 * into advancedEndTwoClassCombo.
	 */
	private Combo advancedEndOneTypeCombo;
	/**
	 * Linked to endTwo's upper bound, to leftMultiplicityCombo and to basicEndTwoMultipleButton.
	 */
	private Button advancedEndOneMultipleButton;
	/**
	 * Disabled lower-row combo that shows the text of advancedEndOneTypeCombo.
	 */
	private Combo advancedEndTwoClassCombo;
	/**
	 * Bound to endOne's name and cross-bound to basicEndOneNameText.
	 */
	private Text advancedEndTwoNameText;
	/**
	 * Disabled lower-row combo that shows the text of advancedEndOneClassCombo.
	 */
	private Combo advancedEndTwoTypeCombo;
	/**
	 * Linked to endOne's upper bound, to rightMultiplicityCombo and to basicEndOneMultipleButton.
	 */
	private Button advancedEndTwoMultipleButton;
	/**
	 * First member end of the association, or null when it has none; the right-hand advanced
	 * options and the lower basic row edit it.
	 */
	private Property endOne;
	/**
	 * Second member end, or null when there are fewer than two; the left-hand advanced options and
	 * the name, type and Multiple controls of the upper basic row edit it.
	 */
	private Property endTwo;
	
	/**
	 * Turns multiplicity text into one bound: index 0 takes the lower and index 1 the upper
	 * element of the array from Cardinality.parseBounds. It always runs forward from String to
	 * Integer, so it serves only the widget-to-model side of the lower and upper bindings, whose
	 * model-to-widget side is POLICY_NEVER.
	 */
	protected final class IndexedBoundConverter extends BidirectionalConverter
	{
		private int index;
		
		protected IndexedBoundConverter(int index){
			super(BidirectionalConverter.FORWARD, String.class, Integer.class);
			this.index = index;
		}
		
		/**
		 * Reverse helper: -1 becomes "*", any other bound its decimal text, so 3 gives "3".
		 */
		String formatBound(Integer bound){
			switch(bound)
			{
				case -1: return "*";
				default: return bound.toString();
			}
		}
		
		/**
		 * Passes true as second argument to parseBounds, as every parseBounds call in this class
		 * does, and returns the element at this.index.
		 */
		Integer parseBound(String multiplicity)
		{
			try{ return Cardinality.parseBounds(multiplicity, true)[this.index]; }
			catch(ParseException ex)
			{
				ex.printStackTrace();
				// A parse failure prints the stack trace and yields -1, the same value formatBound
				// shows as "*". MultiplicityStringValidator rejects unparsable text before the
				// conversion, so the bound bindings do not reach this branch.
				return -1;
			}
		}

		Object forwardConvert(Object bound){ 
			return parseBound((String) bound); 
		}
		
		Object reverseConvert(Object multiplicity){ 
			return formatBound((Integer) multiplicity); 
		}
	}
	
	/**
	 * Ties one radio button to one aggregation kind. Three instances, for values 0, 1 and 2
	 * through AggregationKind.get, serve the None, Aggregation and Composition buttons of an end,
	 * all bound to the same aggregation feature. Reverse conversion selects the button only when
	 * the model kind equals this instance's kind; forward conversion sees only a selected button,
	 * because TrueValidator cancels false before conversion runs.
	 */
	protected final class AggregationKindConverter extends BidirectionalConverter
	{
		private final AggregationKind kind;
		
		protected AggregationKindConverter(int direction, int kind)
		{
			super(direction, Boolean.class, AggregationKind.class);
			// AggregationKind.get maps 0 to NONE, 1 to SHARED and 2 to COMPOSITE.
			this.kind = AggregationKind.get(kind);
		}
		
		Boolean matchesKind(AggregationKind k)
		{
			// Identity comparison is enough because EMF enum literals are singletons.
			if(this.kind == k) return true;
			return false;
		}
		
		AggregationKind toKind(Boolean isSelected)
		{
			if(isSelected) return this.kind;
			throw new RuntimeException("AfterGetValidator failed to filter value update");
		}
		
		Object forwardConvert(Object selected) { return toKind((Boolean) selected); }
		Object reverseConvert(Object kind) { return matchesKind((AggregationKind) kind); }
	}
	
	/**
	 * Converts between a combo selection index and the Type shown there, using the ComboViewer
	 * that fills the combo. Reverse conversion searches the type's label in the combo items and
	 * yields -1 if it is absent. Forward conversion yields null for a negative index and otherwise
	 * returns the first element of the viewer's current selection, so only the sign of the index
	 * matters.
	 */
	protected final class TypeSelectionConverter extends BidirectionalConverter
	{
		private final ComboViewer typeViewer;
		
		protected TypeSelectionConverter(int direction, ComboViewer typeViewer){
			super(direction, Integer.class, Type.class);
			this.typeViewer = typeViewer;
		}
		
		/**
		 * The lookup goes by label text, so two types with the same name and the same package
		 * qualified name both map to the first such item.
		 */
		Integer indexOfType(Type type){
			String typeName=((ILabelProvider)this.typeViewer.getLabelProvider()).getText(type);
			return this.typeViewer.getCombo().indexOf(typeName);
		}
		
		Type typeAt(Integer index)
		{
			if(index < 0) return null;
			
			ISelection s = this.typeViewer.getSelection();
			if(s instanceof IStructuredSelection)
			{
				Object o = ((IStructuredSelection) s).iterator().next();
				if(o instanceof Type) return (Type) o;
			}
			
			// Reached when the selection is not structured or its first element is not a Type.
			throw new RuntimeException("Failed to obtain the Type instance for the given index: " + index);
		}
		
		Object forwardConvert(Object index) { return typeAt((Integer) index); }
		Object reverseConvert(Object type) { return indexOfType((Type) type); }
	}
	
	/**
	 * Links a Multiple checkbox (Boolean) to multiplicity combo text (String). Forward conversion
	 * always writes lower bound 0: checking gives "0..*" and unchecking "0..1". Reverse conversion
	 * parses the text and checks the box when the parsed upper bound is anything but 1. Unparsable
	 * text prints the stack trace and unchecks the box, but the bindings put
	 * MultiplicityStringValidator in front of the reverse converter, which cancels such text
	 * first.
	 */
	private final class MultiplicityConverter extends BidirectionalConverter
	{
		private MultiplicityConverter(int direction){ super(direction, Boolean.class, String.class); }
		
		Boolean parseMultiplicity(String multiplicity)
		{
			try{
				Integer[] bounds = Cardinality.parseBounds(multiplicity, true);
				return (bounds[1] != 1);
			}
			catch(ParseException ex)
			{
				ex.printStackTrace();
			}
			
			return false;
		}
		
		String formatMultiplicity(Boolean deepMultiplicity){ 
			return (deepMultiplicity)?"0..*":"0..1"; 
		}
		
		Object forwardConvert(Object multiplicity) { return formatMultiplicity((Boolean)multiplicity); }
		Object reverseConvert(Object deepMultiplicity){ return parseMultiplicity((String) deepMultiplicity); }
	}

	/**
	 * Links a Multiple checkbox to an upper bound. Forward: checked gives -1, unchecked gives 1.
	 * Reverse: a bound of 0 or less checks the box, so -1 and 0 show checked, while 1 and 5 show
	 * unchecked, and an unchecked box converts forward to 1 again.
	 */
	protected final class UpperBoundConverter extends BidirectionalConverter
	{
		protected UpperBoundConverter(int direction){ super(direction, Boolean.class, Integer.class); }
		
		Boolean isUnbounded(Integer bound)
		{
			if(bound <= 0)
			{
				return true;
			}
			
			return false;
		}
		
		Integer toUpperBound(Boolean multiple)
		{
			if(multiple)
			{
				return -1;
			}
			
			return 1;
		}
		
		Object forwardConvert(Object bound) { return toUpperBound((Boolean) bound); }
		Object reverseConvert(Object bound){ return isUnbounded((Integer) bound); }
	}
	
	/**
	 * Base of the converters above: each instance serves one direction, fixed at construction.
	 * With FORWARD it converts X to Y through forwardConvert; with BACKWARD it converts Y to X
	 * through reverseConvert. The from and to types given to Converter swap the same way, so
	 * UpdateValueStrategy sees the types of the direction in use.
	 */
	protected abstract class BidirectionalConverter<X, Y> extends Converter
	{
		protected final int direction;
		
		/**
		 * Only FORWARD is tested in the ternaries below, so any other direction value acts as
		 * BACKWARD.
		 */
		public static final int FORWARD=1, BACKWARD=2;
		private final Class<X> sourceClass;
		private final Class<Y> targetClass;
		
		private BidirectionalConverter(int direction, Class<X> cx, Class<Y> cy)
		{
			super(
				((direction==FORWARD)?cx:cy), 
				((direction==FORWARD)?cy:cx));
			this.direction = direction;
			this.sourceClass = cx;
			this.targetClass = cy;
		}

		abstract Object reverseConvert(Y y);
		public Object convert(Object o)
		{
			try
			{
				// The cast to the declared class turns input of the wrong class into a
				// ClassCastException, which is caught below.
				return (this.direction==FORWARD)
					?forwardConvert(sourceClass.cast(o))
					:reverseConvert(this.targetClass.cast(o));
			}
			catch(ClassCastException ex)
			{
				ex.printStackTrace();
			}
			// Reached only after such a cast failure; the binding then receives null.
			return null;
		}

		abstract Object forwardConvert(X x);

		public Class<?> getInputType() {
			return (direction == FORWARD)?sourceClass:targetClass;
		}

		public Class<?> getToType() {
			return (direction == FORWARD)?targetClass:sourceClass;
		}

		/**
		 * Answers the same class as getInputType.
		 */
		public Object getFromType(){
			return getInputType();
		}

	}

	/**
	 * Accepts only a String of length one or more; null, other types and an empty string give
	 * CANCEL_STATUS.
	 */
	protected final class NonEmptyStringValidator implements IValidator
	{
		public IStatus validate(Object o){
			if(null != o && o instanceof String && ((String)o).length() > 0)
			{
				return Status.OK_STATUS;
			}

			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Derived observable that formats an end's bounds as "lower..upper". ComputedValue tracks the
	 * observables read inside calculate, so a change to either bound recomputes the text and the
	 * model-to-target binding in bindEndOne or bindEndTwo refreshes the multiplicity combo.
	 * Example: lower 1 and upper -1 give "1..*", lower 0 and upper 1 give "0..1".
	 */
	protected final class MultiplicityRangeValue extends ComputedValue
	{
		private IObservableValue lowerValue;
		private IObservableValue upperValue;
		
		protected MultiplicityRangeValue(IObservableValue lower, IObservableValue upper)
		{
			this.lowerValue = lower;
			this.upperValue = upper;
		}

		@Override
		protected Object calculate() {
			Object ubnd = this.upperValue.getValue();
			// The unlimited upper bound -1 is swapped for "*" before concatenation.
			if(ubnd.equals(-1))
			{
				ubnd="*";
			}
			return lowerValue.getValue() + ".." + ((ubnd.equals(-1))?"*":ubnd);
		}
	}

	/**
	 * Checks multiplicity text before conversion. Null, non-String, empty and text that
	 * Cardinality.parseBounds rejects all give CANCEL_STATUS, which stops the binding from passing
	 * the value on; only parsable text returns OK.
	 */
	private final class MultiplicityStringValidator implements IValidator {
		@Override
		public IStatus validate(Object o)
		{
			try
			{
				if(null == o)
				{
					return Status.CANCEL_STATUS;
				}

				String multiplicity = (String) o;
				if(0 == multiplicity.length()) {
					return Status.CANCEL_STATUS;
				}

				// Parsed only as a check; the result is discarded and the converter parses the
				// text again.
				Cardinality.parseBounds(multiplicity, true);
			}
			catch (ClassCastException ex){
				// Target is not a string
				return Status.CANCEL_STATUS;
			}
			catch (ParseException px){
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	}

	/**
	 * Identity converter for Booleans whose side effect writes navigability: once initialized is
	 * true, converting a Boolean calls setIsNavigable on the given property. It sits on the
	 * widget-to-model side of a binding whose model observable ignores writes, so the property
	 * changes only through this call when the binding is pushed.
	 */
	private static final class NavigableConverter extends Converter
	{
		/**
		 * False while the binding is created; until then convert passes values through without
		 * touching the property.
		 */
		private boolean initialized=false;
		private final Property navigableProperty;
		private NavigableConverter(Property navigableProperty)
		{
			super(Boolean.class, Boolean.class);
			this.navigableProperty = navigableProperty;
		}
		
		@Override
		public Object convert(Object fromObject){
			if(!initialized)
			{
				return fromObject;
			}

			if(fromObject instanceof Boolean)
			{
				// The only place where the dialog writes navigability.
				this.navigableProperty.setIsNavigable((Boolean)fromObject);
				return fromObject;
			}
			
			// Only after initialization does input other than a Boolean throw; before it, any
			// value passes through.
			throw new IllegalStateException(NavigableConverter.class.getSimpleName()+" can only handle boolean values.");
		}

		@Override
		public Object getFromType(){ return Boolean.class; }

		@Override
		public Object getToType(){ return Boolean.class; }
	}
	
	/**
	 * Cancels null and accepts anything else; as after-get validator it sees the value before
	 * conversion.
	 */
	protected final class NotNullValidator implements IValidator{
		@Override
		public IStatus validate(Object o){ return (null == o)? Status.CANCEL_STATUS: Status.OK_STATUS; }
	}
	
	/**
	 * Lets only true through; false and non-Booleans are cancelled. As after-get validator on the
	 * radio-button bindings it means only the selected button of a group writes its aggregation
	 * kind.
	 */
	protected final class TrueValidator implements IValidator
	{
		@Override
		public IStatus validate(Object o)
		{
			if(o instanceof Boolean)
			{
				return (((Boolean)o))?Status.OK_STATUS:Status.CANCEL_STATUS;
			}
			
			return Status.CANCEL_STATUS;
		}
	}
	
	/**
	 * Rebuilds the summary on every text change or selection of the widget it is attached to;
	 * updateSummary dereferences basicClassViewer and basicTypeViewer, which setTypes creates.
	 */
	private final class RefreshListener extends SelectionAdapter implements ModifyListener{
		@Override
		public void modifyText(ModifyEvent e){ updateSummary(); }
		
		@Override
		public void widgetSelected(SelectionEvent e){ updateSummary(); }
	}
	
	/**
	 * Joins element names with ", " in list order; null or an empty list gives an empty string.
	 * The flag named first is false only until the first name is appended, so no separator leads:
	 * names a, b and c give "a, b, c". A null name is appended by StringBuffer as "null".
	 */
	public static String joinNames(List<? extends NamedElement> namedElements){
		StringBuffer sb = new StringBuffer();
		if(null != namedElements)
		{
			boolean first=false;

			for(NamedElement e : namedElements)
			{
				if(first){ sb.append(", "); }
				first = true;
				sb.append(e.getName());
			}
		}

		return sb.toString();
	}
	
	/**
	 * Cap on the drop-down item count that limitVisibleItems sets on each type combo.
	 */
	private int maxVisibleItems = 10;
	/**
	 * Viewers created by setTypes; each wraps one editable type combo and maps combo indices to
	 * Type objects for TypeSelectionConverter and updateSummary.
	 */
	private ComboViewer basicClassViewer;
	private ComboViewer basicTypeViewer;
	private ComboViewer advancedClassViewer;
	private ComboViewer advancedTypeViewer;
	/**
	 * Radio groups over the None, Aggregation and Composition buttons of each end, created in
	 * initAggregationSelectors; each radio listener records its index in its own group and may
	 * reset the opposite group.
	 */
	private RadioButtonGroup endTwoAggregationSelector;
	private RadioButtonGroup endOneAggregationSelector;
	/**
	 * Context of every binding to the UML model; created by initBindings, pushed by updateModels
	 * and disposed by disposeBindings.
	 */
	protected DataBindingContext bindingContext;
	protected Association association;
	
	/**
	 * Takes the first two member ends as endOne and endTwo and ignores any further ends. Widgets
	 * and bindings are created later by createControls, setTypes and initBindings.
	 */
	public AssociationDialog(Composite parent, int style, Association e){
		super(parent, style);

		// endOne and endTwo stay null if the association has fewer member ends.
		this.association = e;
		List<Property> ends = e.getMemberEnds();
		if(null != ends)
		{
			if(ends.size()>=1) this.endOne = ends.get(0);
			if(ends.size()>=2) this.endTwo = ends.get(1);
		}
	}
	
	/**
	 * Leaves association, endOne and endTwo null.
	 */
	public AssociationDialog(Composite parent, int style){ super(parent, style); }
	
	/**
	 * Computes the shell's preferred size with changed set to true, so cached layout sizes are
	 * recomputed, makes it the minimum size and packs the shell. selectTab calls this after each
	 * tab switch so the shell fits the panel shown.
	 */
	void packShell()
	{
		Shell shell = this.getShell();
		Point size=shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		shell.setMinimumSize(size);
		shell.pack();
	}	

	/**
	 * Disposes the model context only; before initBindings it does nothing.
	 */
	void disposeBindings(){
		if(null != this.bindingContext) this.bindingContext.dispose();
	}
	
	/**
	 * Builds the advanced tab once and returns the cached panel on later calls, which selectTab
	 * relies on to reach its layout data. The panel sits in a wrapper composite parented to the
	 * tab folder, and that wrapper is what the tab item shows. Its grid holds an upper row of
	 * controls, the left options panel spanning all columns, a lower row of controls and the right
	 * options panel.
	 */
	private Composite createAdvancedPanel()
	{
		if(null == this.advancedPanel)
		{
			Composite gridPanel = new Composite(tabFolder, SWT.NONE);
			gridPanel.setLayout(new GridLayout());
			
			advancedPanel = new Composite(gridPanel, SWT.NONE);
			GridData gridData4 = new GridData(GridData.FILL, GridData.FILL, true, true);			
			advancedPanel.setLayoutData(gridData4);
			GridLayout gridLayout5 = new GridLayout();
			// Eight columns for the eight controls per row: class label, class combo, property
			// label, name text, type label, type combo, Multiple box and Qualifiers button; the
			// option panels span all eight.
			gridLayout5.numColumns = 8;
			gridLayout5.makeColumnsEqualWidth = false;
			advancedPanel.setLayout(gridLayout5);
			{
				Label classLabel = new Label(advancedPanel, SWT.NONE);
				GridData gridData5 = new GridData();
				classLabel.setLayoutData(gridData5);
				classLabel.setText(Messages.AssocDialog_Class);
			}
			{
				advancedEndOneClassCombo = new Combo(advancedPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				advancedEndOneClassCombo.setLayoutData(gridData6);
				advancedEndOneClassCombo.setText(Messages.AssocDialog_Type);
				advancedEndOneClassCombo.addSelectionListener(new RefreshListener());
			}
			{
				Label hasPropertyLabel = new Label(advancedPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				hasPropertyLabel.setLayoutData(gridData7);
				hasPropertyLabel.setText(Messages.AssocDialog_HasProperty);
			}
			{
				advancedEndOneNameText = new Text(advancedPanel, SWT.BORDER);
				GridData gridData8 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData8.widthHint = 80;
				advancedEndOneNameText.setLayoutData(gridData8);
				advancedEndOneNameText.setText("");
				advancedEndOneNameText.addModifyListener(new RefreshListener());
			}
			{
				Label ofTypeLabel = new Label(advancedPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				ofTypeLabel.setLayoutData(gridData7);
				ofTypeLabel.setText(Messages.AssocDialog_OfType);
			}
			{
				advancedEndOneTypeCombo = new Combo(advancedPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				advancedEndOneTypeCombo.setLayoutData(gridData6);
				advancedEndOneTypeCombo.setText(Messages.AssocDialog_Type);
				advancedEndOneTypeCombo.addSelectionListener(new RefreshListener());
			}
			{
				advancedEndOneMultipleButton = new Button(advancedPanel, SWT.CHECK | SWT.LEFT);
				GridData gridData7 = new GridData();
				advancedEndOneMultipleButton.setLayoutData(gridData7);
				advancedEndOneMultipleButton.setText(Messages.AssocDialog_Multiple);
				advancedEndOneMultipleButton.addSelectionListener(new RefreshListener());
			}
			{
				// Opens the qualifiers dialog for endOne; the provider reads the field at click
				// time.
				endOneQualifiersButton = new Button(advancedPanel, SWT.PUSH);
				endOneQualifiersButton.setText("Qualifiers...");
				qualifiersGridData = new GridData();
				endOneQualifiersButton.setLayoutData(qualifiersGridData);

				endOneQualifiersButton.addSelectionListener(new SelectionListener(){
					public void widgetDefaultSelected(SelectionEvent e) { }
					public void widgetSelected(SelectionEvent e) {
						
						PropertyProvider pp=new PropertyProvider(){
							public Property getProperty() { return AssociationDialog.this.endOne; }
						};
						
						QualifiersDialog d=new QualifiersDialog(getShell(), pp);
						d.open();
					}});
			}
			{
				Object gridGroup=null; // currently unused

				// Left options panel in a two-column grid: aggregation radios, modifier checkboxes
				// and multiplicity with navigability in a row, and the subsets and redefines
				// controls beside them.
				leftPanel = new Composite(advancedPanel, SWT.NONE);
				leftPanelGridData = new GridData();
				leftPanelGridData.horizontalSpan = 8;
				leftPanelGridData.horizontalAlignment = GridData.FILL;
				leftPanel.setLayoutData(leftPanelGridData);
				GridLayout leftPanellayout = new GridLayout(2,false);
				leftPanel.setLayout(leftPanellayout);
				
				GridData leftOptionsPanelData=new GridData();
				leftOptionsPanelData.verticalAlignment = GridData.FILL;
				leftOptionsPanel = new Composite(leftPanel, SWT.NONE);
				RowLayout leftPanelLayout=new RowLayout(SWT.HORIZONTAL);
				leftPanelLayout.fill=true;
				leftOptionsPanel.setLayout(leftPanelLayout);
				leftOptionsPanel.setLayoutData(leftOptionsPanelData);

				{
					leftAggregationGroup=new Group(leftOptionsPanel, SWT.NONE);
					GridLayout groupGridLayout = new GridLayout();
					groupGridLayout.makeColumnsEqualWidth = true;
					leftAggregationGroup.setLayout(groupGridLayout);
					RowData leftAggregationGroupData=new RowData();
					leftAggregationGroup.setLayoutData(leftAggregationGroupData);
					leftAggregationGroup.setText(Messages.AssocDialog_AggregationKind);
					{
						leftNoneButton = new Button(leftAggregationGroup, SWT.RADIO | SWT.LEFT);
						GridData leftNoneRadioButtonData = new GridData();
						leftNoneButton.setLayoutData(leftNoneRadioButtonData);
						leftNoneButton.setText(Messages.AssocDialog_None);
						// None starts selected; when endTwo exists, bindEndTwo then selects the
						// button matching its aggregation kind.
						leftNoneButton.setSelection(true);
						leftNoneButton.addSelectionListener(new SelectionAdapter(){
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Records index 0 in the left selector; the Aggregation and
								// Composition listeners below record 1 and 2.
								AssociationDialog.this.endOneAggregationSelector.setSelectionIndex(0);
							}});
					}
					{
						leftAggregationButton = new Button(leftAggregationGroup, SWT.RADIO | SWT.LEFT);
						GridData leftAggregationRadioButtonData = new GridData();
						leftAggregationButton.setLayoutData(leftAggregationRadioButtonData);
						leftAggregationButton.setText(Messages.AssocDialog_Aggregation);
						leftAggregationButton.addSelectionListener(new SelectionAdapter(){
							@Override
							public void widgetSelected(SelectionEvent e) {
								AssociationDialog.this.endOneAggregationSelector.setSelectionIndex(1);
								// When this side picks Aggregation or Composition and the right
								// group is not on None, the right selector is asked to select
								// index 0, the position of rightNoneButton in
								// initAggregationSelectors.
								if(!AssociationDialog.this.rightNoneButton.getSelection())
								{
									AssociationDialog.this.endTwoAggregationSelector.selectAt(0);
								}
							}});
					}
					{
						leftCompositionButton = new Button(leftAggregationGroup, SWT.RADIO | SWT.LEFT);
						GridData leftCompositionRadioButtonData = new GridData();
						leftCompositionButton.setLayoutData(leftCompositionRadioButtonData);
						leftCompositionButton.setText(Messages.AssocDialog_Composition);
						leftCompositionButton.addSelectionListener(new SelectionAdapter(){
							@Override
							public void widgetSelected(SelectionEvent e) {
								AssociationDialog.this.endOneAggregationSelector.setSelectionIndex(2);
								if(!AssociationDialog.this.rightNoneButton.getSelection())
								{
									AssociationDialog.this.endTwoAggregationSelector.selectAt(0);
								}
							}});
					}
					leftAggregationGroup.setTabList(
							new Control[]{leftNoneButton,leftAggregationButton,leftCompositionButton});
				}
				
				// Modifier checkboxes for endTwo's isDerived, isDerivedUnion, isOrdered and
				// isUnique, bound in bindEndTwo.
				this.leftModifiersGroup = new Group(leftOptionsPanel, SWT.NONE);
				this.leftModifiersGroup.setText("Modifiers");
				this.leftModifiersGroup.setLayout(new GridLayout(1, true));
				RowData leftModifiersGroupData = new RowData(); this.leftModifiersGroup.setLayoutData(leftModifiersGroupData);

				this.leftDerivedButton = new Button(this.leftModifiersGroup, SWT.CHECK | SWT.LEFT);
				leftDerivedButton.setText("Derived");
				// Derived starts checked; the binding replaces this with endTwo's value, so the
				// default stays only when endTwo is null and the box is disabled.
				leftDerivedButton.setSelection(true);
				this.leftDerivedUnionButton = new Button(this.leftModifiersGroup, SWT.CHECK | SWT.LEFT);
				leftDerivedUnionButton.setText("Derived Union");
				this.leftOrderedButton = new Button(this.leftModifiersGroup, SWT.CHECK | SWT.LEFT);
				leftOrderedButton.setText("Ordered");
				this.leftUniqueButton = new Button(this.leftModifiersGroup, SWT.CHECK | SWT.LEFT);
				leftUniqueButton.setText("Unique");
				
				this.leftModifiersGroup.setTabList(new Control[]{
					this.leftDerivedButton, this.leftDerivedUnionButton, 
					this.leftUniqueButton});
				
				RowData leftMultiplicityPanelData = new RowData();
				leftMultiplicityPanel = new Composite(leftOptionsPanel, SWT.NONE);
				RowLayout leftMultiplicityPanelLayout = new RowLayout(SWT.VERTICAL);
				leftMultiplicityPanelLayout.center=true;
				leftMultiplicityPanelLayout.spacing=5;
				leftMultiplicityPanelLayout.marginTop=0;
				leftMultiplicityPanel.setLayout(leftMultiplicityPanelLayout);
				leftMultiplicityPanel.setLayoutData(leftMultiplicityPanelData);
				{
					leftMultiplicityGroup = new Group(leftMultiplicityPanel, SWT.NONE);
					GridLayout groupGridLayout = new GridLayout();
					groupGridLayout.makeColumnsEqualWidth = true;
					leftMultiplicityGroup.setLayout(groupGridLayout);
					RowData leftMultiplicityGroupData = new RowData();
					leftMultiplicityGroup.setLayoutData(leftMultiplicityGroupData);
					leftMultiplicityGroup.setText(Messages.AssocDialog_Multiplicity);
					{
						leftMultiplicityCombo = new Combo(leftMultiplicityGroup, SWT.NONE);
						GridData leftMultiplicityComboData = new GridData();
						leftMultiplicityComboData.widthHint = 70;
						leftMultiplicityCombo.setLayoutData(leftMultiplicityComboData);
						// Preset choices; the combo is editable, so free text is also possible and
						// MultiplicityStringValidator decides which text reaches the model.
						leftMultiplicityCombo.setItems(new String[] {"0..1", "1..1", "0..*", "1..*"});
						leftMultiplicityCombo.setText("");
						leftMultiplicityCombo.addSelectionListener(new RefreshListener());
					}
					leftMultiplicityGroup.setTabList(new Control[]{leftMultiplicityCombo});
				}
				{
					leftNavigableButton = new Button(leftMultiplicityPanel, SWT.CHECK | SWT.LEFT);
					leftNavigableButton.setText("Navigable");
					// Starts checked; bindEndTwo replaces this with endTwo.isNavigable().
					leftNavigableButton.setSelection(true);
				}
				leftMultiplicityPanel.setTabList(new Control[]{leftMultiplicityGroup, leftNavigableButton});
				
				// Tab order of the left options panel: aggregation group, then the multiplicity
				// panel.
				leftOptionsPanel.setTabList(new Control[]{leftAggregationGroup, leftMultiplicityPanel});
				
				// Two-column grid: Subsets button and its text, then Redefines button and its
				// text.
				leftSubsetsPanel = new Composite(leftPanel, SWT.NONE);
				GridLayout lsPanellayout2 = new GridLayout(2,false);
				{
					lsPanellayout2.marginHeight=3;
					lsPanellayout2.marginWidth=0;
					lsPanellayout2.marginTop=6;
				}
				leftSubsetsPanel.setLayout(lsPanellayout2);
				{
					leftSubsetsGridData = new GridData();
					leftSubsetsGridData.grabExcessHorizontalSpace = true;
					leftSubsetsGridData.horizontalAlignment = GridData.FILL;
					leftSubsetsGridData.verticalAlignment = SWT.TOP;
				}
				leftSubsetsPanel.setLayoutData(leftSubsetsGridData);
				{
					endOneSubsetsButton = new Button(leftSubsetsPanel, SWT.PUSH);
					endOneSubsetsButton.setText("Subsets...");
					
					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = false;
					qgd2.horizontalAlignment = GridData.FILL;
					endOneSubsetsButton.setLayoutData(qgd2);

					// The command runs through the operation executor. The text is refreshed from the
					// property only after it succeeds. An OperationException is rethrown unchecked
					// and leaves the text unchanged.
					endOneSubsetsButton.addSelectionListener(new AssociationQualifiersSection.SubsettedPropertiesListener(){
						@Override protected void execute(UmlCommand cmd){
							try {
								OperationExecutor.getInstance().runOperation(cmd, null, null);
							}
							catch(OperationExecutor.OperationException ex) {
								throw new RuntimeException(ex);
							}
							AssociationDialog.this.endOneSubsetsText.setText(AssociationDialog.joinNames(getProperty().getSubsettedProperties()));
						}

						// The end is read each time the listener asks, not captured when the
						// listener is built.
						@Override protected Property getProperty() { return AssociationDialog.this.endOne; }
						@Override protected Shell getShell() { return AssociationDialog.this.getShell(); }});
				}
				{
					// Display only and not bound; the listener above rewrites it after a command
					// succeeds.
					endOneSubsetsText = new Text(leftSubsetsPanel, SWT.BORDER);
					endOneSubsetsText.setText("");

					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = true;
					qgd2.horizontalAlignment = GridData.FILL;
					endOneSubsetsText.setLayoutData(qgd2);

					// When endOne is missing the subsets text stays "".
					if(null != endOne)
					{
						endOneSubsetsText.setText(joinNames(endOne.getSubsettedProperties()));
					}
				}
				{
					endOneRedefinesButton = new Button(leftSubsetsPanel, SWT.PUSH);
					endOneRedefinesButton.setText("Redefines...");
					
					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = false;
					qgd2.horizontalAlignment = SWT.LEFT;
					endOneRedefinesButton.setLayoutData(qgd2);

					// Same pattern as the subsets listener, for endOne's redefined properties.
					endOneRedefinesButton.addSelectionListener(new AssociationQualifiersSection.RedefinedPropertiesListener(){
						@Override protected void execute(UmlCommand cmd){
							try {
								OperationExecutor.getInstance().runOperation(cmd, null, null);
							}
							catch(OperationExecutor.OperationException ex) {
								throw new RuntimeException(ex);
							}
							AssociationDialog.this.endOneRedefinesText.setText(AssociationDialog.joinNames(getProperty().getRedefinedProperties()));
						}
						@Override protected Property getProperty() { return AssociationDialog.this.endOne; }
						@Override protected Shell getShell() { return AssociationDialog.this.getShell(); }});
				}
				{
					endOneRedefinesText = new Text(leftSubsetsPanel, SWT.BORDER);
					endOneRedefinesText.setText("");

					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = true;
					qgd2.horizontalAlignment = GridData.FILL;
					endOneRedefinesText.setLayoutData(qgd2);

					if(null != endOne)
					{
						endOneRedefinesText.setText(joinNames(endOne.getRedefinedProperties()));
					}
				}
			}
			
			{
				// Start of the lower row, which the disabled combos and endOne's name and Multiple
				// box fill.
				Label classLabel = new Label(advancedPanel, SWT.NONE);
				GridData gridData5 = new GridData();
				classLabel.setLayoutData(gridData5);
				classLabel.setText(Messages.AssocDialog_Class);
			}
			{
				// Disabled; a local binding in bindAdvancedControls fills it with the text of
				// advancedEndOneTypeCombo.
				advancedEndTwoClassCombo = new Combo(advancedPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				advancedEndTwoClassCombo.setLayoutData(gridData6);
				advancedEndTwoClassCombo.setText("");
				advancedEndTwoClassCombo.setEnabled(false);
			}
			{
				Label hasPropertyLabel = new Label(advancedPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				hasPropertyLabel.setLayoutData(gridData7);
				hasPropertyLabel.setText(Messages.AssocDialog_HasProperty);
			}
			{
				advancedEndTwoNameText = new Text(advancedPanel, SWT.BORDER);
				GridData gridData8 = new GridData();
				gridData8.horizontalAlignment = GridData.FILL;
				advancedEndTwoNameText.setLayoutData(gridData8);
				advancedEndTwoNameText.setText("");
				advancedEndTwoNameText.addModifyListener(new RefreshListener());
			}
			{
				Label ofTypeLabel = new Label(advancedPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				ofTypeLabel.setLayoutData(gridData7);
				ofTypeLabel.setText(Messages.AssocDialog_OfType);
			}
			{
				// Disabled; a local binding fills it with the text of advancedEndOneClassCombo.
				advancedEndTwoTypeCombo = new Combo(advancedPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				advancedEndTwoTypeCombo.setLayoutData(gridData6);
				advancedEndTwoTypeCombo.setText("");
				advancedEndTwoTypeCombo.setEnabled(false);
			}
			{
				advancedEndTwoMultipleButton = new Button(advancedPanel, SWT.CHECK | SWT.LEFT);
				GridData gridData7 = new GridData();
				advancedEndTwoMultipleButton.setLayoutData(gridData7);
				advancedEndTwoMultipleButton.setText(Messages.AssocDialog_Multiple);
				advancedEndTwoMultipleButton.addSelectionListener(new RefreshListener());
			}
			{
				// Opens the qualifiers dialog for endTwo, read at click time.
				endTwoQualifiersButton = new Button(advancedPanel, SWT.PUSH);
				endTwoQualifiersButton.setText("Qualifiers...");
				endTwoQualifiersGridData = new GridData();
				endTwoQualifiersButton.setLayoutData(endTwoQualifiersGridData);

				endTwoQualifiersButton.addSelectionListener(new SelectionListener(){
					public void widgetDefaultSelected(SelectionEvent e) { }
					public void widgetSelected(SelectionEvent e) {
						
						PropertyProvider pp=new PropertyProvider(){
							public Property getProperty() { return AssociationDialog.this.endTwo; }
						};
						
						QualifiersDialog d=new QualifiersDialog(getShell(), pp);
						d.open();
					}});
			}
			{
				// Right options panel for endOne, built like the left one.
				rightPanel = new Composite(advancedPanel, SWT.NONE);
				rightPanelGridData = new GridData();
				rightPanelGridData.horizontalSpan = 8;
				rightPanelGridData.horizontalAlignment = GridData.FILL;
				rightPanel.setLayoutData(rightPanelGridData);
				GridLayout grpanellayout = new GridLayout(2,false);
				rightPanel.setLayout(grpanellayout);
				
				GridData rightOptionsPanelData=new GridData();
				rightOptionsPanelData.horizontalAlignment = GridData.FILL;
				rightOptionsPanelData.verticalAlignment = GridData.FILL;
				rightOptionsPanel = new Composite(rightPanel, SWT.NONE);
				RowLayout rightOptionsPanelLayout=new RowLayout(SWT.HORIZONTAL);
				rightOptionsPanelLayout.fill=true;
				rightOptionsPanel.setLayout(rightOptionsPanelLayout);
				rightOptionsPanel.setLayoutData(rightOptionsPanelData);
				
				{
					rightAggregationGroup=new Group(rightOptionsPanel, SWT.NONE);
					GridLayout groupGridLayout = new GridLayout();
					groupGridLayout.makeColumnsEqualWidth = true;
					rightAggregationGroup.setLayout(groupGridLayout);
					RowData rightAggregationGroupData=new RowData();
					rightAggregationGroup.setLayoutData(rightAggregationGroupData);
					rightAggregationGroup.setText(Messages.AssocDialog_AggregationKind);
					{
						rightNoneButton = new Button(rightAggregationGroup, SWT.RADIO | SWT.LEFT);
						GridData rightNoneRadioButtonData = new GridData();
						rightNoneButton.setLayoutData(rightNoneRadioButtonData);
						rightNoneButton.setText(Messages.AssocDialog_None);
						// None starts selected; bindEndOne then selects the button matching
						// endOne's aggregation kind.
						rightNoneButton.setSelection(true);
						rightNoneButton.addSelectionListener(new SelectionAdapter(){
							@Override public void widgetSelected(SelectionEvent e){
								AssociationDialog.this.endTwoAggregationSelector.setSelectionIndex(0);
							}});
					}
					{
						rightAggregationButton = new Button(rightAggregationGroup, SWT.RADIO | SWT.LEFT);
						GridData rightAggregationRadioButtonData = new GridData();
						rightAggregationButton.setLayoutData(rightAggregationRadioButtonData);
						rightAggregationButton.setText(Messages.AssocDialog_Aggregation);
						rightAggregationButton.addSelectionListener(new SelectionAdapter(){
							@Override public void widgetSelected(SelectionEvent e){
								AssociationDialog.this.endTwoAggregationSelector.setSelectionIndex(1);
								// Mirrors the left-side rule: picking Aggregation or Composition
								// here moves the left selector to leftNoneButton when the left
								// group is not already on None.
								if(!AssociationDialog.this.leftNoneButton.getSelection())
								{
									AssociationDialog.this.endOneAggregationSelector.select(
										AssociationDialog.this.leftNoneButton);
								}
							}});
					}
					{
						rightCompositionButton = new Button(rightAggregationGroup, SWT.RADIO | SWT.LEFT);
						GridData rightCompositionRadioButtonData = new GridData();
						rightCompositionButton.setLayoutData(rightCompositionRadioButtonData);
						rightCompositionButton.setText(Messages.AssocDialog_Composition);
						rightCompositionButton.addSelectionListener(new SelectionAdapter(){
							@Override public void widgetSelected(SelectionEvent e){
								AssociationDialog.this.endTwoAggregationSelector.setSelectionIndex(2);
								if(!AssociationDialog.this.leftNoneButton.getSelection())
								{
									AssociationDialog.this.endOneAggregationSelector.select(
											AssociationDialog.this.leftNoneButton);
								}
							}});
					}
					rightAggregationGroup.setTabList(new Control[]{rightNoneButton,rightAggregationButton,rightCompositionButton});
				}

				this.rightModifiersGroup = new Group(rightOptionsPanel, SWT.NONE);
				this.rightModifiersGroup.setText("Modifiers");
				this.rightModifiersGroup.setLayout(new GridLayout(1, true));
				RowData rightModifiersGroupData=new RowData();

				this.rightModifiersGroup.setLayoutData(rightModifiersGroupData);
				{
					{
						this.rightDerivedButton=new Button(this.rightModifiersGroup, SWT.CHECK | SWT.LEFT);
						GridData rightDerivedButtonData=new GridData();
						this.rightDerivedButton.setLayoutData(rightDerivedButtonData);
						this.rightDerivedButton.setText("Derived");
						this.rightDerivedButton.setSelection(true);
					}
					
					{
						this.rightDerivedUnionButton=new Button(this.rightModifiersGroup, SWT.CHECK | SWT.LEFT);
						GridData rightDerivedUnionButtonData=new GridData();
						this.rightDerivedUnionButton.setLayoutData(rightDerivedUnionButtonData);
						this.rightDerivedUnionButton.setText("Derived Union");
					}
					
					{
						this.rightOrderedButton = new Button(this.rightModifiersGroup, SWT.CHECK | SWT.LEFT);
						GridData rightOrderedButtonData=new GridData();
						this.rightOrderedButton.setLayoutData(rightOrderedButtonData);
						this.rightOrderedButton.setText("Ordered");
					}
					
					{
						this.rightUniqueButton = new Button(this.rightModifiersGroup, SWT.CHECK | SWT.LEFT);
						GridData rightUniqueButtonData=new GridData();
						this.rightUniqueButton.setLayoutData(rightUniqueButtonData);
						this.rightUniqueButton.setText("Unique");
					}
					
					this.rightModifiersGroup.setTabList(new Control[]{
							this.rightDerivedButton, this.rightDerivedUnionButton, this.rightUniqueButton});
				}
				
				{
					RowData rightMultiplicityPanelData=new RowData();
					rightMultiplicityPanel = new Composite(rightOptionsPanel, SWT.NONE);
					RowLayout rightMultiplicityPanelLayout=new RowLayout(SWT.VERTICAL);
					// Sets again the vertical type already given to the constructor.
					rightMultiplicityPanelLayout.type=SWT.VERTICAL;
					rightMultiplicityPanelLayout.center=true;
					rightMultiplicityPanelLayout.spacing=5;
					rightMultiplicityPanelLayout.marginTop=0;
					rightMultiplicityPanel.setLayout(rightMultiplicityPanelLayout);
					rightMultiplicityPanel.setLayoutData(rightMultiplicityPanelData);
					{
						rightMultiplicityGroup = new Group(rightMultiplicityPanel, SWT.NONE);
						GridLayout groupGridLayout = new GridLayout();
						groupGridLayout.makeColumnsEqualWidth = true;
						rightMultiplicityGroup.setLayout(groupGridLayout);
						RowData rightMultiplicityGroupData=new RowData();
						rightMultiplicityGroup.setLayoutData(rightMultiplicityGroupData);
						rightMultiplicityGroup.setText(Messages.AssocDialog_Multiplicity);
						{
							rightMultiplicityCombo = new Combo(rightMultiplicityGroup, SWT.NONE);
							GridData rightMultiplicityComboData = new GridData();
							rightMultiplicityComboData.widthHint = 70;
							rightMultiplicityCombo.setLayoutData(rightMultiplicityComboData);
							rightMultiplicityCombo.setItems(new String[] {"0..1", "1..1", "0..*", "1..*"});
							rightMultiplicityCombo.setText("");
							rightMultiplicityCombo.addSelectionListener(new RefreshListener());
						}
						rightMultiplicityGroup.setTabList(new Control[]{rightMultiplicityCombo});
					}

					{
						rightNavigableButton = new Button(rightMultiplicityPanel, SWT.CHECK | SWT.LEFT);
						rightNavigableButton.setLayoutData(new RowData());
						// Starts checked; bindEndOne replaces this with endOne.isNavigable().
						rightNavigableButton.setSelection(true);
						rightNavigableButton.setText(Messages.AssocDialog_Navigable);
					}
					rightMultiplicityPanel.setTabList(new Control[]{rightMultiplicityGroup, rightNavigableButton});
				}

				rightSubsetsPanel = new Composite(rightPanel, SWT.NONE);
				GridLayout rsPanellayout2 = new GridLayout(2,false);
				{
					rsPanellayout2.marginHeight=3;
					rsPanellayout2.marginWidth=0;
					rsPanellayout2.marginTop=6;
				}
				rightSubsetsPanel.setLayout(rsPanellayout2);
				{
					rightSubsetsGridData = new GridData();
					rightSubsetsGridData.grabExcessHorizontalSpace = true;
					rightSubsetsGridData.horizontalAlignment = GridData.FILL;
					rightSubsetsGridData.verticalAlignment = SWT.TOP;
				}
				rightSubsetsPanel.setLayoutData(rightSubsetsGridData);
				{
					endTwoSubsetsButton = new Button(rightSubsetsPanel, SWT.PUSH);
					endTwoSubsetsButton.setText("Subsets...");
					
					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = false;
					qgd2.horizontalAlignment = GridData.FILL;
					endTwoSubsetsButton.setLayoutData(qgd2);

					endTwoSubsetsButton.addSelectionListener(new AssociationQualifiersSection.SubsettedPropertiesListener(){
						@Override protected void execute(UmlCommand cmd){
							try {
								OperationExecutor.getInstance().runOperation(cmd, null, null);
							}
							catch(OperationExecutor.OperationException ex) {
								throw new RuntimeException(ex);
							}
							AssociationDialog.this.endTwoSubsetsText.setText(AssociationDialog.joinNames(getProperty().getSubsettedProperties()));
						}

						@Override protected Property getProperty() { return AssociationDialog.this.endTwo; }
						@Override protected Shell getShell() { return AssociationDialog.this.getShell(); }});
				}
				{
					endTwoSubsetsText = new Text(rightSubsetsPanel, SWT.BORDER);
					endTwoSubsetsText.setText("");

					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = true;
					qgd2.horizontalAlignment = GridData.FILL;
					endTwoSubsetsText.setLayoutData(qgd2);

					if(null != endTwo)
					{
						endTwoSubsetsText.setText(joinNames(endTwo.getSubsettedProperties()));
					}
				}
				{
					endTwoRedefinesButton = new Button(rightSubsetsPanel, SWT.PUSH);
					endTwoRedefinesButton.setText("Redefines...");
					
					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = false;
					qgd2.horizontalAlignment = SWT.LEFT;
					endTwoRedefinesButton.setLayoutData(qgd2);

					endTwoRedefinesButton.addSelectionListener(new AssociationQualifiersSection.RedefinedPropertiesListener(){
						@Override protected void execute(UmlCommand cmd){
							try {
								OperationExecutor.getInstance().runOperation(cmd, null, null);
							}
							catch(OperationExecutor.OperationException ex) {
								throw new RuntimeException(ex);
							}
							AssociationDialog.this.endTwoRedefinesText.setText(AssociationDialog.joinNames(getProperty().getRedefinedProperties()));
						}
						@Override protected Property getProperty() { return AssociationDialog.this.endTwo; }
						@Override protected Shell getShell() { return AssociationDialog.this.getShell(); }});
				}
				{
					endTwoRedefinesText = new Text(rightSubsetsPanel, SWT.BORDER);
					endTwoRedefinesText.setText("");

					GridData qgd2 = new GridData();
					qgd2.grabExcessHorizontalSpace = true;
					qgd2.horizontalAlignment = GridData.FILL;
					endTwoRedefinesText.setLayoutData(qgd2);

					if(null != endTwo)
					{
						endTwoRedefinesText.setText(joinNames(endTwo.getRedefinedProperties()));
					}
					else
					{
						// Shows "<null>" when endTwo is missing.
						endTwoRedefinesText.setText("<null>");
					}
				}
			}
			
			// Tab order of the right options panel: aggregation group, then the multiplicity
			// panel.
			rightOptionsPanel.setTabList(new Control[]{rightAggregationGroup, rightMultiplicityPanel});
		}
		
		return advancedPanel;	
	}
	/**
	 * Cached by createAdvancedPanel; selectTab toggles the exclude flag of its GridData.
	 */
	private Composite advancedPanel;
	private Group leftModifiersGroup;
	private Button leftDerivedButton;
	private Button leftDerivedUnionButton;
	private Button leftUniqueButton;
	private Button leftOrderedButton;
	private Group rightModifiersGroup;
	private Button rightDerivedButton;
	private Button rightDerivedUnionButton;
	private Button rightUniqueButton;
	private Button rightOrderedButton;
	private Button endOneQualifiersButton;
	private Button endTwoQualifiersButton;
	private GridData endTwoQualifiersGridData;
	private Composite leftPanel;
	private GridData leftPanelGridData;
	private Composite rightPanel;
	private GridData rightPanelGridData;
	private Composite leftSubsetsPanel;
	private GridData leftSubsetsGridData;
	private Composite rightSubsetsPanel;
	private GridData rightSubsetsGridData;
	private Button endOneSubsetsButton;
	private Text endOneSubsetsText;
	private Button endOneRedefinesButton;
	private Text endOneRedefinesText;
	private Button endTwoSubsetsButton;
	private Text endTwoSubsetsText;
	private Button endTwoRedefinesButton;
	private Text endTwoRedefinesText;
	/**
	 * Cached by createBasicPanel; selectTab toggles the exclude flag of its GridData.
	 */
	private Composite basicPanel;
	
	/**
	 * Builds the basic tab once, like createAdvancedPanel, as two sentence-like rows. The upper
	 * row has an editable class combo, endTwo's name, an editable type combo and a Multiple box;
	 * the lower row has disabled combos that show the upper combos' text in swapped order, plus
	 * endOne's name and Multiple box. This tab has no qualifier buttons or option panels.
	 */
	private Composite createBasicPanel()
	{
		if(null == this.basicPanel)
		{
		
			Composite gridPanel = new Composite(tabFolder, SWT.NONE);
			gridPanel.setLayout(new GridLayout());
			
			this.basicPanel = new Composite(gridPanel, SWT.NONE);
			GridData gridData4 = new GridData(GridData.FILL, GridData.FILL, true, true);
			basicPanel.setLayoutData(gridData4);
			GridLayout gridLayout5 = new GridLayout();
			// Seven columns: label, combo, label, text, label, combo and checkbox.
			gridLayout5.numColumns = 7;
			gridLayout5.makeColumnsEqualWidth = false;
			basicPanel.setLayout(gridLayout5);
			{
				basicClassLabel = new Label(basicPanel, SWT.NONE);
				GridData gridData5 = new GridData();
				basicClassLabel.setLayoutData(gridData5);
				basicClassLabel.setText(Messages.AssocDialog_Class);
			}
			{

				// Filled later by setTypes through basicClassViewer.
				basicEndTwoClassComboA = new Combo(basicPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				basicEndTwoClassComboA.setLayoutData(gridData6);
				basicEndTwoClassComboA.setText(Messages.AssocDialog_Type);
				basicEndTwoClassComboA.addSelectionListener(new RefreshListener());
			}
			
			{
				basicEndTwoHasPropertyLabel = new Label(basicPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				basicEndTwoHasPropertyLabel.setLayoutData(gridData7);
				basicEndTwoHasPropertyLabel.setText(Messages.AssocDialog_HasProperty);
			}

			{
				basicEndTwoNameText = new Text(basicPanel, SWT.BORDER);
				GridData gridData8 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData8.widthHint = 130;
				basicEndTwoNameText.setLayoutData(gridData8);
				basicEndTwoNameText.setText("");
				basicEndTwoNameText.addModifyListener(new RefreshListener());
			}
			
			{
				
				basicEndTwoOfTypeLabel = new Label(basicPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				basicEndTwoOfTypeLabel.setLayoutData(gridData7);
				basicEndTwoOfTypeLabel.setText(Messages.AssocDialog_OfType);
			}
			{
				basicEndOneTypeComboB = new Combo(basicPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				basicEndOneTypeComboB.setLayoutData(gridData6);
				basicEndOneTypeComboB.setText(Messages.AssocDialog_Type);
				basicEndOneTypeComboB.addSelectionListener(new RefreshListener());
			}
			{
				basicEndTwoMultipleButton = new Button(basicPanel, SWT.CHECK | SWT.LEFT);
				GridData gridData7 = new GridData();
				basicEndTwoMultipleButton.setLayoutData(gridData7);
				basicEndTwoMultipleButton.setText(Messages.AssocDialog_Multiple);
				basicEndTwoMultipleButton.addSelectionListener(new RefreshListener());
			}
			{
				basicEndTwoClassLabel = new Label(basicPanel, SWT.NONE);
				GridData gridData5 = new GridData();
				basicEndTwoClassLabel.setLayoutData(gridData5);
				basicEndTwoClassLabel.setText(Messages.AssocDialog_Class);
			}
			{
				basicEndTwoClassCombo = new Combo(basicPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				basicEndTwoClassCombo.setLayoutData(gridData6);
				basicEndTwoClassCombo.setText("");
				basicEndTwoClassCombo.setEnabled(false);
			}
			{
				basicEndOneHasPropertyLabel = new Label(basicPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				basicEndOneHasPropertyLabel.setLayoutData(gridData7);
				basicEndOneHasPropertyLabel.setText(Messages.AssocDialog_HasProperty);
			}
			{
				basicEndOneNameText = new Text(basicPanel, SWT.BORDER);
				GridData gridData8 = new GridData();
				gridData8.horizontalAlignment = GridData.FILL;
				basicEndOneNameText.setLayoutData(gridData8);
				basicEndOneNameText.setText("");
				basicEndOneNameText.addModifyListener(new RefreshListener());
			}
			{
				basicEndOneOfTypeLabel = new Label(basicPanel, SWT.NONE);
				GridData gridData7 = new GridData();
				basicEndOneOfTypeLabel.setLayoutData(gridData7);
				basicEndOneOfTypeLabel.setText(Messages.AssocDialog_OfType);
			}
			{
				basicEndOneTypeCombo = new Combo(basicPanel, SWT.NONE);
				GridData gridData6 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				gridData6.widthHint = 130;
				basicEndOneTypeCombo.setLayoutData(gridData6);
				basicEndOneTypeCombo.setText("");
				basicEndOneTypeCombo.setEnabled(false);
			}
			{
				basicEndOneMultipleButton = new Button(basicPanel, SWT.CHECK | SWT.LEFT);
				GridData gridData7 = new GridData();
				basicEndOneMultipleButton.setLayoutData(gridData7);
				basicEndOneMultipleButton.setText(Messages.AssocDialog_Multiple);
				basicEndOneMultipleButton.addSelectionListener(new RefreshListener());
			}
		}
				
		return basicPanel;	
	}

	/**
	 * Binds the advanced tab: bindEndTwo for the upper-row and left-hand controls, bindEndOne for
	 * the lower-row and right-hand ones, or disables the matching controls when an end is missing.
	 * A separate context then links widgets to widgets only: the disabled combos echo the editable
	 * ones, and each Multiple box and its multiplicity combo follow each other.
	 */
	private void bindAdvancedControls()
	{
		if(null != this.endTwo) bindEndTwo();
		else{
			// A missing endTwo disables the upper row's name, type and Multiple controls and the
			// whole left option set; the upper class combo stays enabled.
			disableControl(advancedEndOneNameText);
			disableControl(advancedEndOneTypeCombo);
			disableControl(advancedEndOneMultipleButton);
			
			disableControl(leftNavigableButton);
			disableControl(leftNoneButton);
			disableControl(leftAggregationButton);
			disableControl(leftCompositionButton);
			disableControl(leftMultiplicityCombo);			
			
			disableControl(this.leftDerivedButton);
			disableControl(this.leftDerivedUnionButton);
			disableControl(this.leftUniqueButton);
			disableControl(this.leftOrderedButton);
		}

		if(null != this.endOne) bindEndOne();
		else{
			// A missing endOne disables the lower row's name and Multiple controls, the upper
			// class combo that carries endOne's type, and the whole right option set.
			disableControl(advancedEndTwoNameText);
			disableControl(advancedEndOneClassCombo);
			disableControl(advancedEndTwoMultipleButton);
			
			disableControl(rightNavigableButton);
			disableControl(rightNoneButton);
			disableControl(rightAggregationButton);
			disableControl(rightCompositionButton);
			disableControl(rightMultiplicityCombo);

			disableControl(this.rightDerivedButton);
			disableControl(this.rightDerivedUnionButton);
			disableControl(this.rightUniqueButton);
			disableControl(this.rightOrderedButton);
		}
		
		// Local bindings between the controls of the advanced tab
		DataBindingContext localBindingContext=new DataBindingContext();
		{
			{
				// Target is the editable class combo and model the lower row's disabled type
				// combo; only target-to-model updates run, and updateTargetToModel copies the
				// current text once at bind time.
				localBindingContext.bindValue(
						SWTObservables.observeText(advancedEndOneClassCombo), 
						SWTObservables.observeText(advancedEndTwoTypeCombo), 
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE), 
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
				).updateTargetToModel();
			}
			{
				// Same echo from the upper type combo into the lower row's disabled class combo.
				localBindingContext.bindValue(
						SWTObservables.observeText(advancedEndOneTypeCombo), 
						SWTObservables.observeText(advancedEndTwoClassCombo), 
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE), 
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
				).updateTargetToModel();
			}
			{
				// Checkbox and combo text update each other as soon as either changes: checking
				// writes "0..*", and text whose parsed upper bound is not 1 checks the box. These
				// run after bindEndTwo and bindEndOne, so the combos already hold the model's
				// range text when the model-to-target strategy, being POLICY_UPDATE, copies at
				// creation.
				localBindingContext.bindValue(
						SWTObservables.observeSelection(advancedEndOneMultipleButton),
						SWTObservables.observeText(leftMultiplicityCombo), 
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
							.setConverter(new MultiplicityConverter(MultiplicityConverter.FORWARD)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
							.setConverter(new MultiplicityConverter(MultiplicityConverter.BACKWARD))
								.setAfterGetValidator(new MultiplicityStringValidator())
				);
			}
			{
				// Right-hand counterpart for endOne's Multiple box and multiplicity combo.
				localBindingContext.bindValue(
						SWTObservables.observeSelection(advancedEndTwoMultipleButton),
						SWTObservables.observeText(rightMultiplicityCombo), 
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
							.setConverter(new MultiplicityConverter(MultiplicityConverter.FORWARD)),
						new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
							.setConverter(new MultiplicityConverter(MultiplicityConverter.BACKWARD))
								.setAfterGetValidator(new MultiplicityStringValidator())
				);
			}
		}
	}
	
	/**
	 * Binds the upper-row and left-hand advanced controls to endTwo. Each binding writes to the
	 * model only on request; bindings that also read the model call updateModelToTarget so the
	 * widgets start with endTwo's values. Bindings with POLICY_NEVER toward the widget, such as
	 * the owning class, only write.
	 */
	private void bindEndTwo()
	{
		bindingContext.bindValue(
				SWTObservables.observeText(advancedEndOneNameText, SWT.None), 
				EMFObservables.observeValue(this.endTwo,UMLPackage.eINSTANCE.getNamedElement_Name()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
		).updateModelToTarget();
		
		// Write-only: the selected class becomes endTwo's owning class. bindEndOne binds the same
		// combo to endOne's type in both directions, and that binding supplies its initial
		// selection.
		bindingContext.bindValue(
			SWTObservables.observeSingleSelectionIndex(advancedEndOneClassCombo), 
			EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getProperty_Class()), 
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
				.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, advancedClassViewer))
				.setAfterGetValidator(new NotNullValidator()),
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
		);

		// Both directions: the reverse converter finds the type's label in advancedTypeViewer and
		// selects that index, and the forward converter returns the viewer's selected Type.
		bindingContext.bindValue(
			SWTObservables.observeSingleSelectionIndex(advancedEndOneTypeCombo), 
			EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getTypedElement_Type()), 
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
				.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, advancedTypeViewer))
				.setAfterGetValidator(new NotNullValidator()),
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
				.setConverter(new TypeSelectionConverter(TypeSelectionConverter.BACKWARD, advancedTypeViewer))
				.setAfterGetValidator(new NotNullValidator())
		).updateModelToTarget();

		{
			// An upper bound of -1 shows the box checked, and pushing a checked box writes -1.
			bindingContext.bindValue(
					SWTObservables.observeSelection(advancedEndOneMultipleButton), 
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(new UpperBoundConverter(UpperBoundConverter.FORWARD)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new UpperBoundConverter(UpperBoundConverter.BACKWARD))
			).updateModelToTarget();
			
			// The converter only writes the navigability once the initial model-to-target update is due
			final NavigableConverter navigableConverter=new NavigableConverter(this.endTwo);
			Binding navigableBinding=bindingContext.bindValue(
				SWTObservables.observeSelection(this.leftNavigableButton), 
				new AbstractObservableValue(){
					@Override protected Object doGetValue() { return AssociationDialog.this.endTwo.isNavigable(); }
					@Override protected void doSetValue(Object o) {  }
					@Override public Object getValueType() { return Boolean.class; } }, 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(navigableConverter), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
			// Set only after bindValue returns, so any conversion during binding creation passes
			// values through without changing the property.
			navigableConverter.initialized=true;
			// The model-to-target strategy has no converter, so the button receives isNavigable()
			// as it is.
			navigableBinding.updateModelToTarget();
		}

		{
			// Three bindings on the same aggregation feature, one per radio button: reading the
			// model selects only the button whose kind matches, so SHARED selects
			// leftAggregationButton; pushing writes the selected button's kind while TrueValidator
			// cancels the other two.
			bindingContext.bindValue(
				SWTObservables.observeSelection(leftNoneButton), 
				EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getProperty_Aggregation()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
					.setAfterGetValidator(new TrueValidator())
					.setConverter(new AggregationKindConverter(AggregationKindConverter.FORWARD, 0)), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
					.setConverter(new AggregationKindConverter(AggregationKindConverter.BACKWARD, 0))
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(leftAggregationButton),
					EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getProperty_Aggregation()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new TrueValidator())
						.setConverter(new AggregationKindConverter(AggregationKindConverter.FORWARD, 1)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new AggregationKindConverter(AggregationKindConverter.BACKWARD, 1))
				).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(leftCompositionButton),
					EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getProperty_Aggregation()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new TrueValidator())
						.setConverter(new AggregationKindConverter(AggregationKindConverter.FORWARD, 2)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new AggregationKindConverter(AggregationKindConverter.BACKWARD, 2))
				).updateModelToTarget();
		}
		{
			// Lower and upper bound are written separately; the combo text shows the computed range
			bindingContext.bindValue(
					SWTObservables.observeText(leftMultiplicityCombo),
					EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new MultiplicityStringValidator())
						.setConverter(
								new IndexedBoundConverter(0)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			);
			// Second write-only binding on the same text: IndexedBoundConverter(1) takes the upper
			// element of the parsed bounds, while the binding above takes element 0 for the lower
			// bound. Both validate first, so unparsable text changes neither bound.
			bindingContext.bindValue(
					SWTObservables.observeText(leftMultiplicityCombo),
					EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new MultiplicityStringValidator())
						.setConverter(
								new IndexedBoundConverter(1)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			);
			// Model-to-target only: the combo shows MultiplicityRangeValue's "lower..upper" text,
			// and since that value recomputes when either bound changes, the combo follows bound
			// changes in the model.
			bindingContext.bindValue(
					SWTObservables.observeText(leftMultiplicityCombo),
					new MultiplicityRangeValue(
							EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()),
							EMFObservables.observeValue(endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_Upper())),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}

		{
			// The modifier checkboxes map one-to-one to boolean features of endTwo without
			// conversion.
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.leftDerivedButton),
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getProperty_IsDerived()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.leftDerivedUnionButton),
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getProperty_IsDerivedUnion()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.leftOrderedButton),
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_IsOrdered()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.leftUniqueButton),
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_IsUnique()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
	}
	
	/**
	 * Binds the lower-row and right-hand advanced controls to endOne in the same way as
	 * bindEndTwo. The upper class combo carries endOne's type in both directions and the upper
	 * type combo writes endOne's owning class, while advancedEndTwoNameText and
	 * advancedEndTwoMultipleButton carry endOne's name and upper bound.
	 */
	private void bindEndOne()
	{
		// This both-way binding gives the upper class combo its initial selection, taken from
		// endOne's type.
		bindingContext.bindValue(
				SWTObservables.observeSingleSelectionIndex(advancedEndOneClassCombo), 
				EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getTypedElement_Type()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
					.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, advancedClassViewer))
					.setAfterGetValidator(new NotNullValidator()),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
					.setConverter(new TypeSelectionConverter(TypeSelectionConverter.BACKWARD, advancedClassViewer))
					.setAfterGetValidator(new NotNullValidator())
		).updateModelToTarget();
		bindingContext.bindValue(
				SWTObservables.observeText(advancedEndTwoNameText, SWT.None), 
				EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getNamedElement_Name()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
		).updateModelToTarget();	
		// Write-only: the selected type becomes endOne's owning class; the combo's initial
		// selection comes from endTwo's type in bindEndTwo.
		bindingContext.bindValue(
				SWTObservables.observeSingleSelectionIndex(advancedEndOneTypeCombo), 
				EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getProperty_Class()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
					.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, advancedTypeViewer))
					.setAfterGetValidator(new NotNullValidator()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
		);
		bindingContext.bindValue(
				SWTObservables.observeSelection(advancedEndTwoMultipleButton), 
				EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(new UpperBoundConverter(UpperBoundConverter.FORWARD)), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new UpperBoundConverter(UpperBoundConverter.BACKWARD))
		).updateModelToTarget();
		
		{
			// Same navigability pattern as in bindEndTwo: the flag is set only after the binding
			// exists, so creating it does not write.
			NavigableConverter navigableConverter=new NavigableConverter(this.endOne);
			Binding navigableBinding=bindingContext.bindValue(
				SWTObservables.observeSelection(this.rightNavigableButton), 
				new AbstractObservableValue(){
					@Override protected Object doGetValue() { return AssociationDialog.this.endOne.isNavigable(); }
					@Override protected void doSetValue(Object o) {  }
					@Override public Object getValueType() { return Boolean.class; } }, 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(navigableConverter), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
			navigableConverter.initialized=true;
			navigableBinding.updateModelToTarget();
		}
		{
			// Same three-button aggregation pattern as in bindEndTwo, for endOne and the
			// right-hand radios.
			bindingContext.bindValue(
				SWTObservables.observeSelection(rightNoneButton), 
				EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getProperty_Aggregation()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
					.setAfterGetValidator(new TrueValidator())
					.setConverter(new AggregationKindConverter(AggregationKindConverter.FORWARD, 0)),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(
						new AggregationKindConverter(AggregationKindConverter.BACKWARD, 0))
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(rightAggregationButton),
					EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getProperty_Aggregation()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new TrueValidator())
						.setConverter(new AggregationKindConverter(AggregationKindConverter.FORWARD, 1)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new AggregationKindConverter(AggregationKindConverter.BACKWARD, 1))
				).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(rightCompositionButton),
					EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getProperty_Aggregation()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new TrueValidator())
						.setConverter(new AggregationKindConverter(AggregationKindConverter.FORWARD, 2)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new AggregationKindConverter(AggregationKindConverter.BACKWARD, 2))
				).updateModelToTarget();
		}
		{
			// Lower and upper bound are written separately; the combo text shows the computed range
			bindingContext.bindValue(
					SWTObservables.observeText(rightMultiplicityCombo),
					EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new MultiplicityStringValidator())
						.setConverter(
								new IndexedBoundConverter(0)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			);
			bindingContext.bindValue(
					SWTObservables.observeText(rightMultiplicityCombo),
					EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setAfterGetValidator(new MultiplicityStringValidator())
						.setConverter(
								new IndexedBoundConverter(1)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			);
			// The right multiplicity combo shows endOne's range, recomputed when either bound
			// changes.
			bindingContext.bindValue(
					SWTObservables.observeText(rightMultiplicityCombo),
					new MultiplicityRangeValue(
							EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getMultiplicityElement_Lower()),
							EMFObservables.observeValue(endOne, UMLPackage.eINSTANCE.getMultiplicityElement_Upper())),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			// Right-hand modifier checkboxes map one-to-one to boolean features of endOne.
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.rightDerivedButton),
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getProperty_IsDerived()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.rightDerivedUnionButton),
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getProperty_IsDerivedUnion()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.rightOrderedButton),
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getMultiplicityElement_IsOrdered()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}
		{
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.rightUniqueButton),
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getMultiplicityElement_IsUnique()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
		}	
	}
	
	/**
	 * Binds the basic tab to both ends in bindingContext, or disables the controls of a missing
	 * end, and echoes the upper combos into the disabled lower ones through a local context. The
	 * upper class combo writes endTwo's owning class and carries endOne's type in both directions;
	 * the upper type combo carries endTwo's type in both directions and writes endOne's owning
	 * class.
	 */
	private void bindBasicControls()
	{
		// Widget-to-widget context kept apart from bindingContext, so updateModels never pushes
		// it.
		DataBindingContext localBindingContext=new DataBindingContext();

		/*
		 * Bind the endTwo controls on the basic tab
		 */
		if(null != this.endTwo)
		{
			// Reads endTwo's name now and writes it back only on updateModels.
			bindingContext.bindValue(
					SWTObservables.observeText(basicEndTwoNameText, SWT.None), 
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getNamedElement_Name()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
	
			// Write-only; the combo's initial selection comes from the endOne type binding below.
			bindingContext.bindValue(
					SWTObservables.observeSingleSelectionIndex(basicEndTwoClassComboA), 
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getProperty_Class()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, basicClassViewer))
						.setAfterGetValidator(new NotNullValidator()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			);
			
			// Both directions: the model-to-target pass selects the item whose label matches
			// endTwo's type.
			bindingContext.bindValue(
					SWTObservables.observeSingleSelectionIndex(this.basicEndOneTypeComboB), 
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getTypedElement_Type()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, basicTypeViewer))
						.setAfterGetValidator(new NotNullValidator()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new TypeSelectionConverter(TypeSelectionConverter.BACKWARD, basicTypeViewer))
						.setAfterGetValidator(new NotNullValidator())
			).updateModelToTarget();
		
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.basicEndTwoMultipleButton), 
					EMFObservables.observeValue(this.endTwo, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(new UpperBoundConverter(UpperBoundConverter.FORWARD)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new UpperBoundConverter(UpperBoundConverter.BACKWARD))
			).updateModelToTarget();
		}
		else
		{
			disableControl(this.basicEndTwoNameText);
			disableControl(this.basicEndTwoClassComboA);
			disableControl(this.basicEndOneTypeComboB);
			disableControl(basicEndTwoMultipleButton);
		}

		// Bind the endOne controls on the basic tab
		if(null != this.endOne)
		{
			bindingContext.bindValue(
					SWTObservables.observeText(basicEndOneNameText, SWT.None), 
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getNamedElement_Name()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			).updateModelToTarget();
	
			// Both-way binding of the upper class combo to endOne's type; its model-to-target pass
			// selects the item whose label matches.
			bindingContext.bindValue(
					SWTObservables.observeSingleSelectionIndex(basicEndTwoClassComboA), 
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getTypedElement_Type()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, basicClassViewer))
						.setAfterGetValidator(new NotNullValidator()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new TypeSelectionConverter(TypeSelectionConverter.BACKWARD, basicClassViewer))
						.setAfterGetValidator(new NotNullValidator())
			).updateModelToTarget();

			// Use the local domain
			localBindingContext.bindValue(
					SWTObservables.observeText(basicEndTwoClassComboA),
					SWTObservables.observeText(basicEndOneTypeCombo), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			).updateTargetToModel();
	
			// Write-only: the selected type becomes endOne's owning class.
			bindingContext.bindValue(
					SWTObservables.observeSingleSelectionIndex(this.basicEndOneTypeComboB), 
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getProperty_Class()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST)
						.setConverter(new TypeSelectionConverter(TypeSelectionConverter.FORWARD, basicTypeViewer))
						.setAfterGetValidator(new NotNullValidator()),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
			);
			
			bindingContext.bindValue(
					SWTObservables.observeSelection(this.basicEndOneMultipleButton), 
					EMFObservables.observeValue(this.endOne, UMLPackage.eINSTANCE.getMultiplicityElement_Upper()), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST).setConverter(new UpperBoundConverter(UpperBoundConverter.FORWARD)), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE).setConverter(new UpperBoundConverter(UpperBoundConverter.BACKWARD))
			).updateModelToTarget();
		}
		else
		{
			disableControl(this.basicEndOneNameText);
			// A missing endOne also disables the two upper combos, which endTwo's bindings use as
			// well.
			disableControl(this.basicEndTwoClassComboA);
			disableControl(this.basicEndOneTypeComboB);
			disableControl(basicEndOneMultipleButton);
		}

		// Use the local domain
		localBindingContext.bindValue(
				SWTObservables.observeText(basicEndOneTypeComboB), 
				SWTObservables.observeText(basicEndTwoClassCombo), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)
		).updateTargetToModel();		
	}
	
	private void disableControl(Control c){ c.setEnabled(false); }
	/**
	 * Wraps combo in a ComboViewer that lists values sorted by label, then fits the drop-down
	 * height to the number of types. The label "name (qualified package name)" is also what
	 * TypeSelectionConverter searches for, so the two must stay in step.
	 */
	private ComboViewer createTypeViewer(final Combo combo, Type[] values)
	{
		ComboViewer v=new ComboViewer(combo);
		v.setContentProvider(new ArrayContentProvider());
		v.setLabelProvider(new LabelProvider(){
			@Override public String getText(Object o){
				NamedElement element=(NamedElement)o;
				// Example: a type named Order whose nearest package has qualified name m::shop is
				// listed as "Order (m::shop)".
				return element.getName() + " (" + element.getNearestPackage().getQualifiedName() + ")";
			}
		});
		// ViewerSorter orders by label text, so combo indices follow that order, not the order of
		// values.
		v.setSorter(new ViewerSorter());
		v.add(values);
		
		limitVisibleItems(combo, values.length);
		return v;
	}
	
	/**
	 * Fills the four editable type combos with the same types. Must run after createControls,
	 * which creates the combos, and before initBindings, whose TypeSelectionConverters take these
	 * viewer fields when the bindings are created.
	 */
	void setTypes(Type[] values)
	{
		basicClassViewer=createTypeViewer(basicEndTwoClassComboA, values);
		basicTypeViewer=createTypeViewer(basicEndOneTypeComboB, values);
		advancedClassViewer=createTypeViewer(advancedEndOneClassCombo, values);
		advancedTypeViewer=createTypeViewer(advancedEndOneTypeCombo, values);
	}
	
	
	/**
	 * Creates the model context and binds, in order, the association name, the basic tab and the
	 * advanced tab, then builds a third context that links each basic widget with its advanced
	 * twin, and finally fills the summary. Because the twins copy each edit to each other at once,
	 * the bindings of both tabs carry the same values when updateModels pushes them.
	 */
	void initBindings(){
		bindingContext = new DataBindingContext();
		// The association's own name is the only binding that does not belong to an end.
		bindingContext.bindValue(
				SWTObservables.observeText(associationNameText, SWT.None), 
				EMFObservables.observeValue(this.association, UMLPackage.eINSTANCE.getNamedElement_Name()), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
		).updateModelToTarget();

		bindBasicControls();
		bindAdvancedControls();

		// Keep the basic and the advanced tab in sync
		DataBindingContext crossBindingContext=new DataBindingContext();		
		{ 
			// For combos, observeSelection works on the selected text, not the index: picking a
			// class in one tab selects the item with the same text in the other.
			crossBindingContext.bindValue(
					SWTObservables.observeSelection(basicEndTwoClassComboA), 
					SWTObservables.observeSelection(advancedEndOneClassCombo),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			); 
		} 
		{
			crossBindingContext.bindValue(
					SWTObservables.observeSelection(basicEndTwoMultipleButton), 
					SWTObservables.observeSelection(advancedEndOneMultipleButton),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			);
		}
		{ 
			crossBindingContext.bindValue(
					SWTObservables.observeSelection(basicEndOneTypeComboB), 
					SWTObservables.observeSelection(advancedEndOneTypeCombo),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			);
		}
		{ 
			crossBindingContext.bindValue(
					SWTObservables.observeSelection(basicEndOneMultipleButton), 
					SWTObservables.observeSelection(advancedEndTwoMultipleButton),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			);
		}
		{
			// SWT.Modify makes every keystroke reach the twin field.
			crossBindingContext.bindValue(
					SWTObservables.observeText(basicEndTwoNameText, SWT.Modify), 
					SWTObservables.observeText(advancedEndOneNameText, SWT.Modify),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE), 
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			);
		}
		{
			crossBindingContext.bindValue(
					SWTObservables.observeText(basicEndOneNameText, SWT.Modify), 
					SWTObservables.observeText(advancedEndTwoNameText, SWT.Modify),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
			); 
		}
		
		{
			// The basic Multiple boxes also drive the advanced multiplicity combos, just as the
			// advanced Multiple boxes do in bindAdvancedControls.
			crossBindingContext.bindValue(
					SWTObservables.observeSelection(basicEndTwoMultipleButton),
					SWTObservables.observeText(leftMultiplicityCombo),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new MultiplicityConverter(MultiplicityConverter.FORWARD)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new MultiplicityConverter(MultiplicityConverter.BACKWARD))
							.setAfterGetValidator(new MultiplicityStringValidator())
			);
		}
		{
			crossBindingContext.bindValue(
					SWTObservables.observeSelection(basicEndOneMultipleButton),
					SWTObservables.observeText(rightMultiplicityCombo),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new MultiplicityConverter(MultiplicityConverter.FORWARD)),
					new UpdateValueStrategy(UpdateValueStrategy.POLICY_UPDATE)
						.setConverter(new MultiplicityConverter(MultiplicityConverter.BACKWARD))
							.setAfterGetValidator(new MultiplicityStringValidator())
			);
		}
		
		// Fills the summary once all initial values are in place; later refreshes come from
		// RefreshListener.
		this.updateSummary();
	}

	/**
	 * Builds the widget tree on this composite: the association name row, a read-only summary and
	 * a tab folder with the basic and advanced panels, then creates the aggregation radio groups,
	 * shows the basic tab and sizes the shell. It creates no bindings; setTypes and initBindings
	 * follow.
	 */
	void createControls()
	{
		// general layout
		GridLayout thisLayout = new GridLayout();
		// Eight columns; the name panel, summary and tab folder each span all eight, so they stack
		// vertically.
		thisLayout.numColumns = 8;
		thisLayout.verticalSpacing = 10;
		{
			thisLayout.marginTop=5;
			thisLayout.marginLeft=5;
			thisLayout.marginRight=5;
			thisLayout.marginBottom=5;
		}
		this.setLayout(thisLayout);

		// grid data
		GridData gd0 = new GridData();
		{
			gd0.horizontalAlignment = GridData.FILL;
			gd0.verticalAlignment = GridData.FILL;
			gd0.grabExcessHorizontalSpace = true;
			gd0.grabExcessVerticalSpace = true;
		}
		this.setLayoutData(gd0);

		// name of the association
		{
			assocNamePanel = new Composite(this, SWT.NONE);
			GridLayout assocNamePanelLayout = new GridLayout();
			assocNamePanelLayout.numColumns = 2;
			assocNamePanelLayout.marginLeft=0;
			assocNamePanel.setLayout(assocNamePanelLayout);
			
			{
				GridData assocNamePanelGridData=new GridData();
				assocNamePanelGridData.horizontalSpan = 8;
				assocNamePanelGridData.horizontalAlignment = GridData.FILL;
				assocNamePanelGridData.grabExcessHorizontalSpace = true;
				assocNamePanel.setLayoutData(assocNamePanelGridData);
			}
			assocNameLabel = new Label(assocNamePanel, SWT.NONE);
			{
				GridData assocNameLabelData = new GridData();
				assocNameLabel.setLayoutData(assocNameLabelData);
				assocNameLabel.setText(Messages.AssocDialog_AssocName);
			}
			{
				associationNameText = new Text(assocNamePanel, SWT.BORDER);
				GridData associationNameTextData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
				associationNameText.setLayoutData(associationNameTextData);
			}
			assocNamePanel.setTabList(new Control[]{associationNameText});
		}

		// summary
		{
			summaryText = new StyledText(this, SWT.WRAP);
			GridData summaryTextData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
			{
				summaryTextData.horizontalSpan = 8;
				summaryText.setEditable(false);
				// Disabled as well as not editable, so the summary cannot take focus or input; the
				// widget background colour is set below.
				summaryText.setEnabled(false);
			}
			summaryText.setLayoutData(summaryTextData);
			summaryText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		{
			tabFolder = new TabFolder(this, SWT.SINGLE);
			{
				GridData tabFolderData = new GridData();
				tabFolderData.horizontalSpan = 8;
				tabFolderData.horizontalAlignment = GridData.FILL;
				tabFolder.setLayoutData(tabFolderData);
			}
			{
				basicTab = new TabItem(tabFolder, SWT.NONE);
				basicTab.setText(Messages.AssocDialog_Basic);
			}
			{
				advancedTab = new TabItem(tabFolder, SWT.NONE);
				advancedTab.setText(Messages.AssocDialog_Advanced);
			}
			{
				// Tab switches made by the user go through selectTab, so the hidden panel leaves
				// the layout and the shell is packed again.
				tabFolder.addSelectionListener(new SelectionAdapter(){
					@Override public void widgetSelected(SelectionEvent e) {
						AssociationDialog.this.selectTab(tabFolder.getSelectionIndex());
					}});
			}
			
			// Each tab shows the wrapper composite around its panel, not the panel itself.
			basicTab.setControl(this.createBasicPanel().getParent());
			advancedTab.setControl(this.createAdvancedPanel().getParent());
		}
		
		// Comes after panel creation because the selectors are built from the radio buttons.
		initAggregationSelectors();
		selectTab(0);
		packShell();
	}	
	
	/**
	 * Each selector is created only once, from the three radio buttons of its side in None,
	 * Aggregation, Composition order.
	 */
	private void initAggregationSelectors(){
		if(null == this.endOneAggregationSelector)
		{
			endOneAggregationSelector=new RadioButtonGroup(this.leftNoneButton, this.leftAggregationButton, leftCompositionButton);
		}
		if(null == this.endTwoAggregationSelector)
		{
			endTwoAggregationSelector=new RadioButtonGroup(this.rightNoneButton, this.rightAggregationButton, rightCompositionButton);
		}
	}

	/**
	 * Selects the tab at index and hides the other panel from layout through GridData.exclude:
	 * index 0 shows the basic panel, index 1 excludes it and shows the advanced one. Excluded
	 * panels take no space, so packShell then fits the shell to the panel shown.
	 */
	private void selectTab(int index){

		tabFolder.setSelection(index);
		GridData gridData7 = (GridData) createBasicPanel().getLayoutData();
		gridData7.exclude = index != 0;

		GridData gridData8 = (GridData) createAdvancedPanel().getLayoutData();
		gridData8.exclude = index == 0;

		tabFolder.layout();
		packShell();
	}

	/**
	 * Pushes all widget values to the model by calling bindingContext.updateModels inside an "Edit
	 * association" UmlCommand run through OperationExecutor, so every write happens within that
	 * one command. Does nothing before initBindings; any exception is logged and not rethrown.
	 */
	void updateModels()
	{
		if(null != this.bindingContext)
		{
			try
			{
				UmlCommand<UmlCommand.UmlCommandArguments> command2 = new UmlCommand<UmlCommand.UmlCommandArguments>("Edit association", null){
					@Override protected IStatus doExecute(IProgressMonitor progress, IAdaptable info){
						AssociationDialog.this.bindingContext.updateModels();
						return Status.OK_STATUS;
					}};
				OperationExecutor.getInstance().runOperation(command2, null, null);
			}
			catch(Exception ex)
			{
				UmlLabLogger.getInstance().log("Failed to apply the changes from the \"edit association\" dialog.", ex);
			}
		}
	}

	/**
	 * Builds the summary sentence from the upper basic combos and both basic name fields and bolds
	 * its variable parts. Returns "" and leaves the text as it is unless both combos have a
	 * selection; with none the index is -1, for which the viewer returns no element. The Multiple
	 * states come from the tab on view.
	 */
	private String updateSummary()
	{
		Type entity = (Type) basicClassViewer.getElementAt(basicEndTwoClassComboA.getSelectionIndex());
		Type partner = (Type) basicTypeViewer.getElementAt(basicEndOneTypeComboB.getSelectionIndex());

		if(null != entity && null != partner)
		{
			// Set correct phrase for 'Class, interface xx...'
			if(entity instanceof Interface && !this.basicClassLabel.getText().equals(Messages.Interface)){
				basicClassLabel.setText(Messages.Interface);
			}
			else if(entity instanceof org.eclipse.uml2.uml.Class && !this.basicClassLabel.getText().equals(Messages.AssocDialog_Class)){
				basicClassLabel.setText(Messages.AssocDialog_Class);
			}

			// Set correct phrase for '..., 1:... Class, Interface'
			if(partner instanceof Interface && !this.basicEndTwoClassLabel.getText().equals(Messages.Interface)){
				this.basicEndTwoClassLabel.setText(Messages.Interface);
			}
			else if(partner instanceof org.eclipse.uml2.uml.Class && !this.basicEndTwoClassLabel.getText().equals(Messages.AssocDialog_Class)){
				this.basicEndTwoClassLabel.setText(Messages.AssocDialog_Class);
			}
			
			// Which of the panels is in effect?
			boolean entityToPartnerNavigable=false;
			boolean partnerToEntityNavigable=false;
			// Tab index 0 is the basic tab.
			boolean basicModel = (tabFolder.getSelectionIndex()==0);

			// Get multiplicity Strings
			entityToPartnerNavigable = (basicModel)
				?this.basicEndTwoMultipleButton.getSelection()
				:this.advancedEndOneMultipleButton.getSelection();
			partnerToEntityNavigable = (basicModel)
				?this.basicEndOneMultipleButton.getSelection()
				:this.advancedEndTwoMultipleButton.getSelection();
			String entityMultiplicity=(entityToPartnerNavigable)
				?Messages.AssocDialog_Multiple:Messages.AssocDialog_One;
			String partnerMultiplicity=(partnerToEntityNavigable)
				?Messages.AssocDialog_Multiple:Messages.AssocDialog_One;

			String entityname = entity.getName();
			// Each name is pluralized when the opposite end is multiple, so checking the upper
			// row's box pluralizes the partner's name.
			if (partnerToEntityNavigable) entityname = EmfField.pluralize(entityname);

			String partnername = partner.getName();
			if (entityToPartnerNavigable) partnername = EmfField.pluralize(partnername);

			// The ten arguments fill placeholders {0} to {9} of Messages.AssocDialog_Summary in
			// this order.
			String s = NLS.bind(
					Messages.AssocDialog_Summary,
					new String[]{
						(entity instanceof Interface)?Messages.Interface:Messages.AssocDialog_Class,
						entity.getName(),
						entityMultiplicity,
						partnername,
						this.basicEndTwoNameText.getText(),
						(partner instanceof Interface)?Messages.Interface:Messages.AssocDialog_Class,
						partner.getName(),
						partnerMultiplicity,
						entityname,
						this.basicEndOneNameText.getText()
					});

			summaryText.setText(s);

			/*
			 * Apply bold style to the summary text  
			 */
			int offset = 0;
			// Each bold range is found by searching the inserted part from the previous match
			// onward, so parts are matched left to right even when a name also appears earlier.
			// Example: with entity Order found at index 6, the search for the multiplicity phrase
			// starts at 6.
			String entityPart = (entity instanceof Interface)?Messages.Interface:Messages.AssocDialog_Class;
			offset += entityPart.length();
			String name = entity.getName();
			int index = s.indexOf(name);
			StyleRange range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			name = entityMultiplicity;
			index = s.indexOf(name, index);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			name = partnername;
			index = s.indexOf(name, index);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			// An empty role name makes indexOf return the start index, so the range has length 0
			// and bolds nothing.
			name = this.basicEndTwoNameText.getText();
			index = s.indexOf(name, index);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			// The partner name search starts at the last match plus the length of the partner's
			// kind word.
			offset = index + ((partner instanceof Interface)?Messages.Interface.length():Messages.AssocDialog_Class.length());

			name = partner.getName();
			index = s.indexOf(name, offset);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			name = partnerMultiplicity;
			index = s.indexOf(name, index);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			name = entityname;
			index = s.indexOf(name, index);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			name = this.basicEndOneNameText.getText();
			index = s.indexOf(name, index);
			range = new StyleRange(index, name.length(), null, null, SWT.BOLD);
			summaryText.setStyleRange(range);

			// Lays this composite out again with the changed flag, so a new summary height is
			// taken into account.
			this.layout(true);

			return summaryText.getText();
		}

		return "";
	}

	/**
	 * Fits a combo's drop-down to its item count, capped at maxVisibleItems. Example: a combo
	 * showing 5 items gets 10 for 25 types and 3 for 3 types, and an item count equal to the
	 * current visible count changes nothing.
	 */
	private void limitVisibleItems(Combo combo, int itemCount)
	{
		if (combo.getVisibleItemCount() < itemCount)
			if (itemCount > maxVisibleItems)
				combo.setVisibleItemCount(maxVisibleItems);
			else
				combo.setVisibleItemCount(itemCount);
		else if (combo.getVisibleItemCount() > itemCount){
			combo.setVisibleItemCount(itemCount);
		}
	}
}
