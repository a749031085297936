/*
 * Stand-in for the Mylyn Trac connector (not served): the requests the connector makes to a Trac repository.
 */
package org.eclipse.mylyn.internal.trac.core.client;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITracClient {

	enum Version {
		XML_RPC, TRAC_0_9
	}

	/**
	 * Reads the components and ticket types of the repository, once, or again when forced.
	 */
	void updateAttributes(IProgressMonitor monitor, boolean force) throws TracException;

	/**
	 * The components read by updateAttributes; empty before.
	 */
	List<String> getComponents();

	/**
	 * The ticket types read by updateAttributes; empty before.
	 */
	List<String> getTicketTypes();

	/**
	 * Creates a ticket with the fields (summary, description and others) and returns its id.
	 */
	int createTicket(Map<String, String> fields, IProgressMonitor monitor) throws TracException;

	void updateTicket(int id, String comment, Map<String, String> fields, IProgressMonitor monitor) throws TracException;

	/**
	 * The fields of the ticket, by name.
	 */
	Map<String, String> getTicket(int id, IProgressMonitor monitor) throws TracException;

	/**
	 * The ids of the tickets the Trac query string (e.g. "description~=text") finds.
	 */
	List<Integer> search(String query, IProgressMonitor monitor) throws TracException;

	void putAttachmentData(int id, String name, String description, InputStream in, IProgressMonitor monitor, boolean replace)
			throws TracException;
}
