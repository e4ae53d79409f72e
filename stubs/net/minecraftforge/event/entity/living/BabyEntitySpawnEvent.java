// Stand-in for Forge's BabyEntitySpawnEvent: only the members this project calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Cancelled: no child is born. */
@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final Mob parentB;
    private Mob child;
    private Player causedByPlayer;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, Mob child) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
    }

    public Mob getParentA() {
        return parentA;
    }

    public Mob getParentB() {
        return parentB;
    }

    public Mob getChild() {
        return child;
    }

    public void setChild(Mob child) {
        this.child = child;
    }

    /** The player who fed the parents, or null. */
    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public void setCausedByPlayer(Player player) {
        this.causedByPlayer = player;
    }
}
