/* Stand-in for the host platform's bill entity type. */
package kd.bos.entity;

import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public MainOrgProp getMainOrgProperty() {
        return getMainOrg() == null ? null : (MainOrgProp) getProperty(getMainOrg());
    }
}
