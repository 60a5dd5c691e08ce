// Stand-in for the host platform's pie series: its name, settings and slices.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PieSeries {

    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private ItemValue[] data = new ItemValue[0];
    private Label label;

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(ChartType type) {
        props.put("type", type);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setAnimationDuration(int duration) {
        props.put("animationDuration", duration);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public ItemValue[] getData() {
        return data;
    }
}
