// Stand-in for authlib's Property: only the members this project calls.
package com.mojang.authlib.properties;

import java.util.Objects;

/** One named profile property, with an optional signature. */
public class Property {
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value) {
        this(name, value, null);
    }

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getSignature() { return signature; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property p && Objects.equals(name, p.name) && Objects.equals(value, p.value)
                && Objects.equals(signature, p.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }

    @Override
    public String toString() {
        return "Property[" + name + "=" + value + "]";
    }
}
