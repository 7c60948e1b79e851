/*
 * Describes a component data type as a list of array items, each pointing by id at a string data
 * type. The lookup methods scan that list in order and return the first matching item or null.
 * Each item resolves its string type on demand through the GOTManager held by ObjectContainer.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

public class GOT_DataTypeComponent extends GOT_DataType {

    public class DataTypeArrayItem extends GOT_Inner {

        protected String refDataType_refid;

        /**
         * Looks the type up on every call rather than caching it, so it follows whatever entity
         * the manager holds for refDataType_refid.
         */
        public GOT_DataTypeString getRefDataType() {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            return gotManager.getEntity(GOT_DataTypeString.class, this.refDataType_refid);
        }
    }

    protected List<DataTypeArrayItem> arrayItems = new ArrayList<>();

    public DataTypeArrayItem getArrayItem(String id) {
        for (DataTypeArrayItem item : arrayItems) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public DataTypeArrayItem getArrayItemByName(String name) {
        for (DataTypeArrayItem item : arrayItems) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches on the referenced type's id, not on object identity.
     */
    public DataTypeArrayItem getArrayItemByRefDataType(GOT_DataTypeString refDataTypeString) {
        for (DataTypeArrayItem item : arrayItems) {
            if (item.refDataType_refid.equals(refDataTypeString.getId())) {
                return item;
            }
        }
        return null;
    }

    public List<DataTypeArrayItem> getArrayItems() {
        return Collections.unmodifiableList(arrayItems);
    }

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeComponent;
    }
}
