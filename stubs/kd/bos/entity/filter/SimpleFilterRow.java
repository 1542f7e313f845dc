/*
 * Equality and hash cover all three fields, and value starts as an empty list rather than null.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the platform's filter row: field, compare type and values.
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<String> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleFilterRow)) {
            return false;
        }
        SimpleFilterRow row = (SimpleFilterRow) o;
        return Objects.equals(fieldName, row.fieldName) && Objects.equals(compareType, row.compareType)
                && Objects.equals(value, row.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, compareType, value);
    }
}
