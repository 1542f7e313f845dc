package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

/**
 * Stand-in part of the platform's ORM: turns a select list, filters and an order of property
 * paths into SQL over the schema's tables. A path through an entry or a basedata reference is a
 * left join, shared by every use of the same path, so entry fields give one row per entry row.
 */
public class QueryBuilder {

    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*");
    private static final Pattern ALIAS = Pattern.compile("^(.*?)\\s+(?:as\\s+)?(\\w+)$", Pattern.CASE_INSENSITIVE);
    private static final Set<String> WORDS = Set.of("asc", "desc", "and", "or", "not", "null", "is");

    private final MainEntityType type;
    private final Map<String, String> joinAliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public QueryBuilder(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    public List<Object> getParams() {
        return params;
    }

    /** SELECT fields FROM the entity WHERE filters ORDER BY orderBy. */
    public String build(String fields, QFilter[] filters, String orderBy) {
        List<String> items = new ArrayList<>();
        for (String item : fields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher matcher = ALIAS.matcher(item);
            String alias = matcher.matches() ? matcher.group(2) : item;
            items.add(expression(matcher.matches() ? matcher.group(1) : item) + " AS \"" + alias.toUpperCase() + '"');
        }
        String where = where(filters);
        String order = orderBy == null || orderBy.isBlank() ? "" : " ORDER BY " + expression(orderBy);
        return "SELECT " + String.join(", ", items) + " FROM " + type.getTableName() + " t0" + joins + where + order;
    }

    public String where(QFilter[] filters) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(this, params));
                }
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    /** The expression with each property path replaced by its column. */
    public String expression(String expression) {
        Matcher matcher = TOKEN.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String token = matcher.group();
            boolean keep = token.startsWith("'") || WORDS.contains(token.toLowerCase());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(keep ? token : column(token)));
        }
        return matcher.appendTail(sb).toString();
    }

    /** The column of a property path such as entryentity.costaccount.name; x_id is the id of x. */
    public String column(String path) {
        String[] segments = path.trim().toLowerCase().split("\\.");
        DynamicObjectType current = type;
        String alias = "t0";
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            IDataEntityProperty property = current.getProperty(segment);
            if (property == null && segment.endsWith("_id")
                    && current.getProperty(segment.substring(0, segment.length() - 3)) instanceof BasedataProp) {
                segment = segment.substring(0, segment.length() - 3);
                property = current.getProperty(segment);
            }
            prefix.append('.').append(segment);
            if (property instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) property).getItemType();
                alias = join(prefix.toString(), item.getTableName(), "parentid", alias + ".id");
                current = item;
                if (last) {
                    return alias + ".id";
                }
            } else if (property instanceof BasedataProp && !last && !(i == segments.length - 2 && "id".equals(segments[i + 1]))) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                alias = join(prefix.toString(), ref.getTableName(), "id", alias + "." + segment);
                current = ref;
            } else if (property != null) {
                return alias + "." + segment;
            } else {
                break;
            }
        }
        throw new KDBizException("no property " + path + " in " + type.getName());
    }

    private String join(String prefix, String table, String column, String on) {
        return joinAliases.computeIfAbsent(prefix, key -> {
            String alias = "t" + (joinAliases.size() + 1);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ")
                    .append(alias).append('.').append(column).append(" = ").append(on);
            return alias;
        });
    }
}
