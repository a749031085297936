package com.velmetia.obf.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.resource.WorkspaceFileModel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.junit.jupiter.api.Test;

/**
 * The first step of reverse engineering a source folder: the selection becomes the file models
 * that the round trip parses.
 */
class ResourceCollectorTest {

	private static IFile file(String path) {
		IPath fullPath = new Path(path);
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "getName": return fullPath.lastSegment();
			case "getFullPath": return fullPath;
			case "exists": return true;
			case "getAdapter": return null;
			case "hashCode": return fullPath.hashCode();
			case "equals": return proxy == args[0];
			case "toString": return path;
			default: throw new UnsupportedOperationException(method.getName());
			}
		};
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, h);
	}

	private static IFolder folder(String path, IResource... members) {
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "members": return members;
			case "exists": return true;
			case "getFullPath": return new Path(path);
			case "getAdapter": return null;
			case "hashCode": return path.hashCode();
			case "equals": return proxy == args[0];
			case "toString": return path;
			default: throw new UnsupportedOperationException(method.getName());
			}
		};
		return (IFolder) Proxy.newProxyInstance(IFolder.class.getClassLoader(), new Class<?>[] { IFolder.class }, h);
	}

	private static FileModel unit(String path) {
		IPath fullPath = new Path(path);
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "getFullPath": return fullPath;
			case "getAdapter": return null;
			case "hashCode": return fullPath.hashCode();
			case "equals": return proxy == args[0];
			case "toString": return path;
			default: throw new UnsupportedOperationException(method.getName());
			}
		};
		return (FileModel) Proxy.newProxyInstance(FileModel.class.getClassLoader(), new Class<?>[] { FileModel.class, IJavaElement.class }, h);
	}

	private static IPackageFragment pkg(String name, IPackageFragmentRoot[] root, boolean subpackages, FileModel... units) {
		InvocationHandler h = (proxy, method, args) -> {
			switch (method.getName()) {
			case "getElementName": return name;
			case "getChildren": return Arrays.copyOf(units, units.length, IJavaElement[].class);
			case "hasSubpackages": return subpackages;
			case "getParent": return root[0];
			case "getAdapter": return null;
			case "hashCode": return name.hashCode();
			case "equals": return proxy == args[0];
			case "toString": return name;
			default: throw new UnsupportedOperationException(method.getName());
			}
		};
		return (IPackageFragment) Proxy.newProxyInstance(IPackageFragment.class.getClassLoader(), new Class<?>[] { IPackageFragment.class }, h);
	}

	@Test
	void aPackageWithSubpackagesYieldsItsSubpackagesFilesButNotThoseOfASiblingThatOnlySharesItsPrefix() {
		IPackageFragmentRoot[] root = new IPackageFragmentRoot[1];
		FileModel customer = unit("/p/src/shop/Customer.java");
		FileModel order = unit("/p/src/shop/model/Order.java");
		IPackageFragment shop = pkg("shop", root, true, customer);
		IJavaElement[] fragments = { shop, pkg("shop.model", root, false, order),
				pkg("shopping", root, false, unit("/p/src/shopping/Cart.java")) };
		root[0] = (IPackageFragmentRoot) Proxy.newProxyInstance(IPackageFragmentRoot.class.getClassLoader(),
				new Class<?>[] { IPackageFragmentRoot.class }, (proxy, method, args) -> {
					if (method.getName().equals("getChildren")) return fragments;
					throw new UnsupportedOperationException(method.getName());
				});

		assertEquals(Arrays.asList(customer, order), ResourceCollector.adaptCollection(Arrays.asList(shop)));
	}

	@Test
	void aSourceFolderYieldsTheFileModelsOfItsTextFilesInOrderAndOnce() {
		AdapterManager.getDefault().registerAdapters(new WorkspaceFileModel.Factory(), IFile.class);
		IFile customer = file("/p/src/shop/Customer.java");
		IFile order = file("/p/src/shop/model/Order.java");
		IFolder src = folder("/p/src",
				customer,
				file("/p/src/shop/Customer.class"),
				file("/p/src/shop/logo.png"),
				folder("/p/src/shop/model", order));

		List<FileModel> models = ResourceCollector.adaptCollection(Arrays.asList(src, customer, "not adaptable"));

		List<IPath> paths = new ArrayList<IPath>();
		for (FileModel model : models) {
			paths.add(model.getFullPath());
		}
		assertEquals(Arrays.asList(new Path("/p/src/shop/Customer.java"), new Path("/p/src/shop/model/Order.java")), paths);
		// each model reads and points back to its workspace file
		assertSame(order, models.get(1).getAdapter(IFile.class));
		assertTrue(ResourceCollector.adaptCollection(null).isEmpty());
	}
}
