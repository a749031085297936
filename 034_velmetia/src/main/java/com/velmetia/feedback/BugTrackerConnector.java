package com.velmetia.feedback;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

import com.velmetia.bugreport2.ReportData;

/**
 * Interface definition for a connector to an online bug tracker.
 */
public interface BugTrackerConnector {
	/**
     * Returns an integer representing the default priority, for reporting to
     * the tracking server.
     * 
     * @return an integer representing the default priority
     */
	int getDefaultPriorityId(boolean useDefault);

	/**
	 * Converts given priority name to an integer representing that priority,
	 * for reporting to the tracking server.
	 * 
	 * @param priority
	 *            name of priority
	 * @return an integer representing that priority
	 */
	int getPriorityId(String priority);

	/**
	 * Returns the types available for this bug tracker.
	 * 
	 * @return the list of available types
	 */
	String[] getTypes();
	
	/**
     * Converts given type name to an integer representing that type, for
     * reporting to the tracking server.
     * 
     * @param type
     *            name of type
     * @return an integer representing that type
     */
	int getType(String type);
	
	/**
     * Returns the default report type to be used in the report dialog.
     * 
     * @return the default type.
     */
	int getDefaultTypeId();

	/**
     * Returns the components available for this bug tracker.
     * 
     * @return the components available
     */
	String[] getComponents();

	/**
     * Returns the repository used by this connector.
     * 
     * @return the repository
     */
	TaskRepository getRepository();

	/**
     * Returns <code>true</code> if the connector supports attaching of files
     * to reports.
     * 
     * @return <code>true</code> if the connector allows the attaching of any files
     * to bug reports
     */
	boolean supportsAttachments();

	/**
     * Sets the editor to use when using the methods of this class to change
     * anything from within the editor page.
     * 
     * @param updatePage
     *            the editor page which contains the form to modify
     */
	void setEditor(ReportData updatePage);

	/**
	 * Searches for potential duplicates of the passed <i>status</i>.
	 * 
	 * @param statusToSearchFor
	 *            the <code>IStatus</code> object whose data should be used to
	 *            find matching reports
	 * @param monitor
	 *            the progress monitor to feedback to the user
	 * @return a list of possible matches
	 */
	List<TaskData> searchDuplicates(IStatus statusToSearchFor,
			IProgressMonitor monitor);
	
	/**
	 * Takes a ReportData, the same type setEditor receives, together with a report's TaskData; it
	 * returns nothing.
	 */
	void updateTaskData(ReportData editor, TaskData report);
}
