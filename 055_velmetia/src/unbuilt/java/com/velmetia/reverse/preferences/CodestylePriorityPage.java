/*
 * Shows the reverse-engineering code styles (stereotypes from the profile manager) in a checkbox
 * table, lets the user edit a priority for each, and saves the priorities as a pair of preference
 * strings. All widgets share one map of priorities: a value above zero is an enabled UI priority
 * counted from 1, and a value at or below zero means disabled. reloadPriorities or loadStereotypes
 * must fill the map before the viewer receives it. The checkbox, the Up/Down buttons and the
 * defaults handling each change the map and then refresh the viewer, the warning message and the
 * button states. performOk converts the map to class-handler priorities, writes them and reloads.
 */
package com.velmetia.reverse.preferences;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.profile.ProfileContext;
import com.velmetia.obf.profile.StereotypeHelper;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.codegen.ui.preferences.LocalSettingsPreferencePage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.uml2.uml.Stereotype;

public class CodestylePriorityPage extends LocalSettingsPreferencePage
{
	/**
	 * Added to a priority to disable it and subtracted to re-enable it, so the positive value
	 * survives the round trip: 3 becomes -9997, and -9997 becomes 3 again.
	 */
	private static final int DISABLED_OFFSET = -10000;
	/**
	 * Qualified name of the stereotype kept out of the table; both loaders skip it, and a move
	 * whose selection reaches it is cancelled.
	 */
	private static final String LEGACY_STYLED_STEREOTYPE = "UMLLabProfile::LegacyStyledElement";
	/**
	 * Maps each stereotype to its UI priority and is shared by every provider and listener here;
	 * insertion order follows the profile manager's code style set, while display order comes from
	 * sortedStereotypes.
	 */
	private final Map<Stereotype, Integer> priorities = new LinkedHashMap<Stereotype, Integer>();
	private Table table;
	private CheckboxTableViewer viewer;
	private Button upButton;
	private Button downButton;
	
	public CodestylePriorityPage()
	{
		this.setTitle("Code Style priorities");
		this.setDescription("Select priorities of code styles. "
				+ "Higher priorities are preferred by the reverse engineering mechanism.");
	}
	
	/**
	 * Resets to the initial state: every code style except the legacy one gets priority 1, and
	 * stored values are ignored.
	 */
	private void loadStereotypes()
	{
		Set<Stereotype> codeStyles = ProfileContext.getInstance().getProfileManager().getCodeStyles();
		this.priorities.clear();
		for (Stereotype stereotype : codeStyles)
		{
			if (stereotype.getQualifiedName().equals(CodestylePriorityPage.LEGACY_STYLED_STEREOTYPE))
				continue;
			priorities.put(stereotype, 1);
		}
	}
	
	/**
	 * Rebuilds the map from stored preferences, which are 0-based with -1 for disabled. A missing
	 * entry becomes 1 and stored 2 becomes 3. Any negative value becomes -9999, which
	 * DISABLED_OFFSET re-enables as 1. Passing true for ignorePageHandling forces the plugin-wide
	 * store.
	 */
	private void reloadPriorities(boolean ignorePageHandling)
	{
		final Map<ClassHandler, Integer> readValues = this.readPriorityMap(ignorePageHandling);
		final FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
		final Set<Stereotype> codeStyles = ProfileContext.getInstance().getProfileManager().getCodeStyles();
		// Assign priorities
		this.priorities.clear();
		for (Stereotype stereotype : codeStyles)
		{
			if (stereotype.getQualifiedName().equals(CodestylePriorityPage.LEGACY_STYLED_STEREOTYPE))
				continue;
			try
			{
				Integer priority = readValues.get(featureAccessModule.getClassHandler(stereotype.getQualifiedName()));
				if (priority == null)
					priority = 1;
				else if (priority >= 0)
					priority += 1;
				else
					priority = -9999;
				this.priorities.put(stereotype, priority);
			}
			catch (ClassNotFoundException e)
			{
				// Unlike performOk, which skips styles whose handler class cannot be found,
				// loading treats that case as fatal.
				throw new IllegalStateException("Cannot determine handler for code style.", e);
			}
		}
	}
	
	/**
	 * Reads from the plugin-scoped store when the page has no local settings or the caller
	 * bypasses them, and otherwise from this page's store. The codestyle string and the value
	 * string are parsed together into one handler-to-priority map.
	 */
	private Map<ClassHandler, Integer> readPriorityMap(boolean ignorePageHandling)
	{
		IPreferenceStore store;
		if (!this.hasLocalSettings() || ignorePageHandling)
			store = ReversePlugin.getDefault().getScopedPreferenceStore();
		else
			store = this.getPreferenceStore();
		return ReversePreferences.parsePriorities(store.getString("com.velmetia.codegen.reverse.frontend.PriorityCodestyle"),
				store.getString("com.velmetia.codegen.reverse.frontend.PriorityValue"));
	}

