// Stand-in for the host platform's field property: a field of one kind (text, long, integer, decimal, boolean, date,
// combo, mulcombo, basedata, mulbasedata, entry), which converts what is put into it.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String caption;
    private final String kind;
    /** The referenced entity of a basedata or mulbasedata field. */
    private final String refEntity;
    /** The row type of an entry or a mulbasedata field. */
    private final DynamicObjectType rowType;

    public FieldProp(String name, String caption, String kind, String refEntity, DynamicObjectType rowType) {
        this.name = name;
        this.caption = caption;
        this.kind = kind;
        this.refEntity = refEntity;
        this.rowType = rowType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption);
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** The value of this field's kind for what is put in; null gives the kind's default. */
    public Object convert(Object v) {
        switch (kind) {
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            case "integer":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "decimal":
                return (v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString())).setScale(10, RoundingMode.HALF_UP);
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
            case "date":
                return v == null || v instanceof Date ? v : parseDate(v.toString());
            case "basedata":
                return reference(v);
            case "mulbasedata":
            case "entry":
                if (v instanceof DynamicObjectCollection) {
                    return v;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                for (Object item : v == null ? Collections.emptyList() : (Collection<?>) v) {
                    DynamicObject row = rows.addNew();
                    if ("mulbasedata".equals(kind)) {
                        row.set("fbasedataid", item);
                    } else {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                            row.set(e.getKey().toString(), e.getValue());
                        }
                    }
                }
                return rows;
            default:
                return v == null ? "" : v.toString();
        }
    }

    private Object reference(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        long id = v instanceof Number ? ((Number) v).longValue() : "".equals(v) ? 0L : Long.parseLong(v.toString());
        return id == 0L ? null : Store.find(refEntity, id);
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
