/*
 * Declares insert, delete and a limited read of cached StatItem events.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface StatDao {

    void insert(StatItem... items);

    void delete(StatItem... items);

    List<StatItem> getEvents(int limit);
}
