// Stand-in for Minecraft's User: only the members this project calls.
package net.minecraft.client;

import java.util.UUID;

/** The account the client plays as. */
public class User {
    private final String name;
    private final UUID id;

    public User(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String m_92546_() {
        return name;
    }

    public UUID getId() {
        return id;
    }
}
