// Stand-in for the host platform's combo field property, with its items from the metadata.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> items;

    public ComboProp(String name, String caption, String kind, List<ValueMapItem> items) {
        super(name, caption, kind, null, null);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
