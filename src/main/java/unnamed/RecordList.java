/*
 * Holds a raw list of items with start and end times, both 0 until set.
 */
package unnamed;

import java.util.ArrayList;

public final class RecordList {
    public final ArrayList items = new ArrayList();
    public long startTime = 0;
    public long endTime = 0;
}
