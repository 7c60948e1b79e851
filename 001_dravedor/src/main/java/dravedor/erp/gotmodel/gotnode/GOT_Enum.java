/*
 * Enumeration entity holding an ordered list of items, each pairing an int value with a label. The
 * three item lookups scan that list from the start and return the first match or null, so
 * duplicate values or labels resolve to the earliest item.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GOT_Enum extends GOT_Entity {

    public class GOT_EnumItem extends GOT_Inner {

        protected int value;
        protected String label;

        public int getValue() {
            return this.value;
        }

        public String getLabel() {
            return this.label;
        }
    }

    protected String label;
    protected String helpText;
    protected int displayLength;
    protected List<GOT_EnumItem> enumItems = new ArrayList<>();
    protected String displayStyle;

    /**
     * A null, empty or whitespace-only label falls back to the node name.
     */
    @Override
    public String getLabel() {
        if (StringUtils.isNotBlank(this.label)) {
            return this.label;
        } else {
            return this.getName();
        }
    }

    public String getHelpText() {
        return this.helpText;
    }

    public int getDisplayLength() {
        return this.displayLength;
    }

    /**
     * Returns a read-only wrapper over the live item list.
     */
    public List<GOT_EnumItem> getEnumItems() {
        return Collections.unmodifiableList(this.enumItems);
    }

    public GOT_EnumItem getEnumItem(String id) {
        for (GOT_EnumItem item : enumItems) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Compares ints with ==, so getEnumItemByValue(2) returns the first item whose value is 2.
     */
    public GOT_EnumItem getEnumItemByValue(int value) {
        for (GOT_EnumItem item : enumItems) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return null;
    }

    public GOT_EnumItem getEnumItemByLabel(String label) {
        for (GOT_EnumItem item : enumItems) {
            if (item.getLabel().equals(label)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Enum;
    }

    /**
     * Returned as stored, with no fallback, unlike the display-style getters of the data types.
     */
    public String getDisplayStyle() {
        return this.displayStyle;
    }
}
