/*
 * Extends Repository message processing so that, while the readOnly flag is set, a BEFORE_CHANGE
 * notification of any kind but READ or LOAD throws a ProcessingException naming the model.
 */
package com.velmetia.umllab.managers;

import com.velmetia.obf.context.Context;
import com.velmetia.umllab.exception.ProcessingException;
import com.velmetia.obf.repository.Notification;
import com.velmetia.obf.repository.Repository;

public class ReadOnlyGuard extends Repository {
	
	private final String name;
	private boolean readOnly;
	
	public ReadOnlyGuard (final String name, final boolean readOnly) {
		super ();
		this.name = name;
		this.readOnly = readOnly;
	}


	public boolean isReadOnly () {
		return readOnly;
	}

	
	public void setReadOnly (boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	protected void process (final Context context, final Message.Type messageType) {
		// The superclass handles every message first, so it has already run when the guard throws.
		super.process (context, messageType);
		
		// Other message types, and contexts that are not Notifications, pass unchecked.
		if (isReadOnly () && messageType == Message.Type.BEFORE_CHANGE && (context instanceof Notification)) {
			final Notification notification = (Notification) context;
			// Only these two kinds of notification are allowed on a read-only model
			if (notification.getKind () != Notification.Kind.READ
					&& notification.getKind () != Notification.Kind.LOAD)
				throw new ProcessingException ("Cannot modify the read-only model: " + name);
		}
	}
}
