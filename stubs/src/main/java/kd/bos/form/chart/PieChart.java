// Stand-in for the host platform's pie chart control: its settings and series, kept for what a user sees.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<PieSeries> series = new ArrayList<>();
    private boolean bound;

    public PieChart(String key) {
        super(key);
    }

    public void setMargin(Position position, String margin) {
        props.put("margin." + position, margin);
    }

    public void setShowLegend(boolean show) {
        props.put("showLegend", show);
    }

    public void setLegendPropValue(String key, Object value) {
        props.put("legend." + key, value);
    }

    public void setLegendVertical(boolean vertical) {
        props.put("legendVertical", vertical);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legendAlign", x + "," + y);
    }

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    public void clearData() {
        series.clear();
        bound = false;
    }

    public PieSeries createSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    /**
     * The binding context is ignored and only the bound flag is set, where the platform's chart
     * sends its series to the client here. getSeries returns nothing until this flag is set.
     */
    public void bindData(Object bindingContext) {
        bound = true;
    }

    /** The series shown once bound; none before. */
    public List<PieSeries> getSeries() {
        return bound ? series : new ArrayList<>();
    }
}
