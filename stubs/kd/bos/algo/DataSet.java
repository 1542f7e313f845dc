package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's data set: a query over the H2 database that each operation wraps in
 * a new one, run when it is first read. Reading it, or an operation on it, consumes it, and a
 * second operation fails; copy gives an independent one. Field names are matched in any case; a
 * literal field such as 0L or 0.0 is a long or a decimal.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String sql;
    private final List<Object> params;
    private Iterator<Row> rows;
    private boolean consumed;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
        AlgoContext.register(this);
    }

    private DataSet wrap(String select, String tail) {
        return new DataSet("SELECT " + select + " FROM (" + consume() + ") q" + tail, params);
    }

    private String consume() {
        if (consumed) {
            throw new IllegalStateException("data set already consumed");
        }
        consumed = true;
        return sql;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(DB.columns(sql, params).stream().map(name -> new Field(name, null)).toArray(Field[]::new));
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            rows = DB.query(sql, params).stream().map(Row::new).collect(Collectors.toList()).iterator();
        }
        return rows.hasNext();
    }

    @Override
    public Row next() {
        hasNext();
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return DB.query("SELECT 1 FROM (" + sql + ") q LIMIT 1", params).isEmpty();
    }

    public DataSet copy() {
        return new DataSet(sql, params);
    }

    public DataSet filter(String expression) {
        return wrap("*", " WHERE " + expression);
    }

    public DataSet select(String fields) {
        return wrap(fields, "");
    }

    public DataSet select(String[] fields) {
        return select(String.join(", ", fields));
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        StringBuilder select = new StringBuilder("q.*");
        for (int i = 0; i < expressions.length; i++) {
            String expression = expressions[i].trim();
            if (expression.matches("-?\\d+[lL]")) {
                expression = "CAST(" + expression.substring(0, expression.length() - 1) + " AS BIGINT)";
            } else if (expression.matches("-?\\d+\\.\\d*")) {
                expression = "CAST(" + expression + " AS DECIMAL(28,10))";
            }
            select.append(", ").append(expression).append(" AS ").append(aliases[i]);
        }
        return wrap(select.toString(), "");
    }

    /** The rows of both, this one's first; the other must have its fields in the same order. */
    public DataSet union(DataSet other) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(other.params);
        return new DataSet("SELECT * FROM (" + consume() + ") q UNION ALL SELECT * FROM (" + other.consume() + ") q", all);
    }

    public DataSet distinct() {
        return wrap("DISTINCT *", "");
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(other, type);
    }

    @Override
    public void close() {
        rows = Collections.emptyIterator();
    }

    /** Stand-in for the platform's grouping of a data set: the sums of fields per group. */
    public class GroupbyDataSet {

        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(String[] keys) {
            this.keys = keys;
        }

        public GroupbyDataSet sum(String field) {
            sums.add("SUM(" + field + ") AS " + field);
            return this;
        }

        public DataSet finish() {
            List<String> select = new ArrayList<>(Arrays.asList(keys));
            select.addAll(sums);
            return wrap(String.join(", ", select), " GROUP BY " + String.join(", ", keys));
        }
    }

    /** Stand-in for the platform's join of two data sets on pairs of equal fields. */
    public class JoinDataSet {

        private final DataSet other;
        private final JoinType type;
        private final List<String> on = new ArrayList<>();
        private final List<String> select = new ArrayList<>();

        JoinDataSet(DataSet other, JoinType type) {
            this.other = other;
            this.type = type;
        }

        public JoinDataSet on(String left, String right) {
            on.add("l." + left.trim() + " = r." + right.trim());
            return this;
        }

        public JoinDataSet select(String[] left, String[] right) {
            Arrays.stream(left).forEach(field -> select.add("l." + field.trim()));
            Arrays.stream(right).forEach(field -> select.add("r." + field.trim()));
            return this;
        }

        public DataSet finish() {
            List<Object> all = new ArrayList<>(params);
            all.addAll(other.params);
            return new DataSet("SELECT " + String.join(", ", select) + " FROM (" + consume() + ") l " + type.name()
                    + " JOIN (" + other.consume() + ") r ON " + String.join(" AND ", on), all);
        }
    }
}
