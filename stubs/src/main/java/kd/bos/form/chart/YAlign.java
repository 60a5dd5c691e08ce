// Stand-in for the host platform's vertical alignment of a chart legend.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
