package sorting;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders inbox rows (maps holding a Long "date") newest first.
 */
public final class SmsDateComparator implements Comparator<Map<String, Object>> {

    @Override
    public int compare(Map<String, Object> a, Map<String, Object> b) {
        return Long.compare((Long) b.get("date"), (Long) a.get("date"));
    }
}
