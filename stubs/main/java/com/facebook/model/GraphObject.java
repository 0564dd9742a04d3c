// Stand-in for the Facebook SDK's Graph object, not the real SDK: a map of properties.
package com.facebook.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphObject {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public void setProperty(String name, Object value) { properties.put(name, value); }
    public Map<String, Object> asMap() { return properties; }

    public static final class Factory {
        public static GraphObject create() { return new GraphObject(); }
    }
}
