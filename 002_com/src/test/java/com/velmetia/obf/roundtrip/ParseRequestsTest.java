package com.velmetia.obf.roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.source.TextSource;
import com.velmetia.umllab.operation.CompositeOperation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

public class ParseRequestsTest {

	@Test
	public void changedFilesGiveOneRoundTripRequestPerModelThatHasAny() {
		Package shop = UMLFactory.eINSTANCE.createModel();
		Package unchanged = UMLFactory.eINSTANCE.createModel();
		FileModel order = file("/shop/src/Order.java");
		FileModel customer = file("/shop/src/Customer.java");
		Map<Package, Collection<FileModel>> changes = new LinkedHashMap<>();
		changes.put(unchanged, Collections.emptyList());
		changes.put(shop, new LinkedHashSet<>(List.of(order, customer)));

		CompositeOperation.Data parse = (CompositeOperation.Data) AbstractRoundTripOperation.buildParseOperation(changes);

		assertEquals(1, parse.getChildren().size());
		ModelRoundTripOperation.RoundTripRequest request = (ModelRoundTripOperation.RoundTripRequest) parse.getChildren().get(0);
		assertSame(shop, request.getModel());
		assertEquals(List.of(order, customer), List.copyOf(request.getResources()));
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
