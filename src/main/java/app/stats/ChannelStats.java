package app.stats;

import java.math.BigDecimal;

/**
 * What a data-stream page keeps per channel (keyed by its hexid): the smallest and largest value
 * seen so far, the limits the user set and whether a value outside them was seen, and whether the
 * channel is selected.
 */
public class ChannelStats {

    public long pgId;
    public boolean selected;

    /** Smallest and largest value seen; valid once hasMin and hasMax are set. */
    public float minValue;
    public float maxValue;
    public boolean hasMin;
    public boolean hasMax;

    /** Limits as the user typed them; set when hasLimits is true. */
    public boolean hasLimits;
    public String lowerLimit;
    public String upperLimit;
    /** Latched when a value outside the limits was seen. */
    public boolean alarmTriggered;

    /** A number without trailing zeros ("12.50" gives "12.5", "3.0" gives "3"); other text as it is. */
    public static String formatValue(String value) {
        try {
            return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return value;
        }
    }
}
