// Stand-in for the host platform's chart item: a slice name and value.
package kd.bos.form.chart;

public class ItemValue {

    private final String name;
    private final Number value;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }
}
