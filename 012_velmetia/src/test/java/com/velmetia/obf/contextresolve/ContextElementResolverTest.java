package com.velmetia.obf.contextresolve;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.source.TextSource;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.junit.jupiter.api.Test;

public class ContextElementResolverTest {

	private final FileModel order = file("/shop/src/shop/Order.java");

	private final FileModel logo = file("/shop/src/shop/logo.png");

	/** Handles are paths; a handle's parent is the path without its last segment. */
	private final AbstractContextStructureBridge bridge = new AbstractContextStructureBridge() {
		private final Map<String, Object> objects = Map.of("/shop/src/shop/Order.java", order, "/shop/src/shop/logo.png", logo);

		public String getParentHandle(String handle) {
			return handle.lastIndexOf('/') > 0 ? handle.substring(0, handle.lastIndexOf('/')) : null;
		}

		public Object getObjectForHandle(String handle) {
			return objects.get(handle);
		}

		public String getContentType() {
			return "path";
		}

		public String getContentType(String handle) {
			return "path";
		}

		public String getHandleIdentifier(Object object) {
			return null;
		}

		public List<String> getChildHandles(String handle) {
			return List.of();
		}

		public String getLabel(Object object) {
			return null;
		}

		public boolean canBeLandmark(String handle) {
			return false;
		}

		public boolean acceptsObject(Object object) {
			return false;
		}

		public boolean canFilter(Object object) {
			return false;
		}

		public boolean isDocument(String handle) {
			return false;
		}

		public String getHandleForOffsetInObject(Object object, int offset) {
			return null;
		}
	};

	@Test
	public void aMemberOfTheContextResolvesToTheSourceFileAroundIt() {
		assertSame(order, ContextElementResolver.resolveHandle(null, bridge, "/shop/src/shop/Order.java/ship(String)/address"));
	}

	@Test
	public void aFileTheRoundTripDoesNotReadResolvesToNothing() {
		assertNull(ContextElementResolver.resolveHandle(null, bridge, "/shop/src/shop/logo.png/frame"));
	}

	private static FileModel file(String path) {
		return new FileModel() {
			public IPath getFullPath() {
				return new Path(path);
			}

			public boolean exists() {
				return true;
			}

			public String getContent() {
				return "";
			}

			public void attach(TextSource source) {
			}

			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}
}
