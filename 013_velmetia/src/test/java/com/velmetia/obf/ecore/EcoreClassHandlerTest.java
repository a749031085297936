package com.velmetia.obf.ecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Model objects read and written through the EMF class handlers that an EcorePackageModule hands
 * to a feature access module.
 */
class EcoreClassHandlerTest {

	private EClass book;
	private EClass writer;
	private EAttribute title;
	private EAttribute isbn;
	private EReference author;
	private EReference chapters;
	private EReference cites;
	private EEnum genre;
	private DefaultFeatureAccessModule fam;

	@BeforeEach
	void setUp() {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EPackage pkg = f.createEPackage();
		pkg.setName("lib");
		pkg.setNsPrefix("lib");
		pkg.setNsURI("http://velmetia.test/lib");
		book = f.createEClass();
		book.setName("Book");
		writer = f.createEClass();
		writer.setName("Writer");
		EClass chapter = f.createEClass();
		chapter.setName("Chapter");
		genre = f.createEEnum();
		genre.setName("Genre");
		for (String name : new String[] { "SF", "FANTASY" }) {
			EEnumLiteral literal = f.createEEnumLiteral();
			literal.setName(name);
			literal.setValue(genre.getELiterals().size());
			genre.getELiterals().add(literal);
		}
		pkg.getEClassifiers().addAll(java.util.Arrays.asList(book, writer, chapter, genre));

		title = attribute(book, "title");
		isbn = attribute(book, "isbn");
		isbn.setChangeable(false);
		author = reference(book, "author", writer, 1);
		EReference books = reference(writer, "books", book, -1);
		author.setEOpposite(books);
		books.setEOpposite(author);
		chapters = reference(book, "chapters", chapter, -1);
		chapters.setContainment(true);
		cites = reference(book, "cites", book, -1);

		EPackage.Registry registry = new EPackageRegistryImpl();
		registry.put(pkg.getNsURI(), pkg);
		fam = new DefaultFeatureAccessModule();
		fam.getFactoryModules().add(new EcorePackageModule(fam, registry, null));
	}

