/*
 * Keeps lists in a static map keyed by a Long id, created on the first put. getList returns null
 * for unknown ids or before any put; putting an existing id replaces its list.
 */
package app.combine;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CombineListStore {
    public static int pendingId = -1;
    private static HashMap listsById;

    public static void putList(Long record, ArrayList list) {
        if (listsById == null) {
            listsById = new HashMap();
        }
        listsById.put(record, list);
    }

    public static ArrayList getList(Long record) {
        ArrayList list = null;
        if (listsById!=null) {
            list = (ArrayList)listsById.get(record);
        }
        return list;
    }

    public static void removeList(Long record) {
        if (listsById!=null) {
            listsById.remove(record);
        }
    }
}
