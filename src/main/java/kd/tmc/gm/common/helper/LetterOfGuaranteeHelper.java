/*
 * Decides whether the entry grids of a bill changed between an old and a new version. For each
 * entry it first compares row counts. It then groups rows by a key field after normalizing the key
 * values, compares the key sets, and pairs rows that share a key in their original order. Each
 * pair is compared on every property the two rows have in common except id. Normalizing makes
 * references compare by primary key, decimals by numeric value, and empty strings equal to null.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 保函（担保）单据比较帮助类
 */
public class LetterOfGuaranteeHelper {

    private LetterOfGuaranteeHelper() {
    }

    /**
     * 分录是否有修改：逐个分录（第i个分录以keys第i个字段为主键）比较行数、主键值及同主键行的字段值（id除外）。
     *
     * @param oldObj     原单据
     * @param newObj     新单据
     * @param entryNames 分录标识
     * @param keys       各分录的主键字段
     */
    public static boolean isChangePropForEntryGrid(DynamicObject oldObj, DynamicObject newObj, List<String> entryNames, List<String> keys) {
        // entryNames and keys are parallel lists, so keys needs at least as many items as
        // entryNames or get(i) throws; the loop returns on the first difference found.
        for (int i = 0; i < entryNames.size(); i++) {
            List<DynamicObject> oldRows = rowsOf(oldObj, entryNames.get(i));
            List<DynamicObject> newRows = rowsOf(newObj, entryNames.get(i));
            // A missing entry or a null bill counts as zero rows, so a null collection against an
            // empty one is not a change.
            if (oldRows.size() != newRows.size()) {
                return true;
            }
            String key = keys.get(i);
            Map<Object, List<DynamicObject>> oldByKey = groupByKey(oldRows, key);
            Map<Object, List<DynamicObject>> newByKey = groupByKey(newRows, key);
            // Comparing key sets catches rows replaced by rows with different keys even when the
            // counts match.
            if (!oldByKey.keySet().equals(newByKey.keySet())) {
                return true;
            }
            for (Map.Entry<Object, List<DynamicObject>> entry : oldByKey.entrySet()) {
                List<DynamicObject> olds = entry.getValue();
                List<DynamicObject> news = newByKey.get(entry.getKey());
                // Duplicate keys are allowed and their rows are paired by position within the
                // group, so swapping two rows that share a key can report a change.
                if (olds.size() != news.size()) {
                    return true;
                }
                for (int j = 0; j < olds.size(); j++) {
                    if (isRowChanged(olds.get(j), news.get(j))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<DynamicObject> rowsOf(DynamicObject obj, String entryName) {
        // A null bill or a missing entry yields an empty list rather than null, so callers can
        // compare sizes directly.
        DynamicObjectCollection rows = obj == null ? null : obj.getDynamicObjectCollection(entryName);
        return rows == null ? Collections.<DynamicObject>emptyList() : rows;
    }

    private static Map<Object, List<DynamicObject>> groupByKey(List<DynamicObject> rows, String key) {
        Map<Object, List<DynamicObject>> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // Keys are normalized too, so a reference and its bare id, or 1.0 and 1.00, fall into
            // the same group.
            Object k = normalize(row.get(key));
            List<DynamicObject> list = map.get(k);
            if (list == null) {
                list = new ArrayList<>(2);
                map.put(k, list);
            }
            list.add(row);
        }
        return map;
    }

    /**
     * 两行都有的字段（id除外）中有一个值不同即为修改
     */
    private static boolean isRowChanged(DynamicObject oldRow, DynamicObject newRow) {
        // Only properties present on both row types are compared, so a property added or dropped
        // between versions is ignored.
        Set<String> newNames = new HashSet<>();
        for (IDataEntityProperty property : newRow.getDynamicObjectType().getProperties()) {
            newNames.add(property.getName());
        }
        for (IDataEntityProperty property : oldRow.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || !newNames.contains(name)) {
                continue;
            }
            if (!Objects.equals(normalize(oldRow.get(name)), normalize(newRow.get(name)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 引用按id比较，金额按数值比较，空串视同空值
     */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            // References compare by primary key only, so reloading the same record does not count
            // as a change.
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            BigDecimal dec = (BigDecimal) value;
            // Zero maps to the ZERO constant so every zero is equal under BigDecimal.equals, which
            // is scale-sensitive. Other values drop their trailing zeros, so 12.50 and 12.500 both
            // become 12.5.
            return dec.signum() == 0 ? BigDecimal.ZERO : dec.stripTrailingZeros();
        }
        // An empty string becomes null, so moving a text field between empty and unset is not a
        // change.
        if ("".equals(value)) {
            return null;
        }
        return value;
    }
}
