/*
 * Test database helpers: reset deletes the rows of every table in the PUBLIC schema and makes
 * userId the request's current user, and sql runs the given statements one by one in order.
 */
package kd.macc.aca.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/** Empties the stand-in's database and puts a test's rows in with plain SQL. */
final class TestDb {

    private TestDb() {
    }

    static void reset(long userId) {
        for (Map<String, Object> row : DB.query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC'",
                java.util.List.of())) {
            DB.execute("DELETE FROM " + row.get("table_name"));
        }
        RequestContext.get().setCurrUserId(userId);
    }

    static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(statement);
        }
    }
}
