/*
 * Shows the round-trip differences of a generation run in a compare dialog and returns the change
 * action the user picked. The constructor wraps the generation mode in a DiffCompareConfiguration
 * and passes every difference to a RoundTripEditorInput. The dialog's apply button and the editor
 * input's okPressed and cancelPressed store their action through setResult. showAndGetResult opens
 * the dialog on the UI thread, logs the differing files unless the mode is a comparison, and
 * returns the result that was stored last.
 */
package com.velmetia.obf.compare;

import com.velmetia.actions.ChangeAction;
import com.velmetia.actions.CloseAction;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.mode.GenerationMode;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.internal.CompareDialog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class RoundTripCompare
{
	/**
	 * Adds an optional apply button and a cancel button, labelled from the configuration, to the
	 * standard compare buttons.
	 */
	private final class DiffDialog extends CompareDialog
	{
		private DiffDialog(Shell parent, CompareEditorInput input)
		{
			super(parent, input);
		}
		
		protected void createButtonsForButtonBar(Composite parent)
		{
			super.createButtonsForButtonBar(parent);
			
			final ChangeAction applyResult = getConfiguration().getApplyResult();
			if(applyResult != null)
			{
				// button id 2 selects the apply result
				createButton(parent, 2, applyResult.getLabel(), false);
			}
			createButton(parent, IDialogConstants.CANCEL_ID, getConfiguration().getCancelLabel(), false);
		}

		private DiffCompareConfiguration getConfiguration()
		{
			return (DiffCompareConfiguration) (editorInput.getCompareConfiguration());
		}

		protected void buttonPressed(int buttonId)
		{
			// Id 2 skips the default handling: it stores the apply result directly and closes the
			// dialog.
			if(2 == buttonId)
			{
				final ChangeAction applyResult = getConfiguration().getApplyResult();
				setResult(applyResult);
				close();
			}
			else
				super.buttonPressed(buttonId);
		}
	}

	/**
	 * Stays a CloseAction if the dialog closes without any handler storing another action.
	 */
	private ChangeAction result = new CloseAction();
	private final DifferenceManager differences;
	private final GenerationMode inputModel;

	private final RoundTripEditorInput editorInput;

	public RoundTripCompare(final DifferenceManager differences, final GenerationMode inputModel)
	{
		this.differences = differences;
		this.inputModel = inputModel;

		final DiffCompareConfiguration compareConfiguration = new DiffCompareConfiguration(inputModel);
		editorInput = new RoundTripEditorInput(differences, this, compareConfiguration);
		for(final Difference difference : (List<Difference>) (List) differences.getDifferences())
			editorInput.addDifference(difference);
	}

	public void setResult(final ChangeAction result)
	{
		this.result = result;
	}

	public void show()
	{
		// syncExec runs the block on the UI thread and does not return until the block completes,
		// including the dialog's open call.
		UmlLabPlugin.getDefaultDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					// run the compare internally
					editorInput.run(new NullProgressMonitor());
				}
				catch(InterruptedException ignore)
				{
				}
				catch(InvocationTargetException ignore)
				{
				}

				// Failures of the compare run are ignored, so the dialog opens even if the input
				// was not prepared.
				final Shell activeShell = UmlLabPlugin.getActiveShell();
				final DiffDialog dialog = new DiffDialog(activeShell, editorInput);
				dialog.open();
			}
		});
	}

	public ChangeAction showAndGetResult()
	{
		this.show();

		final List<Difference> differenceList = new ArrayList<Difference>(differences.getDifferences());
		// Sorts a copy by full path in descending order, so /p/b.java comes before /p/a.java. This
		// only sets the order of the logged warnings.
		Collections.sort(differenceList, new Comparator()
		{
			public int compareDifferences(Difference first, Difference second)
			{
				final String firstString = first.getFile().getFullPath().toString();
				final String secondString = second.getFile().getFullPath().toString();
				return -1 * firstString.compareTo(secondString);
			}

			public int compare(Object first, Object second)
			{
				final Difference difference1 = (Difference)first;
				final Difference difference2 = (Difference)second;
				return compareDifferences(difference1, difference2);
			}
		});

		// Comparison modes skip logging. Otherwise one warning per differing file is logged under a
		// single MultiStatus with code 1.
		if(!inputModel.isComparison())
		{
			final List<IStatus> statusList = new ArrayList<IStatus>();
			final int severityCode = IStatus.WARNING;
			for(final Difference difference : differenceList)
				statusList.add(new Status(severityCode, "com.velmetia.codegen.ui", difference.getFile().getFullPath().toString()));
			// The array is sized to the list, so toArray fills it without allocating a new one.
			final MultiStatus diags = new MultiStatus("com.velmetia.codegen.ui", 1, statusList.toArray(new IStatus[differenceList.size()]), "Differences detected between generated and reverse-engineered code.", null);
			UmlLabLogger.getInstance().logStatus(diags);
		}
		return result;
	}
}
