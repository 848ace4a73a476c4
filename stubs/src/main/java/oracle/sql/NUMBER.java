/*
 * Stand-in for the database vendor's oracle.sql.NUMBER (not available here): an SQL NUMBER held
 * as a BigDecimal.
 */
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum {
    private final BigDecimal value;

    public NUMBER(long value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public long longValue() {
        return value.longValue();
    }
}
