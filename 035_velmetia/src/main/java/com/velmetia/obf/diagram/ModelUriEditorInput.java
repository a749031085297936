/*
 * Editor input for an EMF URI. It also counts a model as existing when the shared editing domain's
 * resource set reports it, and it adapts to either EMF or java.net URIs.
 */
package com.velmetia.obf.diagram;

import com.velmetia.editing.TransactionUtils;

import java.net.URISyntaxException;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IMemento;

public class ModelUriEditorInput extends URIEditorInput
{
	public ModelUriEditorInput(IMemento memento)
	{
		super(memento);
	}

	public ModelUriEditorInput(URI uri, String owner)
	{
		super(uri, owner);
	}

	public ModelUriEditorInput(URI uri)
	{
		super(uri);
	}

	@Override
	protected String getBundleSymbolicName()
	{
		return "com.velmetia.diagrams.classdiagram.gef"; //$NON-NLS-1$
	}

	@Override
	public boolean exists()
	{
		// The converter is asked, with no options, only when the superclass check returns false.
		return super.exists() || TransactionUtils.getEditingDomain().getResourceSet().getURIConverter().exists(getURI(), null);
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		if (URI.class == adapter)
		{
			return getURI();
		}
		if (java.net.URI.class == adapter)
		{
			try
			{
				return new java.net.URI(getURI().toString());
			}
			catch (URISyntaxException e)
			{
				// A URI string that java.net.URI rejects gives null instead of an exception.
				return null;
			}
		}
		return super.getAdapter(adapter);
	}
}
