// Stand-in for Forge's ItemTossEvent: only the members this project calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Cancelled: the tossed item is not spawned. */
@Cancelable
public class ItemTossEvent extends ItemEvent {
    private final Player player;

    public ItemTossEvent(ItemEntity item, Player player) {
        super(item);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