	@Override
	protected void createFieldEditors()
	{
		// We build it ourself..
	}

	@Override
	protected void createAdditionalContents(Composite parent)
	{
		Composite control = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		control.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		control.setLayoutData(data);
		// The map must be filled before setInput below, because the content provider reads it.
		this.reloadPriorities(false);
		this.updateMessage();
		
		this.viewer = CheckboxTableViewer.newCheckList(control,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		this.table = this.viewer.getTable();
		// The table fills the left column across both grid rows, so the bottom-aligned Up button
		// in row one and the top-aligned Down button in row two meet at the middle beside it.
		data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		this.table.setLayoutData(data);
		this.viewer.setContentProvider(new PriorityContentProvider());
		this.viewer.setLabelProvider(new PriorityLabelProvider());
		this.viewer.setCheckStateProvider(new PriorityCheckStateProvider());
		this.viewer.setInput(this.priorities);
		this.viewer.addCheckStateListener(new ICheckStateListener()
		{
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				Object checkedElement = event.getElement();
				Integer previousPriority = priorities.get(checkedElement);
				if (checkedElement != null && previousPriority != null)
				{
					// Moves the value across zero to flip its state: 2 becomes -9998 when
					// unchecked and returns to 2 when checked again.
					int newPriority = previousPriority + (int)Math.signum(previousPriority) * CodestylePriorityPage.DISABLED_OFFSET;
					priorities.put((Stereotype)checkedElement, newPriority);
					viewer.refresh();
					updateMessage();
					updateButtons();
				}
			}
		});
		this.viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Up/Down availability depends on which rows are selected.
				updateButtons();
			}
		});
		
		this.upButton = new Button(control, SWT.NONE);
		this.upButton.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
		this.upButton.addSelectionListener(new PriorityMoveListener(true));
		this.upButton.setText("Up");
		// Both buttons start disabled and are enabled only through updateButtons once rows are
		// selected.
		this.upButton.setEnabled(false);
		
		this.downButton = new Button(control, SWT.NONE);
		this.downButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1));
		this.downButton.setText("Down");
		this.downButton.addSelectionListener(new PriorityMoveListener(false));
		this.downButton.setEnabled(false);
	}
	
	/**
	 * Clears the message, then warns about the first enabled style found whose base style is
	 * disabled.
	 */
	private void updateMessage()
	{
		this.setMessage(null);
		
		Stereotype[] stereotypes = this.sortedStereotypes();
		
		// Warn if an enabled style derives from a disabled one
		for (int i = 0; i < stereotypes.length; ++i)
		{
			// The array is sorted descending, so the first value at or below zero means every
			// remaining style is disabled.
			if (this.priorities.get(stereotypes[i]) <= 0)
				return;
			
			// Walks back from the end over the disabled tail only and stops at the first enabled
			// entry.
			for (int j = stereotypes.length - 1; j >= 0 && this.priorities.get(stereotypes[j]) <= 0; --j)
			{
				if (StereotypeHelper.isAncestor(stereotypes[j], stereotypes[i]))
				{
					String derived = StereotypeHelper.getStereotypeName(stereotypes[i]).toString();
					String base = StereotypeHelper.getStereotypeName(stereotypes[j]).toString();
					this.setMessage(MessageFormat.format("Style \"{1}\" has been disabled although the derived style \"{0}\" is enabled.", derived, base), IMessageProvider.WARNING);
					return;
				}
			}
		}
	}
	
	@Override
	protected void performDefaults()
	{
		super.performDefaults();
		
		IPreferenceStore pst = this.getPreferenceStore();
		// Both keys are reset together so that the codestyle and value strings stay a matching
		// pair for ReversePreferences.
		pst.setToDefault("com.velmetia.codegen.reverse.frontend.PriorityCodestyle");
		pst.setToDefault("com.velmetia.codegen.reverse.frontend.PriorityValue");
		
		// On a property page, defaults mean dropping project-specific settings, so the table shows
		// the plugin-wide values through reloadPriorities(true); on the preference page every
		// style returns to priority 1.
		if (this.isPropertyPage())
		{
			this.projectSettingsButton.setSelection(false);
			this.setProjectSettingsEnabled(false);
			// reload values
			this.reloadPriorities(true);
			this.updateMessage();
		}
		else
		{
			// restore defaults
			this.loadStereotypes();
			this.updateMessage();
		}
		
		this.viewer.refresh();
		this.updateButtons();
	}
	
	@Override
	public boolean performOk()
	{
		// Writes only from the preference page, or from a property page with project settings
		// selected; in any other case the map is not saved and only the superclass runs.
		if (!this.isPropertyPage() || this.projectSettingsButton.getSelection())
		{
			// Convert  mapping stereotype to priority to mapping class handler to priority
			Map<ClassHandler, Integer> mappedPriorities = new LinkedHashMap<ClassHandler, Integer>();
			FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
			// Example: UI priority 3 is stored as 2, and a disabled -9997 is stored as -1. UI
			// priority 1 maps to 0 and is left out of the map, and reloadPriorities reads a
			// missing entry back as 1.
			for (Entry<Stereotype, Integer> entry : this.priorities.entrySet())
			{
				try
				{
					ClassHandler classHandler = featureAccessModule.getClassHandler(entry.getKey().getQualifiedName());
					
					// Code styles with priority <= 0 are disabled and stored as -1.
					// Go from 1 .. n priorities in UI to the internal 0 .. n-1 priorities
					Integer storedPriority = (entry.getValue() > 0) ? entry.getValue() - 1 : -1;
					
					// Store..
					if (storedPriority != 0)
						mappedPriorities.put(classHandler, storedPriority);
				}
				catch (ClassNotFoundException e)
				{
					// Ignore invalid classes...
				}
			}
			// Transform.
			Entry<String, String> codeEntry = ReversePreferences.joinPriorities(mappedPriorities);
			// Store...
			IPreferenceStore pst = this.getPreferenceStore();
			// Both strings come from one joinPriorities call and are written as a pair.
			pst.setValue("com.velmetia.codegen.reverse.frontend.PriorityCodestyle", codeEntry.getKey());
			pst.setValue("com.velmetia.codegen.reverse.frontend.PriorityValue", codeEntry.getValue());
			
			// reload priorities
			this.reloadPriorities(false);
			
			// After the reload every disabled value has become -9999, so re-checking a style that
			// was at 3 before saving brings it back at 1.
			this.updateMessage();
			// viewer
			this.viewer.refresh();
		}
		
		return super.performOk();
	}
	
	/**
	 * Orders by priority descending. On equal priority an ancestor comes before its descendant,
	 * and qualified names ascending decide the rest. Example: A=2 and B=2, where A is an ancestor
	 * of B, plus C=1, sort as A, B, C. Disabled values are not positive, so they sort after all
	 * enabled ones.
	 */
	private Stereotype[] sortedStereotypes()
	{
		// Sort order
		List<Entry<Stereotype, Integer>> prios = new ArrayList<Entry<Stereotype, Integer>>(this.priorities.size());
		prios.addAll(this.priorities.entrySet());
		Collections.sort(prios, new Comparator<Entry<Stereotype, Integer>>()
		{
			@Override
			public int compare(Entry<Stereotype, Integer> o1, Entry<Stereotype, Integer> o2)
			{
				// Sort descending
				int res = o2.getValue().compareTo(o1.getValue());
				if (res != 0)
					return res;
				// If O2 is a child of O1, it has a lower priority
				Stereotype t1 = o1.getKey();
				Stereotype t2 = o2.getKey();
				if (StereotypeHelper.isAncestor(t1,t2))
					return -1;
				if (StereotypeHelper.isAncestor(t2,t1))
					return 1;
				// Fallback: sort by name
				return o1.getKey().getQualifiedName().compareTo(o2.getKey().getQualifiedName());
			}
		});

		// NATIVE arrays.. :(
		List<Stereotype> stereotypes = new ArrayList<Stereotype>(this.priorities.size());
		for (Entry<Stereotype, Integer> stereotypes2priority : prios)
			stereotypes.add(stereotypes2priority.getKey());
		
		return stereotypes.toArray(new Stereotype[stereotypes.size()]);
	}
	
	/**
	 * Up is allowed for a selected enabled row that is below the highest priority or shares it,
	 * and Down for any selected row above 1. Example: with {3, 3, 1} either 3 can go up; with {3,
	 * 1} the 3 cannot go up, while the 1 can go up but not down.
	 */
	private void updateButtons()
	{
		// max starts at 0, so disabled values never become the maximum.
		int max = 0;
		boolean duplicatedMax = false;
		
		for (Integer x : this.priorities.values())
		{
			if (x > max)
			{
				max = x;
				// A new maximum discards any tie recorded for a lower value.
				duplicatedMax = false;
				continue;
			}
			if (x == max)
			{
				duplicatedMax = true;
			}
		}
		
		boolean canMoveDown = false;
		boolean canMoveUp = false;
		
		for (Object elem : ((IStructuredSelection)this.viewer.getSelection()).toArray())
		{
			Integer x = this.priorities.get(elem);
			if (x != null)
			{
				canMoveUp |= x > 0 && (x < max || duplicatedMax);
				canMoveDown |= x > 1;
			}
		}
		
		this.upButton.setEnabled(canMoveUp);
		this.downButton.setEnabled(canMoveDown);
	}
	
	/**
	 * Ignores the input object and returns the map's keys in sortedStereotypes order on every
	 * call.
	 */
	private final class PriorityContentProvider implements IStructuredContentProvider
	{
		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			// Redraws the table whenever setInput supplies a map.
			viewer.refresh();
		}

		public Object[] getElements(Object element)
		{
			return CodestylePriorityPage.this.sortedStereotypes();
		}
	}

	/**
	 * A row is checked exactly when its priority is positive; a row missing from the map shows as
	 * unchecked.
	 */
	private final class PriorityCheckStateProvider implements ICheckStateProvider
	{
		public boolean isChecked(Object element)
		{
			Integer priority = CodestylePriorityPage.this.priorities.get(element);
			if (priority != null)
			{
				return priority > 0;
			}
			return false;
		}

		public boolean isGrayed(Object element)
		{
			return false;
		}
	}
	/**
	 * Moves each selected enabled style one step up or down, then refreshes the table.
	 */
	private final class PriorityMoveListener extends SelectionAdapter
	{
		private final boolean up;
		
		public PriorityMoveListener(boolean up)
		{
			this.up = up;
		}
		
		@Override
		public void widgetSelected(SelectionEvent event)
		{
			for (Object elem : ((IStructuredSelection)CodestylePriorityPage.this.viewer.getSelection()).toArray())
			{
				if (elem instanceof Stereotype)
				{
					// Reaching the legacy style ends the handler immediately, so the refresh and
					// the button update below do not run.
					if (((Stereotype)elem).getQualifiedName().equals(LEGACY_STYLED_STEREOTYPE))
					{
						// user tried to select the instance.. cancel operation
						return;
					}
					
					Stereotype obj = (Stereotype)elem;
					Integer priority = CodestylePriorityPage.this.priorities.get(obj);
					// Disabled entries are not moved, and Down stops at priority 1. The step
					// result is clamped to at least 1.
					if (priority <= 0 || (!this.up && priority <= 1 && priority > DISABLED_OFFSET))
						continue;
					// Sadly I have to use javas auto(un)wrapping..
					CodestylePriorityPage.this.priorities.put(obj, Math.max(1, priority + (this.up ? +1 : -1)));
				}
			}
			// Refreshing re-sorts the rows, because getElements recomputes the order from the
			// changed priorities.
			CodestylePriorityPage.this.viewer.refresh();
			CodestylePriorityPage.this.updateButtons();
		}
	}

	/**
	 * Cells are drawn through update, which shows enabled rows with their priority in counter
	 * style and disabled rows in qualifier style; getText builds a similar plain string that uses
	 * "value" instead of "priority".
	 */
	private final class PriorityLabelProvider extends StyledCellLabelProvider implements ILabelProvider
	{
		@Override
		public String getText(Object element)
		{
			if (element instanceof Stereotype)
			{
				Stereotype style = (Stereotype)element;
				StringBuilder sb = new StringBuilder();
				sb.append(StereotypeHelper.getStereotypeName(style));
				
				Integer priority = CodestylePriorityPage.this.priorities.get(style);
				if (priority != null && priority > 0)
				{
					sb.append(" (value: ").append(priority.toString()).append(")");
				}
				else
				{
					sb.append(" (disabled)");
				}
				
				return sb.toString();
			}
	
			return element.toString();
		}

		public Image getImage(Object element)
		{
			return null;
		}

		@Override
		public void update(ViewerCell cell)
		{
			Object element = cell.getElement();
			StyledString styledText = new StyledString();
			
			if (element instanceof Stereotype)
			{
				Stereotype style = (Stereotype)element;
				Integer priority = CodestylePriorityPage.this.priorities.get(style);
				styledText.append(StereotypeHelper.getStereotypeName(style).toString(), null);
	
				if (priority != null && priority > 0)
				{
					styledText.append(" (priority: ", StyledString.COUNTER_STYLER);
					styledText.append(priority.toString(), StyledString.COUNTER_STYLER);
					styledText.append(")", StyledString.COUNTER_STYLER);
				}
				else
				{
					styledText.append(" (disabled)", StyledString.QUALIFIER_STYLER);
				}
			}
	
			cell.setText(styledText.toString());
			cell.setStyleRanges(styledText.getStyleRanges());
			cell.setImage(getImage(element));
		}
	}
	@Override
	protected String getPreferencePageId()
	{
		return "com.velmetia.codegen.reverse.ui.preferences.CodestylePriorityPage";
	}

	@Override
	protected String getPreferenceQualifier()
	{
		return "com.velmetia.codegen.reverse";
	}

	@Override
	protected IPreferenceStore getDefaultPreferenceStore()
	{
		return ReversePlugin.getDefault().getScopedPreferenceStore();
	}

}
