package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: property path, compare type (=, !=, &gt;, &gt;=, &lt;,
 * &lt;=, in, not in) and value, bound as a SQL parameter. and(...) extends the filter in place.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The SQL condition, its values appended to params in order. */
    String toSql(QueryBuilder builder, List<Object> params) {
        String column = builder.column(property);
        StringBuilder sql = new StringBuilder("(");
        if (cp.endsWith("in")) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else if (value != null) {
                values.add(value);
            }
            if (values.isEmpty()) {
                sql.append("in".equals(cp) ? "1 = 0" : "1 = 1");
            } else {
                sql.append(column).append(' ').append(cp).append(" (").append(kd.bos.db.DB.marks(values.size())).append(')');
                values.forEach(v -> params.add(normalize(v)));
            }
        } else if (value == null) {
            sql.append(column).append("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        } else {
            sql.append(column).append(' ').append(cp).append(" ?");
            params.add(normalize(value));
        }
        for (QFilter nest : nests) {
            sql.append(" AND ").append(nest.toSql(builder, params));
        }
        return sql.append(')').toString();
    }

    private static Object normalize(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        nests.forEach(nest -> sb.append(" AND ").append(nest));
        return sb.toString();
    }
}
