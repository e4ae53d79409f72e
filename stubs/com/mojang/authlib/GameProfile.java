// Stand-in for authlib's GameProfile: only the members this project calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.Objects;
import java.util.UUID;

/** A player's id and name, with the profile's properties (skin textures and the like). */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public PropertyMap getProperties() { return properties; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + ", properties=" + properties + "]";
    }
}
