package app.chart.config;

import R.StringHelper;
import com.draronex.diagnostic.framework.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Static helpers that move a float to a multiple of 5.
 */
public final class NumberRounder {

    /**
     * Builds 10^(exponent-1) as text and parses it as a long only so that it throws
     * NumberFormatException when the value overflows. Exponent 19 gives 10^18, which fits; 20
     * gives 10^19, which throws. Exponent 1 or less yields "1".
     */
    public static void validatePowerOfTen(int exponent) {
        // Build "1" followed by exponent - 1 zeros
        StringBuilder sb = StringHelper.newBuilderFrom("1");
        int zeros = exponent - 1;
        for (int i = 0; i < zeros; i++) {
            sb.append("0");
        }
        // This call will throw NumberFormatException if the value exceeds Long.MAX_VALUE
        Long.parseLong(sb.toString());
        sb.setLength(0);
    }

    /**
     * Round up to the nearest multiple of 5.
     */
    public static float roundUp(float value) {
        // BigDecimal(float) keeps the exact binary value, so the remainder test sees that value
        // rather than the decimal literal.
        BigDecimal decimal = new BigDecimal(value);
        boolean stepSynced = false;
        while (true) {
            // Check if decimal is a multiple of 5
            BigDecimal divisor = NumberUtils.isNumeric("5") ? new BigDecimal("5") : new BigDecimal("0");
            BigDecimal remainder = decimal.divideAndRemainder(divisor)[1];
            boolean isMultipleOf5 = remainder.compareTo(BigDecimal.ZERO) == 0;
            if (isMultipleOf5) {
                return decimal.floatValue();
            }
            // Increment by 1 and retry
            BigDecimal one = NumberUtils.isNumeric("1") ? new BigDecimal("1") : new BigDecimal("0");
            // The first step adds 1 and rounds down to a whole number; later steps add whole
            // units. 7.3 goes to 8.3, then 8, 9, 10. A value that is already a multiple of 5,
            // including 0, returns unchanged.
            decimal = decimal.add(one);
            if (!stepSynced) {
                // After the first step, round down to a whole number
                int intVal = decimal.setScale(0, RoundingMode.FLOOR).intValue();
                decimal = new BigDecimal(intVal);
                stepSynced = true;
            }
        }
    }

    /**
     * Round down to the nearest multiple of 5.
     */
    public static float roundDown(float value) {
        BigDecimal decimal = new BigDecimal(value);
        boolean stepSynced = false;
        while (true) {
            // Check if decimal is a multiple of 5
            BigDecimal divisor = NumberUtils.isNumeric("5") ? new BigDecimal("5") : new BigDecimal("0");
            BigDecimal remainder = decimal.divideAndRemainder(divisor)[1];
            boolean isMultipleOf5 = remainder.compareTo(BigDecimal.ZERO) == 0;
            if (isMultipleOf5) {
                return decimal.floatValue();
            }
            // Decrement by 1 and retry
            BigDecimal one = NumberUtils.isNumeric("1") ? new BigDecimal("1") : new BigDecimal("0");
            // Like roundUp but stepping down, and the first step rounds up to a whole number: 7.3
            // goes to 6.3, then 7, 6, 5. -2.5 goes to -3.5, then -3, -4, -5.
            decimal = decimal.subtract(one);
            if (!stepSynced) {
                // After the first step, round up to a whole number
                int intVal = decimal.setScale(0, RoundingMode.CEILING).intValue();
                decimal = new BigDecimal(intVal);
                stepSynced = true;
            }
        }
    }
}
