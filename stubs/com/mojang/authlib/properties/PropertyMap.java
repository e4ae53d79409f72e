// Stand-in for authlib's PropertyMap: only the members this project calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Properties by name; a name may hold several. */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return map.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    /** The properties under the name, in the order they were put; empty if none. */
    public Collection<Property> get(String name) {
        return map.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public boolean isEmpty() {
        return map.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
