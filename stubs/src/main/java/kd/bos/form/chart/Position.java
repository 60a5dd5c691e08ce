// Stand-in for the host platform's chart margin sides.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
