// Stand-in for the host platform's data set: rows of named columns in memory, with the operations the
// plug-ins chain (addField, leftJoin → on → select → finish, groupBy → sum → finish).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<DynamicObject> records) {
        for (DynamicObject record : records) {
            rows.add(new Row(record.toMap()));
        }
    }

    private DataSet() {
    }

    public DataSet copy() {
        DataSet copy = new DataSet();
        rows.forEach(r -> copy.rows.add(new Row(new LinkedHashMap<>(r.values))));
        return copy;
    }

    /**
     * Rows can be iterated again in this stub; the platform's data set is read once, so code that
     * reads it twice needs copy().
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** A copy with one more column: another column's value, or the product of columns joined by '*'. */
    public DataSet addField(String expr, String alias) {
        // Only a column name or a '*' product is evaluated in this stub; the platform evaluates
        // general expressions.
        DataSet result = copy();
        for (Row row : result.rows) {
            BigDecimal product = null;
            Object value = null;
            String[] factors = expr.split("\\*");
            for (int i = 0; i < factors.length; i++) {
                Object v = row.get(factors[i].trim());
                if (factors.length == 1) {
                    value = v;
                } else if (v == null) {
                    product = null;
                    break;
                } else {
                    BigDecimal d = new BigDecimal(v.toString());
                    product = i == 0 ? d : product.multiply(d);
                }
            }
            row.values.put(alias, factors.length == 1 ? value : product);
        }
        return result;
    }

    public Join leftJoin(DataSet right) {
        return new Join(this, right);
    }

    public Group groupBy(String[] keys) {
        return new Group(this, keys);
    }

    /** A left join in the making. */
    public static class Join {
        private final DataSet left;
        private final DataSet right;
        private String leftKey;
        private String rightKey;
        private String[] columns;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftKey, String rightKey) {
            this.leftKey = leftKey;
            this.rightKey = rightKey;
            return this;
        }

        public Join select(String[] columns) {
            this.columns = columns;
            return this;
        }

        public DataSet finish() {
            DataSet result = new DataSet();
            for (Row l : left.rows) {
                List<Row> matches = new ArrayList<>();
                for (Row r : right.rows) {
                    if (l.get(leftKey) != null && l.get(leftKey).toString().equals(String.valueOf(r.get(rightKey)))) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(new Row(new LinkedHashMap<>()));
                }
                for (Row r : matches) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String column : columns) {
                        values.put(column, l.values.containsKey(column) ? l.get(column) : r.get(column));
                    }
                    result.rows.add(new Row(values));
                }
            }
            return result;
        }
    }

    /** A grouping in the making: sums per distinct key. */
    public static class Group {
        private final DataSet source;
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        Group(DataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        public Group sum(String column) {
            sums.add(column);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(row.get(k));
                }
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < keys.length; i++) {
                        values.put(keys[i], k.get(i));
                    }
                    sums.forEach(s -> values.put(s, null));
                    return values;
                });
                for (String s : sums) {
                    BigDecimal v = row.getBigDecimal(s);
                    if (v != null) {
                        group.put(s, group.get(s) == null ? v : ((BigDecimal) group.get(s)).add(v));
                    }
                }
            }
            DataSet result = new DataSet();
            groups.values().forEach(v -> result.rows.add(new Row(v)));
            return result;
        }
    }
}
