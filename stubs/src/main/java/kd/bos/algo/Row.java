// Stand-in for the host platform's data set row: values by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }
}
