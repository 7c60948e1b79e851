/*
 * Abstract base for top-level model entities, carrying a version number and the entity's XML text;
 * the label defaults to the node name.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public abstract class GOT_Entity extends GOT_Node {

    protected int version;
    protected String xmlText;

    public String getLabel() {
        return this.name;
    }

    public int getVersion() {
        return this.version;
    }

    public String getEntityXml() {
        return this.xmlText;
    }

    public abstract EntityType getEntityType();
}
