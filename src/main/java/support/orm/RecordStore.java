package support.orm;

import com.orm.SugarRecord;

import java.util.List;

/**
 * Queries of Sugar ORM entities.
 */
public class RecordStore {

    /**
     * The rows of the entity matching the where clause, with the "?" placeholders bound to the
     * arguments.
     */
    public static <T> List<T> find(Class<T> type, String whereClause, String[] whereArgs) {
        return SugarRecord.find(type, whereClause, whereArgs);
    }
}