	private static EAttribute attribute(EClass owner, String name) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(EcorePackage.Literals.ESTRING);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference reference(EClass owner, String name, EClass type, int upper) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setUpperBound(upper);
		owner.getEStructuralFeatures().add(r);
		return r;
	}

	@Test
	void readsAndWritesAttributesAndReferencesOfModelObjects() throws Exception {
		EObject dune = EcoreUtil.create(book);
		EObject herbert = EcoreUtil.create(writer);
		ClassHandler bookHandler = fam.getClassHandler(dune);

		FieldHandler titleField = bookHandler.getField("title");
		titleField.alter(dune, null, null, "Dune");
		assertEquals("Dune", dune.eGet(title));
		assertEquals("Dune", titleField.read(dune));

		bookHandler.getField("author").alter(dune, null, null, herbert);
		assertSame(herbert, dune.eGet(author));
		CollectionFieldHandler booksField = (CollectionFieldHandler) fam.getClassHandler(herbert).getField("books");
		assertTrue(booksField.contains(herbert, dune));
		Iterator<?> read = (Iterator<?>) booksField.read(herbert);
		assertSame(dune, read.next());
		assertFalse(read.hasNext());

		EObject created = (EObject) bookHandler.newInstance();
		assertSame(book, created.eClass());
	}

	@Test
	void findsTheSameHandlerByQualifiedNameByUriAndByClassifier() throws Exception {
		ClassHandler byObject = fam.getClassHandler(EcoreUtil.create(book));
		assertSame(byObject, fam.getClassHandler("lib::Book"));
		assertSame(byObject, fam.getClassHandler("http://velmetia.test/lib#//Book"));
		assertSame(byObject, fam.getClassHandlerForType(book));
		assertEquals("Book", byObject.getSimpleName());
		assertThrows(ClassNotFoundException.class, () -> fam.getClassHandler("lib::Nothing"));
	}

	@Test
	void referenceKindsAndAdornmentsFollowTheEcoreFeatures() throws Exception {
		ClassHandler bookHandler = fam.getClassHandlerForType(book);
		ReferenceHandler authorField = (ReferenceHandler) bookHandler.getField("author");
		assertEquals(ReferenceKind.TO_ONE, authorField.getReferenceKind());
		assertEquals(Adornment.NONE, authorField.getAdornment());
		assertSame(fam.getClassHandlerForType(writer).getField("books"), authorField.getAssociatedReference());

		ReferenceHandler chaptersField = (ReferenceHandler) bookHandler.getField("chapters");
		assertEquals(ReferenceKind.TO_MANY, chaptersField.getReferenceKind());
		assertEquals(Adornment.COMPOSITION, chaptersField.getAdornment());
		assertEquals(Adornment.USAGE, ((ReferenceHandler) bookHandler.getField("cites")).getAdornment());
		assertEquals(ReferenceKind.ATTRIBUTE, ((ReferenceHandler) bookHandler.getField("title")).getReferenceKind());
	}

	@Test
	void inheritedFeaturesAreFoundThroughTheSuperClassOnly() throws Exception {
		EClass novel = EcoreFactory.eINSTANCE.createEClass();
		novel.setName("Novel");
		novel.getESuperTypes().add(book);
		book.getEPackage().getEClassifiers().add(novel);
		ClassHandler novelHandler = fam.getClassHandlerForType(novel);

		assertSame(fam.getClassHandlerForType(book).getField("title"), novelHandler.getField("title"));
		assertThrows(NoSuchFieldException.class, () -> novelHandler.getDeclaredField("title"));
		assertTrue(novelHandler.isAssignableFrom(novelHandler));
		assertTrue(fam.getClassHandlerForType(book).isAssignableFrom(novelHandler));
	}

	@Test
	void writesAreRejectedForForeignObjectsAndUnchangeableFeatures() throws Exception {
		ClassHandler bookHandler = fam.getClassHandlerForType(book);
		FieldHandler titleField = bookHandler.getField("title");
		assertThrows(IllegalArgumentException.class, () -> titleField.alter(EcoreUtil.create(writer), null, null, "x"));

		FieldHandler isbnField = bookHandler.getField("isbn");
		assertTrue(isbnField.isReadOnly());
		assertThrows(UnsupportedOperationException.class, () -> isbnField.alter(EcoreUtil.create(book), null, null, "1"));
	}

	@Test
	void enumsHaveNameAndValueFieldsAndAreCreatedFromTheLiteralName() throws Exception {
		ClassHandler genreHandler = fam.getClassHandlerForType(genre);
		EEnumLiteral fantasy = genre.getEEnumLiteral("FANTASY");
		assertEquals("FANTASY", genreHandler.getField("name").read(fantasy));
		assertEquals(1, genreHandler.getField("value").read(fantasy));
		assertSame(fantasy.getInstance(), genreHandler.deserialize("FANTASY"));
		assertThrows(UnsupportedOperationException.class, () -> genreHandler.deserialize("HORROR"));

		ClassHandler stringHandler = fam.getClassHandler(String.class.getName());
		assertSame(genre.getEEnumLiteral("SF"),
				genreHandler.getConstructor(Collections.singletonList(stringHandler)).newInstance("SF"));
		assertThrows(NoSuchMethodException.class, genreHandler::newInstance);
		assertThrows(NoSuchFieldException.class, () -> genreHandler.getField("ordinal"));
	}

	@Test
	void valuesOfAnEnumWithoutJavaClassAreItsLiterals() throws Exception {
		CollectionFieldHandler values = (CollectionFieldHandler) fam.getClassHandlerForType(genre).getField("values");
		assertEquals(2, values.size(null));
		assertTrue(values.contains(null, genre.getEEnumLiteral("FANTASY").getInstance()));
	}

	@Test
	void generatedEnumConstantsAreReadThroughTheNameField() throws Exception {
		EPackage.Registry registry = new EPackageRegistryImpl();
		registry.put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		DefaultFeatureAccessModule umlAccess = new DefaultFeatureAccessModule();
		umlAccess.getFactoryModules().add(new EcorePackageModule(umlAccess, registry, null));
		ClassHandler visibility = umlAccess.getClassHandlerForType(UMLPackage.Literals.VISIBILITY_KIND);
		assertEquals("private", visibility.getField("name").read(VisibilityKind.PRIVATE_LITERAL));
	}

	@Test
	void collectionGettersArePluralizedByEnglishRules() {
		assertEquals("getEntries", EcoreFieldHandler.pluralize("getEntry"));
		assertEquals("getIndices", EcoreFieldHandler.pluralize("getIndex"));
		assertEquals("getBoxes", EcoreFieldHandler.pluralize("getBox"));
		assertEquals("getStati", EcoreFieldHandler.pluralize("getStatus"));
		assertEquals("getClasses", EcoreFieldHandler.pluralize("getClass"));
		assertEquals("getOwnedBys", EcoreFieldHandler.pluralize("getOwnedBy"));
		assertEquals("getChildren", EcoreFieldHandler.pluralize("getChild"));
		assertEquals("getData", EcoreFieldHandler.pluralize("getDatum"));
		assertEquals("getItems", EcoreFieldHandler.pluralize("getItems"));
	}
}
