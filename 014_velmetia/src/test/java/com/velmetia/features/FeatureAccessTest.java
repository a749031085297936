package com.velmetia.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.obf.access.AccessorKind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reads and writes the features of a Java object through the class handler the default feature
 * access module finds for it.
 */
public class FeatureAccessTest {

    public static class Person {
        private String name;
        private Person partner;
        private final List<Person> friends = new ArrayList<Person>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Person getPartner() {
            return partner;
        }

        public void setPartner(Person partner) {
            this.partner = partner;
        }

        public void addToFriends(Person friend) {
            friends.add(friend);
        }

        public void removeFromFriends(Person friend) {
            friends.remove(friend);
        }

        public Iterator<Person> iteratorOfFriends() {
            return friends.iterator();
        }

        public String getTitle() {
            return "Dr.";
        }

        private final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();

        public Integer getFromScores(String game) {
            return scores.get(game);
        }

        public void addToScores(String game, Integer score) {
            scores.put(game, score);
        }

        public Iterator<String> keysOfScores() {
            return scores.keySet().iterator();
        }

        private final Map<String, List<Person>> groups = new LinkedHashMap<String, List<Person>>();

        public Iterator<Person> iteratorOfGroups(String group) {
            return groups.get(group).iterator();
        }

        public void addToGroups(String group, Person member) {
            groups.computeIfAbsent(group, g -> new ArrayList<Person>()).add(member);
        }

        public Iterator<String> keysOfGroups() {
            return groups.keySet().iterator();
        }

        public void leave() {
            throw new IllegalStateException("not allowed");
        }
    }

    public static class Shelf {
        private final Map<String, List<String>> books = new LinkedHashMap<String, List<String>>();

        @AccessDescriptor(name = "books", kind = ReferenceKind.QUALIFIED_TO_MANY, accessFragment = AccessorKind.GETTER)
        public List<String> getBooks(String row) {
            return books.get(row);
        }

        @AccessDescriptor(name = "books", accessFragment = AccessorKind.ITERATOR_PER_KEY)
        public Iterator<String> iteratorOfBooks(String row) {
            return books.get(row).iterator();
        }

        @AccessDescriptor(name = "books", accessFragment = AccessorKind.ADDER)
        public void addToBooks(String row, String book) {
            books.computeIfAbsent(row, r -> new ArrayList<String>()).add(book);
        }
    }

    private final FeatureAccessModule module = DefaultFeatureAccessModule.createDefault();

    @Test
    public void readsAndWritesFieldAndReferences() throws Exception {
        Person ann = new Person();
        Person bob = new Person();
        ClassHandler handler = module.getClassHandler(ann);
        assertEquals(Person.class.getCanonicalName(), handler.getName());

        FieldHandler name = handler.getField("name");
        name.alter(ann, null, null, "Ann");
        assertEquals("Ann", ann.getName());
        assertEquals("Ann", name.read(ann));

        FieldHandler partner = handler.getField("partner");
        assertInstanceOf(ReferenceHandler.class, partner);
        assertSame(handler, partner.getType());
        partner.alter(ann, null, null, bob);
        assertSame(bob, ann.getPartner());
        assertSame(bob, partner.read(ann));

        CollectionFieldHandler friends = assertInstanceOf(CollectionFieldHandler.class, handler.getField("friends"));
        friends.add(ann, bob);
        Iterator<?> it = friends.iterator(ann);
        assertSame(bob, it.next());
        assertFalse(it.hasNext());
        friends.alter(ann, null, bob, null);
        assertFalse(friends.iterator(ann).hasNext());
    }

    @Test
    public void readsAndWritesQualifiedField() throws Exception {
        Person ann = new Person();
        ValueFieldHandler scores = assertInstanceOf(ValueFieldHandler.class,
                module.getClassHandler(ann).getField("scores"));
        scores.write(ann, "chess", 3);
        assertEquals(3, ann.getFromScores("chess"));
        assertEquals(3, scores.read2(ann, "chess"));
        Map.Entry entry = scores.iteratorOfEntries(ann).next();
        assertEquals("chess", entry.getKey());
        assertEquals(3, entry.getValue());
    }

    @Test
    public void iteratesQualifiedCollectionThroughItsKeys() throws Exception {
        Person ann = new Person();
        Person bob = new Person();
        Person cid = new Person();
        ann.addToGroups("chess", bob);
        ann.addToGroups("go", cid);
        QualifiedFieldHandler groups = assertInstanceOf(CollectionFieldHandler2.class,
                module.getClassHandler(ann).getField("groups"));
        List<Object> members = new ArrayList<Object>();
        groups.iterator(ann).forEachRemaining(members::add);
        assertEquals(List.of(bob, cid), members);
    }

    @Test
    public void qualifiedCollectionReadsAKeyThroughItsIteratorPerKeyMethod() throws Exception {
        Shelf shelf = new Shelf();
        shelf.addToBooks("top", "Emma");
        CollectionFieldHandler2 books = assertInstanceOf(CollectionFieldHandler2.class,
                module.getClassHandler(shelf).getField("books"));
        assertEquals("Emma", books.iteratorPerKey(shelf, "top").next());
    }

    @Test
    public void unknownFeaturesAreReported() throws Exception {
        ClassHandler handler = module.getClassHandler(new Person());
        assertThrows(NoSuchFieldException.class, () -> handler.getField("age"));
        assertThrows(NoSuchMethodException.class, () -> handler.getMethod("leave", "int"));
        assertThrows(ClassNotFoundException.class, () -> module.getClassHandler("no.such.Type"));
    }

    @Test
    public void failingInvocationCarriesCause() throws Exception {
        Person ann = new Person();
        MethodHandler leave = module.getClassHandler(ann).getMethod("leave");
        InvocationException e = assertThrows(InvocationException.class, () -> leave.invoke(ann));
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }

    @Test
    public void readOnlyFieldRefusesWrites() throws Exception {
        Person ann = new Person();
        FieldHandler title = module.getClassHandler(ann).getField("title");
        assertTrue(title.isReadOnly());
        assertEquals("Dr.", title.read(ann));
        assertThrows(UnsupportedOperationException.class, () -> title.alter(ann, null, null, "Prof."));
    }

    @Test
    public void stringsOfferTheMethodTheReverseFeatureMapLooksUp() throws Exception {
        ClassHandler string = module.getClassHandler(String.class.getName());
        assertTrue(string.isPlain());
        MethodHandler startsWith = string.getMethod("startsWith", String.class.getName());
        assertEquals(true, startsWith.invoke("shop.Customer", "shop."));
        assertSame(startsWith, string.getMethod("startsWith", String.class.getName()));
        assertThrows(NoSuchMethodException.class, () -> string.getMethod("length"));
    }
}
