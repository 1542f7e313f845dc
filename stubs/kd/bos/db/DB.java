package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's database: an H2 database whose JDBC URL is the system property
 * kd.db.url, in memory when it is not set. The schema (kd-schema.txt) is applied on first use:
 * one table per entity, named as the entity, and one per entry, named entity_entry, with a
 * parentid column that holds the id of the row above. Callers may put rows in with execute.
 */
public class DB {

    public static final String URL_PROPERTY = "kd.db.url";

    private static Connection connection;

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                Connection conn = DriverManager.getConnection(
                        System.getProperty(URL_PROPERTY, "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
                try (Statement statement = conn.createStatement()) {
                    statement.execute("SET NON_KEYWORDS USER,VALUE,YEAR,KEY,MONTH,DAY");
                    statement.execute("CREATE SEQUENCE IF NOT EXISTS kd_id START WITH 1000000000");
                    for (MainEntityType type : EntityMetadataCache.getAll().values()) {
                        createTable(statement, type);
                    }
                }
                connection = conn;
            } catch (SQLException e) {
                throw new KDBizException("database not available: " + e.getMessage());
            }
        }
        return connection;
    }

    private static void createTable(Statement statement, DynamicObjectType type) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getTableName())
                .append(" (id BIGINT PRIMARY KEY");
        if (type.isEntry()) {
            sql.append(", parentid BIGINT DEFAULT 0 NOT NULL");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp && !"id".equals(property.getName())) {
                sql.append(", ").append(property.getName()).append(' ').append(((FieldProp) property).getSqlType());
            }
        }
        statement.execute(sql.append(')').toString());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                createTable(statement, ((EntryProp) property).getItemType());
            }
        }
    }

    public static int execute(String sql, Object... params) {
        return execute(sql, Arrays.asList(params));
    }

    public static synchronized int execute(String sql, List<?> params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The rows of a query, each a map from the lower-case column name to its value. */
    public static synchronized List<Map<String, Object>> query(String sql, List<?> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    /** The lower-case column names of a query, without running it. */
    public static synchronized List<String> columns(String sql, List<?> params) {
        List<String> names = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params)) {
            ResultSetMetaData meta = statement.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i).toLowerCase());
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return names;
    }

    /** A new id for a row, from one sequence for all tables. */
    public static long genLongId() {
        return ((Number) query("SELECT NEXT VALUE FOR kd_id", Collections.emptyList()).get(0).values()
                .iterator().next()).longValue();
    }

    /** n question marks for an IN list. */
    public static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Character) {
                value = value.toString();
            }
            statement.setObject(i + 1, value);
        }
        return statement;
    }
}
