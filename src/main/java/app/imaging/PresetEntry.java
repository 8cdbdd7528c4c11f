/*
 * One named preset made from a JSON object. It is Serializable so that ProbeSettings' preset list
 * can be serialized.
 */
package app.imaging;

import java.io.Serializable;

import org.json.JSONObject;

public class PresetEntry implements Serializable {
    public PresetEntry(String name,JSONObject json) {
        String conf = json == null ? "" : json.toString();
    }
}
