// Stand-in for Forge's NetworkDirection: only the members this project calls.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER, false),
    PLAY_TO_CLIENT(LogicalSide.CLIENT, false),
    LOGIN_TO_SERVER(LogicalSide.SERVER, true),
    LOGIN_TO_CLIENT(LogicalSide.CLIENT, true);

    private final LogicalSide receptionSide;
    private final boolean login;

    NetworkDirection(LogicalSide receptionSide, boolean login) {
        this.receptionSide = receptionSide;
        this.login = login;
    }

    /** The side that receives messages going this way. */
    public LogicalSide getReceptionSide() {
        return receptionSide;
    }

    public boolean isLogin() {
        return login;
    }

    /** The direction an answer to a message going this way takes. */
    public NetworkDirection reply() {
        switch (this) {
            case PLAY_TO_SERVER: return PLAY_TO_CLIENT;
            case PLAY_TO_CLIENT: return PLAY_TO_SERVER;
            case LOGIN_TO_SERVER: return LOGIN_TO_CLIENT;
            default: return LOGIN_TO_SERVER;
        }
    }
}
