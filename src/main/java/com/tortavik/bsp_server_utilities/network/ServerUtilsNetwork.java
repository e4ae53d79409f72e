/*
 * Builds the one Forge SimpleChannel that all of the mod's packets travel on, and binds each
 * packet class to a numeric id, a direction, and its encode, decode and handle methods. register
 * hands out ids from a counter in call order, so the order of the list is itself the wire format:
 * client and server must run the same sequence, or an id will map to different classes on each
 * side. Play packets are handled on the game thread, while the two login check packets run on the
 * network thread while a remote connection is being set up. sendToServer and sendTo are thin
 * wrappers around CHANNEL for the two send directions.
 */
package com.tortavik.bsp_server_utilities.network;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The single SimpleChannel every packet rides on. Packet ids follow the registration order.
 */
public final class ServerUtilsNetwork {

    /**
     * The version string compared when a connection is made, and the only thing both sides check
     * about this channel. A change to the registration order that shifts ids goes unnoticed at
     * connect time unless this string differs too.
     */
    private static final String PROTOCOL = "11";

    /**
     * The first lambda supplies the version this side announces. The two equals predicates accept
     * the other side's version only when it is exactly "11". Any other string fails, including the
     * markers Forge passes when the remote lacks the channel, so this channel must be present at
     * the same version on both ends.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("bsp_server_utilities", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Private and empty because the class holds only static state and helpers and is never
     * instantiated.
     */
    private ServerUtilsNetwork() {
    }

