package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the platform's filter condition: a plain bean of filter rows, so that a serialized
 * condition comes back equal.
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterCondition && Objects.equals(filterRow, ((FilterCondition) o).filterRow);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filterRow);
    }
}
