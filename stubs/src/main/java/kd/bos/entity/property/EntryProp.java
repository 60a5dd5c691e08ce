// Stand-in for the host platform's entry property: a list of rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    public EntryProp(String name, String caption, DynamicObjectType rowType) {
        super(name, caption, "entry", null, rowType);
    }
}
