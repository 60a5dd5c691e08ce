// Stand-in for the host platform's query filter: one condition, then and/or parts applied left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Evaluates the condition in memory against one Store record, unlike the platform's filter, which
 * its query layer turns into a database condition. The and/or parts fold strictly left to right
 * with no precedence, so a.or(b).and(c) gives (a or b) and c. Where a path yields several values,
 * most operators pass when any one of them matches.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** Each part is {"and" or "or", QFilter}. */
    private final List<Object[]> parts = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            parts.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            parts.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] part : parts) {
            copy.parts.add(new Object[]{part[0], ((QFilter) part[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a record passes this filter. */
    public boolean test(DynamicObject obj) {
        boolean result = holds(Store.resolve(obj, property));
        for (Object[] part : parts) {
            boolean next = ((QFilter) part[1]).test(obj);
            result = "and".equals(part[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean holds(List<Object> values) {
        switch (cp) {
            case "is null":
                return values.isEmpty() || values.contains(null);
            case "is not null":
                return values.stream().anyMatch(v -> v != null);
            case "not in":
                return values.stream().anyMatch(v -> !in(v));
            default:
                return values.stream().anyMatch(this::holds);
        }
    }

    private boolean holds(Object v) {
        int c = Store.compare(v, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return v != null && c > 0;
            case ">=":
                return v != null && c >= 0;
            case "<":
                return v != null && c < 0;
            case "<=":
                return v != null && c <= 0;
            case "in":
                return in(v);
            default:
                throw new IllegalArgumentException("operator not understood: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        return items.stream().anyMatch(item -> Store.compare(v, item) == 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        parts.forEach(p -> sb.append(' ').append(p[0]).append(' ').append(p[1]));
        return sb.append(')').toString();
    }
}
