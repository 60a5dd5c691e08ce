// Stand-in for the host platform's chart series types.
package kd.bos.form.chart;

public enum ChartType {
    pie
}
