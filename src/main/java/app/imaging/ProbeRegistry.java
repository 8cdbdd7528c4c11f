/*
 * An eagerly created shared instance holding a mutable list of FrozenFrame.HistoryEntry items.
 */
package app.imaging;

import java.util.ArrayList;

public class ProbeRegistry {
    public static ProbeRegistry instance = new ProbeRegistry();
    public ArrayList<FrozenFrame.HistoryEntry> items = new ArrayList<>();
}
