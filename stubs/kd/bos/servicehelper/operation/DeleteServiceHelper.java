package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's delete service: deletes the objects that the filters match, with
 * their entry rows, without running a delete operation.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Long> ids = QueryServiceHelper.query(entity, "id", filters).stream()
                .map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
        ORM.delete(EntityMetadataCache.getDataEntityType(entity), ids);
        return ids.size();
    }
}