    /**
     * Must run on both client and server before any of these packets is sent or received, because
     * CHANNEL can only encode a class it holds an id for. Each builder chain ends in add(), which
     * commits that registration; the id is taken by id++ when messageBuilder is called, whether or
     * not add() follows.
     */
    public static void register() {
        // Post-increment hands out ids 0, 1, 2 and so on in call order: RulesOpenPacket gets 0,
        // RulesAnswerPacket gets 1, and the last of the 58 registrations, TalkActionPacket, gets
        // 57. Inserting a line anywhere shifts the id of every registration after it.
        int id = 0;

        // PLAY_TO_CLIENT marks a packet that the server sends and the client receives.
        // consumerMainThread queues handle onto the game thread, so handlers may touch game and
        // screen state.
        CHANNEL.messageBuilder(RulesOpenPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RulesOpenPacket::encode)
                .decoder(RulesOpenPacket::decode)
                .consumerMainThread(RulesOpenPacket::handle)
                .add();

        // PLAY_TO_SERVER marks a packet that the client sends. On the server the context's
        // getSender returns the player who sent it, which TalkActionPacket relies on.
        CHANNEL.messageBuilder(RulesAnswerPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RulesAnswerPacket::encode)
                .decoder(RulesAnswerPacket::decode)
                .consumerMainThread(RulesAnswerPacket::handle)
                .add();

        // Most later features come as a client-bound view packet followed by a server-bound edit
        // packet. The pairing is only a convention in this list; ids come solely from the order.
        CHANNEL.messageBuilder(AdminViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminViewPacket::encode)
                .decoder(AdminViewPacket::decode)
                .consumerMainThread(AdminViewPacket::handle)
                .add();

        CHANNEL.messageBuilder(AdminRulesPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminRulesPacket::encode)
                .decoder(AdminRulesPacket::decode)
                .consumerMainThread(AdminRulesPacket::handle)
                .add();

        // The one-line form registers the same four parts as the expanded blocks above; only the
        // layout differs.
        CHANNEL.messageBuilder(PanelOpenPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PanelOpenPacket::encode).decoder(PanelOpenPacket::decode).consumerMainThread(PanelOpenPacket::handle).add();
        CHANNEL.messageBuilder(PanelSavePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PanelSavePacket::encode).decoder(PanelSavePacket::decode).consumerMainThread(PanelSavePacket::handle).add();
        CHANNEL.messageBuilder(PanelRefreshPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PanelRefreshPacket::encode).decoder(PanelRefreshPacket::decode).consumerMainThread(PanelRefreshPacket::handle).add();
        CHANNEL.messageBuilder(ImageRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ImageRequestPacket::encode).decoder(ImageRequestPacket::decode).consumerMainThread(ImageRequestPacket::handle).add();
        CHANNEL.messageBuilder(ImageChunkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ImageChunkPacket::encode).decoder(ImageChunkPacket::decode).consumerMainThread(ImageChunkPacket::handle).add();
        CHANNEL.messageBuilder(StaffViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StaffViewPacket::encode).decoder(StaffViewPacket::decode).consumerMainThread(StaffViewPacket::handle).add();
        CHANNEL.messageBuilder(AdminStaffPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminStaffPacket::encode).decoder(AdminStaffPacket::decode).consumerMainThread(AdminStaffPacket::handle).add();
        CHANNEL.messageBuilder(AdminStaffEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminStaffEditPacket::encode).decoder(AdminStaffEditPacket::decode).consumerMainThread(AdminStaffEditPacket::handle).add();
        CHANNEL.messageBuilder(LogViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LogViewPacket::encode).decoder(LogViewPacket::decode).consumerMainThread(LogViewPacket::handle).add();
        CHANNEL.messageBuilder(AdminLogPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminLogPacket::encode).decoder(AdminLogPacket::decode).consumerMainThread(AdminLogPacket::handle).add();
        CHANNEL.messageBuilder(AdminLogEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminLogEditPacket::encode).decoder(AdminLogEditPacket::decode).consumerMainThread(AdminLogEditPacket::handle).add();
        CHANNEL.messageBuilder(LogOpenPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LogOpenPacket::encode).decoder(LogOpenPacket::decode).consumerMainThread(LogOpenPacket::handle).add();
        CHANNEL.messageBuilder(AdminAfkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminAfkPacket::encode).decoder(AdminAfkPacket::decode).consumerMainThread(AdminAfkPacket::handle).add();
        CHANNEL.messageBuilder(AdminAfkEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminAfkEditPacket::encode).decoder(AdminAfkEditPacket::decode).consumerMainThread(AdminAfkEditPacket::handle).add();
        CHANNEL.messageBuilder(AdminChunksPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminChunksPacket::encode).decoder(AdminChunksPacket::decode).consumerMainThread(AdminChunksPacket::handle).add();
        CHANNEL.messageBuilder(AdminChunksEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminChunksEditPacket::encode).decoder(AdminChunksEditPacket::decode).consumerMainThread(AdminChunksEditPacket::handle).add();
        CHANNEL.messageBuilder(AdminDropsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminDropsPacket::encode).decoder(AdminDropsPacket::decode).consumerMainThread(AdminDropsPacket::handle).add();
        // AdminDropsEditPacket takes id 21, the last before the login pair, so CheckQueryPacket
        // below gets 22 and CheckAnswerPacket gets 23.
        CHANNEL.messageBuilder(AdminDropsEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminDropsEditPacket::encode).decoder(AdminDropsEditPacket::decode).consumerMainThread(AdminDropsEditPacket::handle).add();

        // Login-time client check; local connections get no query.
        CHANNEL.messageBuilder(CheckQueryPacket.class, id++, NetworkDirection.LOGIN_TO_CLIENT)
                .loginIndex(CheckQueryPacket::getAsInt, CheckQueryPacket::setLoginIndex)
                .encoder(CheckQueryPacket::encode)
                .decoder(CheckQueryPacket::decode)
                .buildLoginPacketList(local -> local.booleanValue() ? List.of()
                        : List.of(Pair.of("bsp_server_utilities client check", new CheckQueryPacket())))
                .consumerNetworkThread(CheckQueryPacket::handle)
                .add();
        // This is the login-phase answer to CheckQueryPacket. loginIndex lets Forge read and set
        // the index that ties the answer to its query, and indexFirst lets the handshake handler
        // record that index before CheckAnswerPacket::handle runs. consumerNetworkThread runs
        // handle directly on the connection's network thread instead of queuing it onto the game
        // thread.
        CHANNEL.messageBuilder(CheckAnswerPacket.class, id++, NetworkDirection.LOGIN_TO_SERVER)
                .loginIndex(CheckAnswerPacket::getAsInt, CheckAnswerPacket::setLoginIndex)
                .encoder(CheckAnswerPacket::encode)
                .decoder(CheckAnswerPacket::decode)
                .consumerNetworkThread(HandshakeHandler.indexFirst(CheckAnswerPacket::handle))
                .add();
        // CheckReportPacket (id 24) returns to the play-phase form: unlike the two login packets
        // it carries no login index and is handled on the game thread.
        CHANNEL.messageBuilder(CheckReportPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CheckReportPacket::encode).decoder(CheckReportPacket::decode).consumerMainThread(CheckReportPacket::handle).add();
        CHANNEL.messageBuilder(AdminClientsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminClientsPacket::encode).decoder(AdminClientsPacket::decode).consumerMainThread(AdminClientsPacket::handle).add();
        CHANNEL.messageBuilder(AdminClientsEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminClientsEditPacket::encode).decoder(AdminClientsEditPacket::decode).consumerMainThread(AdminClientsEditPacket::handle).add();

        // SetupCard, SetupFlags and SetupView (ids 27 to 29) all go to the client; only
        // SetupEditPacket (id 30) goes to the server.
        CHANNEL.messageBuilder(SetupCardPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SetupCardPacket::encode).decoder(SetupCardPacket::decode).consumerMainThread(SetupCardPacket::handle).add();
        CHANNEL.messageBuilder(SetupFlagsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SetupFlagsPacket::encode).decoder(SetupFlagsPacket::decode).consumerMainThread(SetupFlagsPacket::handle).add();
        CHANNEL.messageBuilder(SetupViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SetupViewPacket::encode).decoder(SetupViewPacket::decode).consumerMainThread(SetupViewPacket::handle).add();
        CHANNEL.messageBuilder(SetupEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SetupEditPacket::encode).decoder(SetupEditPacket::decode).consumerMainThread(SetupEditPacket::handle).add();

        // Three client-bound packets in a row, ids 31 to 33, with no server-bound packet in this
        // group.
        CHANNEL.messageBuilder(PlayersViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayersViewPacket::encode).decoder(PlayersViewPacket::decode).consumerMainThread(PlayersViewPacket::handle).add();
        CHANNEL.messageBuilder(ServerImageListPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerImageListPacket::encode).decoder(ServerImageListPacket::decode).consumerMainThread(ServerImageListPacket::handle).add();
        CHANNEL.messageBuilder(ServerImagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerImagePacket::encode).decoder(ServerImagePacket::decode).consumerMainThread(ServerImagePacket::handle).add();

        CHANNEL.messageBuilder(AdminServersPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminServersPacket::encode).decoder(AdminServersPacket::decode).consumerMainThread(AdminServersPacket::handle).add();
        CHANNEL.messageBuilder(AdminServersEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminServersEditPacket::encode).decoder(AdminServersEditPacket::decode).consumerMainThread(AdminServersEditPacket::handle).add();

        CHANNEL.messageBuilder(AfkCheckPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AfkCheckPacket::encode).decoder(AfkCheckPacket::decode).consumerMainThread(AfkCheckPacket::handle).add();
        CHANNEL.messageBuilder(AfkAnswerPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AfkAnswerPacket::encode).decoder(AfkAnswerPacket::decode).consumerMainThread(AfkAnswerPacket::handle).add();
        CHANNEL.messageBuilder(NotesCountPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NotesCountPacket::encode).decoder(NotesCountPacket::decode).consumerMainThread(NotesCountPacket::handle).add();

        // This group reverses the usual view-then-edit pattern: IconsAskPacket (id 39) goes to the
        // client, while IconsBeginPacket (id 40) and IconsPartPacket (id 41) go to the server.
        CHANNEL.messageBuilder(IconsAskPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IconsAskPacket::encode).decoder(IconsAskPacket::decode).consumerMainThread(IconsAskPacket::handle).add();
        CHANNEL.messageBuilder(IconsBeginPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(IconsBeginPacket::encode).decoder(IconsBeginPacket::decode).consumerMainThread(IconsBeginPacket::handle).add();
        CHANNEL.messageBuilder(IconsPartPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(IconsPartPacket::encode).decoder(IconsPartPacket::decode).consumerMainThread(IconsPartPacket::handle).add();

        CHANNEL.messageBuilder(RoomsViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RoomsViewPacket::encode).decoder(RoomsViewPacket::decode).consumerMainThread(RoomsViewPacket::handle).add();
        CHANNEL.messageBuilder(RoomGiveBackPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RoomGiveBackPacket::encode).decoder(RoomGiveBackPacket::decode).consumerMainThread(RoomGiveBackPacket::handle).add();
        CHANNEL.messageBuilder(AdminRoomsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminRoomsPacket::encode).decoder(AdminRoomsPacket::decode).consumerMainThread(AdminRoomsPacket::handle).add();
        CHANNEL.messageBuilder(AdminRoomsEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminRoomsEditPacket::encode).decoder(AdminRoomsEditPacket::decode).consumerMainThread(AdminRoomsEditPacket::handle).add();

        CHANNEL.messageBuilder(AdminMobsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminMobsPacket::encode).decoder(AdminMobsPacket::decode).consumerMainThread(AdminMobsPacket::handle).add();
        CHANNEL.messageBuilder(AdminMobsEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminMobsEditPacket::encode).decoder(AdminMobsEditPacket::decode).consumerMainThread(AdminMobsEditPacket::handle).add();

        // SupportLinkPacket (id 48) and SupportOpenPacket (id 49) share one wire layout, a single
        // string with limit 256. They are still distinct ids with different client handlers.
        CHANNEL.messageBuilder(SupportLinkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SupportLinkPacket::encode).decoder(SupportLinkPacket::decode).consumerMainThread(SupportLinkPacket::handle).add();
        CHANNEL.messageBuilder(SupportOpenPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SupportOpenPacket::encode).decoder(SupportOpenPacket::decode).consumerMainThread(SupportOpenPacket::handle).add();
        CHANNEL.messageBuilder(AdminSupportPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminSupportPacket::encode).decoder(AdminSupportPacket::decode).consumerMainThread(AdminSupportPacket::handle).add();
        CHANNEL.messageBuilder(AdminSupportEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminSupportEditPacket::encode).decoder(AdminSupportEditPacket::decode).consumerMainThread(AdminSupportEditPacket::handle).add();

        // Five client-bound talk packets take ids 52 to 56. TalkLinePacket writes its line through
        // TalkViewPacket.Entry's own encode.
        CHANNEL.messageBuilder(TalkStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TalkStatePacket::encode).decoder(TalkStatePacket::decode).consumerMainThread(TalkStatePacket::handle).add();
        CHANNEL.messageBuilder(TalkPopupPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TalkPopupPacket::encode).decoder(TalkPopupPacket::decode).consumerMainThread(TalkPopupPacket::handle).add();
        CHANNEL.messageBuilder(TalkViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TalkViewPacket::encode).decoder(TalkViewPacket::decode).consumerMainThread(TalkViewPacket::handle).add();
        CHANNEL.messageBuilder(TalkLinePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TalkLinePacket::encode).decoder(TalkLinePacket::decode).consumerMainThread(TalkLinePacket::handle).add();
        CHANNEL.messageBuilder(TalkAnswerPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TalkAnswerPacket::encode).decoder(TalkAnswerPacket::decode).consumerMainThread(TalkAnswerPacket::handle).add();
        // TalkActionPacket is the last registration, with id 57, and the only server-bound talk
        // packet. A packet appended after it takes id 58 and leaves every existing id unchanged.
        CHANNEL.messageBuilder(TalkActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TalkActionPacket::encode).decoder(TalkActionPacket::decode).consumerMainThread(TalkActionPacket::handle).add();
    }

    /**
     * Uses the client's connection to the server, so it belongs in client-side code. The object
     * must be an instance of a class registered above for CHANNEL to find its id and encoder.
     */
    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Targets a single player's connection through PacketDistributor.PLAYER, whose supplier yields
     * the player passed in. Meant for the client-bound packets above, sent from the server.
     */
    public static void sendTo(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
