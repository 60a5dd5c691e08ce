// Stand-in for the host platform's horizontal alignment of a chart legend.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
