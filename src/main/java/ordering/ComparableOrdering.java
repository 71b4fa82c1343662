/*
 * Compares Comparable values through two shared instances, one natural and one reversed, selected
 * by order_id. reversed() switches between these two singletons rather than wrapping the
 * comparator.
 */
package ordering;

import app.checks.NullChecks;

import java.util.Comparator;

public final class ComparableOrdering implements Comparator {
    private final static int NATURAL_ORDER_ID = 0;
    private final static int REVERSE_ORDER_ID = 1;

    public final static ComparableOrdering NATURAL_ORDER = new ComparableOrdering(NATURAL_ORDER_ID);
    public final static ComparableOrdering REVERSE_ORDER = new ComparableOrdering(REVERSE_ORDER_ID);

    public final int order_id;

    public ComparableOrdering(int id) {
        this.order_id = id;
    }

    @Override
    public final int compare(Object o, Object o1) {
        // Any id other than 0 takes the reverse branch, which swaps the operands so that
        // right.compareTo(left) gives a descending result. Both branches cast the operands to
        // Comparable, so other types fail with ClassCastException, and both pass the operands to
        // NullChecks before comparing.
        switch (order_id) {
            case NATURAL_ORDER_ID: {
                Comparable left = (Comparable) o;
                Comparable right = (Comparable) o1;
                NullChecks.checkParameterNotNull(left, "a");
                NullChecks.checkParameterNotNull(right, "b");
                return left.compareTo(right);
            }
            default: {
                Comparable left = (Comparable) o;
                Comparable right = (Comparable) o1;
                NullChecks.checkParameterNotNull(left, "a");
                NullChecks.checkParameterNotNull(right, "b");
                return right.compareTo(left);
            }
        }
    }

    @Override
    public final Comparator reversed() {
        switch (order_id) {
            case NATURAL_ORDER_ID:
                return REVERSE_ORDER;
            default:
                return NATURAL_ORDER;
        }
    }
}
