package com.velmetia.obf.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.resource.FileModel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The dropped files that a package takes: those in the code directory of the package or of a
 * package nested in it.
 */
class FileFiltersTest {

	private static FileModel file(String path) {
		return (FileModel) Proxy.newProxyInstance(FileModel.class.getClassLoader(), new Class<?>[] { FileModel.class },
				(proxy, method, args) -> method.getName().equals("getFullPath") ? new Path(path) : null);
	}

	@Test
	void keepsTheFilesInTheCodeDirectoriesOfThePackageAndItsNestedPackages() {
		Model model = UMLFactory.eINSTANCE.createModel();
		Package shop = model.createNestedPackage("shop");
		Package orders = shop.createNestedPackage("orders");
		CodeGenSettings.setCodegenDirectory(shop, "/shop/src");
		CodeGenSettings.setCodegenDirectory(orders, "/shop/gen");
		CodeGenSettings.setCodegenDirectory(model, "/other/src");
		List<FileModel> files = List.of(file("/shop/src/shop/Customer.java"), file("/other/src/Report.java"),
				file("/shop/gen/orders/Order.java"), file("/shop/srcs/Stale.java"));

		List<String> kept = new ArrayList<>();
		for (FileModel f : FileFilters.filterForPackage(files, shop))
			kept.add(f.getFullPath().toString());
		assertEquals(List.of("/shop/src/shop/Customer.java", "/shop/gen/orders/Order.java"), kept);
	}
}
