package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's field property. The type is one letter of the schema: s text, l
 * long, i integer, d decimal, b boolean, t date and time.
 */
public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final char type;
    private final String defaultValue;

    public FieldProp(String name, char type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    /** The value a new object holds and a column defaults to. */
    public Object getDefaultValue() {
        return convert(defaultValue);
    }

    public String getSqlType() {
        switch (type) {
            case 'l':
                return "BIGINT DEFAULT 0 NOT NULL";
            case 'i':
                return "INT DEFAULT 0 NOT NULL";
            case 'd':
                return "DECIMAL(28,10) DEFAULT 0 NOT NULL";
            case 'b':
                return "BOOLEAN DEFAULT FALSE NOT NULL";
            case 't':
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT '" + (defaultValue == null ? "" : defaultValue) + "' NOT NULL";
        }
    }

    /** Converts a value to this field's type; null gives the type's empty value. */
    public Object convert(Object value) {
        String text = value == null ? null : value.toString().trim();
        boolean empty = text == null || text.isEmpty();
        switch (type) {
            case 'l':
                return empty ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
            case 'i':
                return empty ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
            case 'd':
                return empty ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(text);
            case 'b':
                return !empty && (value instanceof Boolean ? (Boolean) value : "1".equals(text) || "true".equalsIgnoreCase(text));
            case 't':
                return value instanceof Date ? new Date(((Date) value).getTime()) : null;
            default:
                return value == null ? defaultValue : value.toString();
        }
    }
}
