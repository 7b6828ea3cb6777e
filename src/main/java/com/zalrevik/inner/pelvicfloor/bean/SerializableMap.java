/*
 * Wraps a String-to-Object map so the whole map can go into a Bundle as one Serializable value.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment 间传参：放进 Bundle 的 Map（键 MAP_KEY）
 */
public class SerializableMap implements Serializable {
    public static final String MAP_KEY = "serializable_map";

    /**
     * Writing this object out succeeds only if every value in the map is itself Serializable.
     * Otherwise Java serialization throws NotSerializableException.
     */
    private Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
