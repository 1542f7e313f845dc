package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's algo engine: data sets made from rows in memory, and contexts.
 */
public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** A data set of those rows, each an array of values in the order of the fields. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<String> selects = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] row = rows.next();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                items.add(column(rowMeta.getFields()[i], "?"));
                params.add(row[i]);
            }
            selects.add("SELECT " + String.join(", ", items));
        }
        if (selects.isEmpty()) {
            List<String> items = new ArrayList<>();
            for (Field field : rowMeta.getFields()) {
                items.add(column(field, "NULL"));
            }
            selects.add("SELECT " + String.join(", ", items) + " WHERE FALSE");
        }
        return new DataSet(String.join(" UNION ALL ", selects), params);
    }

    private static String column(Field field, String value) {
        return "CAST(" + value + " AS " + field.getDataType().getSqlType() + ") AS " + field.getName();
    }
}
