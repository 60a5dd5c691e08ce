// Stand-in for the host platform's database: records per entity in memory, loaded from JSON data files
// ({"<entity>": [ {record}, ... ]}), and the query engine behind QueryServiceHelper.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Pattern ALIAS = Pattern.compile("(?i)(.+?)\\s+as\\s+(\\w+)");
    private static final Pattern CASE = Pattern.compile("(?i)case\\s+when\\s+(.+?)\\s+then\\s+(\\S+)\\s+else\\s+(\\S+)\\s+end");
    private static final Pattern COND = Pattern.compile("(?i)(\\S+)\\s+(is not null|is null|=\\s*'(.*)')");

    public static void clear() {
        DATA.clear();
    }

    /** Loads a data file from the class path. */
    public static void load(String resource) {
        add(Metadata.readResource(resource));
    }

    /** Adds the records of a data text; references may point at records of the same text. */
    public static void add(String json) {
        JsonObject all = JsonParser.parseString(json).getAsJsonObject();
        List<Object[]> pending = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            DynamicObjectType type = Metadata.type(e.getKey());
            for (JsonElement record : e.getValue().getAsJsonArray()) {
                DynamicObject obj = new DynamicObject(type);
                obj.set("id", record.getAsJsonObject().get("id").getAsLong());
                DATA.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).put(obj.getLong("id"), obj);
                pending.add(new Object[]{obj, record});
            }
        }
        for (Object[] p : pending) {
            for (Map.Entry<String, JsonElement> field : ((JsonElement) p[1]).getAsJsonObject().entrySet()) {
                ((DynamicObject) p[0]).set(field.getKey(), java(field.getValue()));
            }
        }
    }

    private static Object java(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) json) {
                list.add(java(item));
            }
            return list;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), java(e.getValue())));
            return map;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        return p.isNumber() ? p.getAsBigDecimal() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    public static DynamicObject find(String entity, long id) {
        Map<Long, DynamicObject> records = DATA.get(entity);
        return records == null ? null : records.get(id);
    }

    /** A whole record: references as objects, entries as rows of its own. */
    public static DynamicObject loadSingle(String entity, Object id) {
        DynamicObject obj = find(entity, id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString()));
        return obj == null ? null : obj.copy();
    }

    /** The records of an entity that pass every filter (null filters are skipped). */
    public static List<DynamicObject> records(String entity, Collection<QFilter> filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> records = DATA.get(entity);
        if (records != null) {
            for (DynamicObject obj : records.values()) {
                if (filters == null || filters.stream().allMatch(f -> f == null || f.test(obj))) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    /** Query rows of the select list (fields, dotted paths, case expressions with aliases), sorted by orderBy. */
    public static DynamicObjectCollection select(String entity, String selectFields, Collection<QFilter> filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        List<DynamicObject> found = records(entity, filters);
        // Only the first field of orderBy, with an optional desc, sets the order here, whereas the
        // platform's query service sorts by a comma-separated list of fields.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = (a, b) -> compare(first(a, parts[0]), first(b, parts[0]));
            found.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        for (DynamicObject obj : found) {
            DynamicObject row = new DynamicObject(rowType);
            for (String item : selectFields.split(",")) {
                item = item.trim();
                Matcher alias = ALIAS.matcher(item);
                String expr = alias.matches() ? alias.group(1).trim() : item;
                row.set(alias.matches() ? alias.group(2) : item, value(obj, expr));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object value(DynamicObject obj, String expr) {
        Matcher when = CASE.matcher(expr);
        if (when.matches()) {
            boolean holds = true;
            // Only conditions of the forms field = 'literal', is null and is not null, joined by
            // and, are understood here, and anything else throws, whereas the platform's query
            // service takes general SQL-like conditions in a case expression.
            for (String cond : when.group(1).split("(?i)\\s+and\\s+")) {
                Matcher c = COND.matcher(cond.trim());
                if (!c.matches()) {
                    throw new IllegalArgumentException("condition not understood: " + cond);
                }
                Object v = first(obj, c.group(1));
                String op = c.group(2).toLowerCase();
                holds &= op.startsWith("is not") ? v != null : op.startsWith("is") ? v == null : compare(v, c.group(3)) == 0;
            }
            expr = holds ? when.group(2) : when.group(3);
        }
        Object v = first(obj, expr);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = resolve(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The values at the end of a dotted path; a path through entry or multi-value rows gives one value per row. */
    public static List<Object> resolve(Object obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? ((DynamicObject) o).get(part) : null;
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /** Compares by meaning: references by id, booleans as "1"/"0", dates by time, numbers numerically. */
    public static int compare(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof java.util.Date ? ((java.util.Date) v).getTime() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
