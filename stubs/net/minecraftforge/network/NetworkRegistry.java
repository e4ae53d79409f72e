// Stand-in for Forge's NetworkRegistry: only the members this project calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    /** The version a peer reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT";

    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    /** A new channel: this side's version, and the tests of the version the client / server reports. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        for (SimpleChannel c : CHANNELS) {
            if (c.getName().equals(name)) throw new IllegalArgumentException("Network channel " + name + " registered twice");
        }
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    /** Every channel made so far. */
    public static List<SimpleChannel> channels() {
        return CHANNELS;
    }
}
