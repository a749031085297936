package com.velmetia.obf.clipboard;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.copy.ObjectCopier;
import com.velmetia.obf.handling.PasteFailedException;
import com.velmetia.obf.repository.Repository;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Copies objects to the clipboard and pastes them from it. The objects set as scope are recorded,
 * with everything they contain, by an {@link ObjectCopier}; references to other objects are written
 * by {@link #getReference} and found again by {@link #findReferencedElement}. The clipboard holds
 * the records as a serialized byte stream, tagged with the id of the application that copied them.
 * Pasting creates new objects under the guard and returns them unattached.
 */
public class CopyManager {
	/**
	 * The clipboard flavor of copied objects; its data is a serialized stream.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor("application/x-velmetia-objects; class=java.io.InputStream",
			"Model elements");

	/**
	 * The objects pasted from the clipboard: the copies of the copied objects, in their order.
	 */
	public static class PasteResult {
		private final List<Object> objects;

		public PasteResult(List<Object> objects) {
			this.objects = Collections.unmodifiableList(objects);
		}

		public List<Object> getObjects() {
			return objects;
		}
	}

	/** What the clipboard holds. */
	private static final class CopyData implements Serializable {
		private static final long serialVersionUID = 1L;
		final String id;
		final int rootCount;
		final List<ObjectCopier.Record> records;

		CopyData(String id, int rootCount, List<ObjectCopier.Record> records) {
			this.id = id;
			this.rootCount = rootCount;
			this.records = records;
		}
	}

	private final Repository guard;
	private Collection<?> scope = Collections.emptyList();
	private Collection<?> clipboardUsage;

	public CopyManager(Repository guard) {
		this.guard = guard;
	}

	public Repository getGuard() {
		return guard;
	}

	/**
	 * @param scope the objects to copy; when pasting, the objects the paste refers to
	 * @param clipboardUsage the objects the clipboard contents are used with, or null
	 */
	public void setScope(Collection<?> scope, Collection<?> clipboardUsage) {
		this.scope = scope == null ? Collections.emptyList() : scope;
		this.clipboardUsage = clipboardUsage;
	}

	public Collection<?> getClipboardUsage() {
		return clipboardUsage;
	}

	/**
	 * Records the pasteable objects of the scope for the clipboard.
	 *
	 * @param id the id of the copying application; a paste with another id does not accept the data
	 */
	public Transferable createTransferable(String id) {
		final List<Object> roots = new ArrayList<Object>();
		for (Object next : scope) {
			if (isPasteableObject(next)) {
				roots.add(next);
			}
		}
		final byte[] data;
		try {
			List<ObjectCopier.Record> records = createCopier().record(roots, references());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new CopyData(id, roots.size(), new ArrayList<ObjectCopier.Record>(records)));
			out.close();
			data = bytes.toByteArray();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Cannot copy objects without class handler", e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { FLAVOR };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return FLAVOR.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return new ByteArrayInputStream(data);
			}
		};
	}

	/**
	 * Pastes under this manager's guard.
	 */
	public PasteResult paste(Transferable tr, Collection<?> scope, String initialName)
			throws UnsupportedFlavorException, IOException {
		return pasteWithGuard(tr, scope, guard, initialName);
	}

	/**
	 * Creates the objects held by the clipboard contents.
	 *
	 * @param initialName the id of the application the contents must come from
	 * @throws UnsupportedFlavorException if the contents hold no objects copied by that application
	 * @throws java.io.StreamCorruptedException if the contents are no copied objects
	 */
	protected PasteResult pasteWithGuard(Transferable tr, Collection<?> scope, Repository pasteGuard,
			String initialName) throws UnsupportedFlavorException, IOException {
		setScope(scope, clipboardUsage);
		Object transferData = tr.getTransferData(FLAVOR);
		final CopyData data;
		ObjectInputStream in = new ObjectInputStream((java.io.InputStream) transferData);
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.velmetia.**;java.lang.*;java.util.*;java.math.*;!*"));
		try {
			data = (CopyData) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown clipboard contents", e);
		} finally {
			in.close();
		}
		if (initialName != null && !initialName.equals(data.id)) {
			throw new UnsupportedFlavorException(FLAVOR);
		}
		List<Object> objects = createCopier().restore(data.records, references(), pasteGuard);
		return new PasteResult(new ArrayList<Object>(objects.subList(0, data.rootCount)));
	}

	/**
	 * Whether an object of the scope is copied.
	 */
	protected boolean isPasteableObject(Object object) {
		return true;
	}

	/**
	 * Finds the object that a reference written by {@link #getReference} stands for.
	 *
	 * @throws PasteFailedException if there is none
	 */
	protected Object findReferencedElement(String qualifiedName, Collection<?> scope, ClassHandler cl) {
		throw new PasteFailedException("Referenced element " + qualifiedName + " was not found. Paste failed!");
	}

	/**
	 * The reference to an object outside the copied objects.
	 */
	protected String getReference(Object object, Collection<?> scope) {
		throw new IllegalArgumentException("Cannot refer to " + object);
	}

	protected ObjectCopier createCopier() {
		return new ObjectCopier(getGuard().getClassRegistry());
	}

	private ObjectCopier.References references() {
		return new ObjectCopier.References() {
			public String getReference(Object object) {
				return CopyManager.this.getReference(object, scope);
			}

			public Object findReferencedElement(String reference, ClassHandler type) {
				return CopyManager.this.findReferencedElement(reference, scope, type);
			}
		};
	}
}
