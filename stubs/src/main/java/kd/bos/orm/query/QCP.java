// Stand-in for the host platform's comparison operators of a query filter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
