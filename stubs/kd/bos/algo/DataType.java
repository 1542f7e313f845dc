package kd.bos.algo;

/**
 * Stand-in for the platform's data types of data set fields, with the SQL type each is held as.
 */
public enum DataType {
    LongType("BIGINT"), StringType("VARCHAR");

    private final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }
}
