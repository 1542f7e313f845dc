/*
 * Lookups trim and lower-case the name, so the map's keys must already be lower-case; getLong
 * throws on non-numeric text.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the platform's data set row: values by field name, any case; a null stays null.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.trim().toLowerCase());
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
