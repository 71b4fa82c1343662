/*
 * Named timeout choices in seconds, each with a label in type. T120 carries the label "T120S",
 * which differs from its constant name.
 */
package app.download2;

public enum TimeoutOption {
    T3S("T3S", 3),
    T5S("T5S", 5),
    T10S("T10S", 10),
    T20S("T20S", 20),
    T30S("T30S", 30),
    T60S("T60S", 60),
    T90S("T90S", 90),
    T120("T120S", 120);

    public int timeout;
    public String type;


    private TimeoutOption(String type, int timeout) {
        this.timeout = timeout;
        this.type = type;
    }

}
