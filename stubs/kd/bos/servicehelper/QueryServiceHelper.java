package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryBuilder;

/**
 * Stand-in for the platform's query service: select lists of property paths ("path", "path
 * alias", "path as alias", arithmetic) over an entity, run on the H2 database. A basedata field
 * gives its id; entry fields give one row per entry row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        QueryBuilder builder = new QueryBuilder(entity);
        String sql = builder.build(fields, filters, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        for (Map<String, Object> values : DB.query(sql, builder.getParams())) {
            DynamicObject row = new DynamicObject(null);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        QueryBuilder builder = new QueryBuilder(entity);
        return new DataSet(builder.build(fields, filters, orderBy), builder.getParams());
    }
}
