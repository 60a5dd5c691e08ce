// Stand-in for the treasury common module's comparison of data objects by their header values.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class DynamicObjectCompareHelper {

    /** The header values by field name; entries are left out. */
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj, boolean ignoreEntries) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.toMap().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection)) {
                map.put(k, v);
            }
        });
        return map;
    }

    /** The keys whose values differ by meaning, each with [old value, new value]. */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> oldMap, Map<String, Object> newMap) {
        Set<String> keys = new HashSet<>(oldMap.keySet());
        keys.addAll(newMap.keySet());
        Map<String, List<Object>> diffs = new LinkedHashMap<>();
        for (String key : keys) {
            Object oldVal = oldMap.get(key);
            Object newVal = newMap.get(key);
            if (Store.compare(oldVal, newVal) != 0) {
                diffs.put(key, Arrays.asList(oldVal, newVal));
            }
        }
        return diffs;
    }
}
