// Stand-in for the host platform's entity type: a form or entity, or an entry's row type, read from metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** Form parts: plug-in classes in order, extra controls and operations (key to their spec). */
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final Map<String, String> operations = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public List<FieldProp> getFields() {
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            fields.add((FieldProp) p);
        }
        return fields;
    }

    public FieldProp getField(String name) {
        return (FieldProp) properties.get(name);
    }

    public List<EntryProp> getEntries() {
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            }
        }
        return entries;
    }
}
