package com.belbelix.androidsdk;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Settings sent by the ad server with each answer, per placement and in "general".
 */
public class DynamicConfiguration {

    public enum Settings {
        visibilityPercentage(null),
        visibilityMinTime(1000),
        videoSupportOnList(null),
        slotsMax(5),
        slotsMin(1),
        slotsDecrease(2),
        positionStart(null),
        positionFreq(null),
        carouselLength(3);

        final Integer builtIn;

        Settings(Integer builtIn) {
            this.builtIn = builtIn;
        }
    }

    // the settings of each placement, and of "general"
    static final HashMap<String, JSONObject> config = new HashMap<>();

    static void update(JSONObject newConfig) {
        Iterator<String> sections = newConfig == null ? null : newConfig.keys();
        while (sections != null && sections.hasNext()) {
            String section = sections.next();
            config.put(section, newConfig.optJSONObject(section));
        }
    }

    /**
     * @return the placement's value, else the general one, else def, else the built-in default
     */
    @SuppressWarnings("unchecked")
    public static <V> V get(String placement, Settings setting, V def) {
        Object value = find(placement, setting);
        if (value == null) {
            value = find("general", setting);
        }
        if (value == null) {
            value = def != null ? def : setting.builtIn;
        }
        return (V) value;
    }

    public static Integer getInteger(String placement, Settings setting) {
        return get(placement, setting, (Integer) null);
    }

    static Object find(String section, Settings setting) {
        JSONObject values = config.get(section);
        return values == null ? null : values.opt(setting.name());
    }
}
