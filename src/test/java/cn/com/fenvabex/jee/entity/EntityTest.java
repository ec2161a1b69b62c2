/*
 * Checks the entity metadata helpers on a small Item class. EntityUtils turns @FieldMeta and
 * bean-validation annotations on fields into SortableField objects, and FieldSortHelper orders
 * them. FieldMetaBean builds the same metadata from a key/value array and can hand it back as a
 * FieldMeta annotation. DynamicEntity generates a class from SortableFields; the class is reused
 * for the same name and survives serialization.
 */
package cn.com.fenvabex.jee.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Size;

import org.junit.Test;

import cn.com.fenvabex.jee.entity.annotation.FieldMeta;
import cn.com.fenvabex.jee.format.NullFormatter;

public class EntityTest {

	static class Item {
		@FieldMeta(id = true, order = 2)
		Long id;
		@FieldMeta(label = "Name", order = 1)
		@Size(max = 20)
		String name;
		@Max(99)
		int count;
	}

	/**
	 * Collects field names in list order so that a whole ordering can be checked with one
	 * assertEquals.
	 */
	private static List<String> names(List<SortableField> fields) {
		List<String> names = new ArrayList<String>();
		for (SortableField f : fields)
			names.add(f.getName());
		return names;
	}

	@Test
	public void fieldMetadata() throws Exception {
		List<SortableField> meta = EntityUtils.getFieldsByMeta(Item.class);
		// Sorting ascending by order puts name (order 1) ahead of id (order 2), the reverse of
		// declaration order.
		Collections.sort(meta, new FieldSortHelper(false));
		assertEquals(Arrays.asList("name", "id"), names(meta));
		assertEquals("Name", meta.get(0).getMeta().label());
		assertEquals(20, meta.get(0).getConstraints().getSize().max());
		// getFields keeps declaration order and lists class after the declared fields.
		assertEquals(Arrays.asList("id", "name", "count", "class"), names(EntityUtils.getFields(Item.class)));
		assertEquals(99, new FieldConstraints(Item.class.getDeclaredField("count")).getMax().value());

		// Keys and values alternate; max is given as a Long and sizeMax as an int, and both come
		// back as the constraint values checked below.
		FieldMetaBean bean = new FieldMetaBean(new Object[] { "label", "Title", "order", 3, "max", 10L, "sizeMax", 8,
				"pattern", "[a-z]+" });
		FieldConstraints cons = FieldConstraints.instanceFromFieldMetaBean(bean);
		assertEquals(10, cons.getMax().value());
		// Only sizeMax was set, so the size minimum stays 0.
		assertEquals(0, cons.getSize().min());
		assertEquals(8, cons.getSize().max());
		assertEquals("[a-z]+", cons.getPattern().regexp());
		// Keys absent from the array keep the annotation's defaults, which is why format is
		// NullFormatter.
		FieldMeta annotation = bean.toAnnotation();
		assertEquals("Title", annotation.label());
		assertEquals(3, annotation.order());
		assertSame(NullFormatter.class, annotation.format());
		// A SortableField built from the bean takes both its order and its constraints from it.
		SortableField built = new SortableField("title", String.class, bean);
		assertTrue(built.hasConstraints());
		assertEquals(3, built.getMeta().order());
	}

	@Test
	public void fieldsWithoutMetaSortAfterThoseWithIt() {
		// by order name < id; by name id < key < name
		List<SortableField> meta = EntityUtils.getFieldsByMeta(Item.class);
		// A field with no metadata, inserted in turn at positions 0, 1 and 2 of a copy of the two
		// annotated fields.
		SortableField key = new SortableField("key", String.class, (FieldMeta) null);
		for (int i = 0; i < 3; i++) {
			List<SortableField> fields = new ArrayList<SortableField>(meta);
			fields.add(i, key);
			Collections.sort(fields, new FieldSortHelper(false));
			// Collections.sort is stable, so getting the same order from every insertion point
			// means neither comparator ranks key as equal to name or id.
			assertEquals(Arrays.asList("name", "id", "key"), names(fields));
			Collections.sort(fields, new FieldSortHelper(true));
			assertEquals(Arrays.asList("key", "id", "name"), names(fields));
		}
	}

	@Test
	public void dynamicEntityClass() throws Exception {
		// Both fields lack metadata; setFieldValue takes text and converts it to the field's type,
		// so "true" reads back as Boolean.TRUE.
		List<SortableField> fields = Arrays.asList(new SortableField("title", String.class, (FieldMeta) null),
				new SortableField("active", boolean.class, (FieldMeta) null));
		DynamicEntity e = DynamicEntity.instance(fields, "Test");
		e.setFieldValue("title", "Lesson");
		e.setFieldValue("active", "true");
		assertEquals("Lesson", e.getValue("title"));
		assertEquals(Boolean.TRUE, e.getValue("active"));
		// A second call with the same name and null fields gives a new object of the class already
		// generated, with title unset.
		DynamicEntity again = DynamicEntity.instance(null, "Test");
		assertSame(e.getClass(), again.getClass());
		assertNotSame(e, again);
		assertEquals(null, again.getValue("title"));

		// Writing and reading back through Java serialization keeps the field values of the
		// generated class.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(e);
		DynamicEntity copy = (DynamicEntity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Lesson", copy.getValue("title"));
	}
}
