package com.velmetia.propertytable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Shows the properties of a small bean in a vertical property table and edits one of them.
 */
public class PropertyTableTest {

    public static class Item {
        private String label = "first";
        private int count = 3;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getCount() {
            return count;
        }
    }

    @Test
    public void showsAndEditsTheProperties() throws Exception {
        Item item = new Item();
        PropertyTable table = new PropertyTable(true, "items");
        table.addObject(item);
        // the model is refreshed on the event thread
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(2, table.getRowCount());
        assertEquals(2, table.getColumnCount());
        assertEquals("count", table.getValueAt(0, 0));
        assertEquals(3, table.getValueAt(0, 1));
        assertEquals("label", table.getValueAt(1, 0));
        assertEquals("first", table.getValueAt(1, 1));

        assertFalse(table.getModel().isCellEditable(0, 1));
        assertTrue(table.getModel().isCellEditable(1, 1));
        table.getModel().setValueAt("second", 1, 1);
        assertEquals("second", item.getLabel());
        assertEquals("second", table.getValueAt(1, 1));
    }

    @Test
    public void anObjectNotShownHasNoColumn() throws Exception {
        Item item = new Item();
        PropertyTable table = new PropertyTable(true, "items");
        table.addObject(item);
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(1, table.getObjectColumn(item));
        assertEquals(-1, table.getObjectColumn(new Item()));
    }
}
