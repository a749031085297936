package com.velmetia.obf.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.link.TargetLink;
import com.velmetia.obf.observable.ObservableSet;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Both ends of an association kept in step through the bindings the factory builds.
 */
class BindingFactoryTest {

	@Test
	@SuppressWarnings("unchecked")
	void connectingOneEndSetsTheOppositeEnd() {
		Person person = new Person();
		Passport passport = new Passport();

		TargetLink<Person, Passport> link = (TargetLink<Person, Passport>) (Object) Person.PASSPORT_DESCRIPTOR.linkFor(person);
		link.apply(passport);
		assertSame(passport, person.getPassport());
		assertSame(person, passport.getHolder());

		Person other = new Person();
		((TargetLink<Passport, Person>) (Object) Passport.HOLDER_DESCRIPTOR.linkFor(passport)).apply(other);
		assertSame(passport, other.getPassport());
		assertNull(person.getPassport());

		((TargetLink<Person, Passport>) (Object) Person.PASSPORT_DESCRIPTOR.linkFor(other)).apply(null);
		assertNull(passport.getHolder());
	}

	@Test
	@SuppressWarnings("unchecked")
	void collectionAndPlainEndsOfAnAssociationStayInStep() {
		Writer herbert = new Writer();
		Work dune = new Work();
		herbert.getWorks().add(dune);
		assertSame(herbert, dune.getWriter());

		Writer other = new Writer();
		((TargetLink<Work, Writer>) (Object) Work.WRITER_DESCRIPTOR.linkFor(dune)).apply(other);
		assertTrue(other.getWorks().contains(dune));
		assertFalse(herbert.getWorks().contains(dune));
	}

	@Test
	void descriptorNamesAreTheUpperCaseFieldNames() {
		BindingFactory factory = BindingFactory.getInstance();
		assertEquals("CAMEL_CASE", factory.camelToUpperCase("camelCase"));
		assertEquals("FOOBAR_BAZ", factory.camelToUpperCase("fooBARBaz"));
		assertEquals("FOO", factory.camelToUpperCase("Foo"));
	}

	@Test
	void bindingsAreRejectedForMissingFieldsAndDescriptors() {
		BindingFactory factory = BindingFactory.getInstance();
		assertThrows(IllegalArgumentException.class,
				() -> factory.bindPlain(Person.class, "age", Passport.class, "holder"));
		assertThrows(IllegalArgumentException.class,
				() -> factory.bindPlain(Person.class, "passport", Passport.class, "owner"));
	}
}

class Person {
	public static final Bindable<Person, Passport> PASSPORT_DESCRIPTOR = BindingFactory.getInstance().bindPlain(
			Person.class, "passport", Passport.class, "holder");

	private Passport passport;

	public Passport getPassport() {
		return passport;
	}

	public void setPassport(Passport passport) {
		this.passport = passport;
	}
}

class Passport {
	public static final Bindable<Passport, Person> HOLDER_DESCRIPTOR = BindingFactory.getInstance().bindPlain(
			Passport.class, "holder", Person.class, "passport");

	private Person holder;

	public Person getHolder() {
		return holder;
	}

	public void setHolder(Person holder) {
		this.holder = holder;
	}
}

class Writer {
	public static final Bindable<Writer, Work> WORKS_DESCRIPTOR = BindingFactory.getInstance().bindCollection(
			Writer.class, "works", Work.class, "writer");

	private final Set<Work> works = new ObservableSet<Writer, Work>(this, WORKS_DESCRIPTOR);

	public Set<Work> getWorks() {
		return works;
	}
}

class Work {
	public static final Bindable<Work, Writer> WRITER_DESCRIPTOR = BindingFactory.getInstance().bindPlain(
			Work.class, "writer", Writer.class, "works");

	private Writer writer;

	public Writer getWriter() {
		return writer;
	}

	public void setWriter(Writer writer) {
		this.writer = writer;
	}
}
