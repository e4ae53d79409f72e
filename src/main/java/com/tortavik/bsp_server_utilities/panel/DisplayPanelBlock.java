/*
 * Defines a wall-mounted panel block whose state records its facing and which of its four in-plane
 * neighbours are panels with the same facing. connected recomputes those four flags on placement
 * and on every neighbour update. Placing or removing a panel calls PanelShape.sync so the joined
 * wall is reworked. Each panel gets a block entity holding its settings, and placement records the
 * placer's name there. Breaking and editing both go through Perms.canEdit, and a permitted click
 * by a server player opens the editor through PanelEditing.open.
 */
package com.tortavik.bsp_server_utilities.panel;

import com.tortavik.bsp_server_utilities.access.Perms;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A flat, wall-mounted display panel. Panels that touch and share the same facing join into
 * a single display.
 *
 * <p>The shape is just one thin slab against the wall.
 */
public class DisplayPanelBlock extends BaseEntityBlock {

    /**
     * UP and DOWN reuse shared state properties, while LEFT and RIGHT are made here. All four
     * start false and hold whether the neighbour on that side joins this panel.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty UP = BlockStateProperties.f_61366_;
    public static final BooleanProperty DOWN = BlockStateProperties.f_61367_;
    /** "left"/"right" are relative to the face — what you see when you stand in front of it. */
    public static final BooleanProperty LEFT = BooleanProperty.m_61465_("left");
    public static final BooleanProperty RIGHT = BooleanProperty.m_61465_("right");

    /**
     * Each shape is a slab 3 units thick spanning the full 16 by 16 face. NORTH fills z 13 to 16,
     * SOUTH z 0 to 3, WEST x 13 to 16 and EAST x 0 to 3.
     */
    private static final VoxelShape NORTH = Block.m_49796_(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SOUTH = Block.m_49796_(0, 0, 0, 16, 16, 3);
    private static final VoxelShape WEST = Block.m_49796_(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST = Block.m_49796_(0, 0, 0, 3, 16, 16);

    public DisplayPanelBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(2.5F, 3_600_000.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK));
        // The default state is a lone panel facing NORTH with no joins; placement overwrites the
        // facing and recomputes the joins.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(UP, false)
                .m_61124_(DOWN, false)
                .m_61124_(LEFT, false)
                .m_61124_(RIGHT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Every property this class sets must be registered here, or the state could not hold it.
        b.m_61104_(FACING, UP, DOWN, LEFT, RIGHT);
    }

    /** Recompute which neighbours this panel has joined up with. */
    public static BlockState connected(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        // LEFT looks in the reverse of the right direction from PanelShape.right, so both sides
        // are measured in the face's frame. Each flag is true only when PanelShape.isPanel accepts
        // that neighbour with this same facing.
        Direction right = PanelShape.right(facing);
        return state
                .m_61124_(UP, PanelShape.isPanel(level, pos.m_7494_(), facing))
                .m_61124_(DOWN, PanelShape.isPanel(level, pos.m_7495_(), facing))
                .m_61124_(RIGHT, PanelShape.isPanel(level, pos.m_121945_(right), facing))
                .m_61124_(LEFT, PanelShape.isPanel(level, pos.m_121945_(right.m_122424_()), facing));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The facing is the reverse of the context direction, and the joins are worked out at once
        // against blocks already in place.
        BlockState state = m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
        return connected(state, ctx.m_43725_(), ctx.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // All four joins are recomputed whichever neighbour changed, because the change direction
        // is not used.
        return connected(state, level, pos);
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // Any facing other than SOUTH, WEST or EAST uses the NORTH slab.
            default -> NORTH;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DisplayPanelBlockEntity(pos, state);
    }

    /** The panel remembers the name of the player who placed it. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.m_6402_(level, pos, state, by, stack);
        // The name is recorded only when level.f_46443_ is false, a panel block entity is present
        // and the placer is a Player. Otherwise the settings keep whatever placedBy they already
        // had.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof DisplayPanelBlockEntity be
                && by instanceof Player p) {
            be.setSettings(be.settings().withPlacedBy(p.m_36316_().getName()));
        }
    }

    /** A new frame bonds itself to anything it now touches, with the same face. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // Only a block that was not already a panel syncs, so a state change on an existing panel,
        // such as a join flag flipping, does not start another sync.
        if (!level.f_46443_ && !old.m_60713_(this)) {
            PanelShape.sync(level, pos, state.m_61143_(FACING));
        }
    }

    /** Pulling one frame out reflows the rest of the wall. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        super.m_6810_(state, level, pos, next, moving);
        // This runs only when the panel is being replaced by a different block. Each of the four
        // in-plane neighbours that is still a same-facing panel is resynced, so every remaining
        // piece of the wall is reworked from its own side.
        if (!level.f_46443_ && !next.m_60713_(this)) {
            Direction facing = state.m_61143_(FACING);
            Direction right = PanelShape.right(facing);
            for (BlockPos n : new BlockPos[]{pos.m_7494_(), pos.m_7495_(), pos.m_121945_(right), pos.m_121945_(right.m_122424_())}) {
                if (PanelShape.isPanel(level, n, facing)) {
                    PanelShape.sync(level, n, facing);
                }
            }
        }
    }

    /** Whether the player may break or edit panels. */
    public static boolean mayUse(Player player) {
        // Server players are judged by Perms.canEdit, and any other player falls back to
        // m_20310_(2).
        return player instanceof ServerPlayer sp ? Perms.canEdit(sp) : player.m_20310_(2);
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A speed of 0 means players without edit rights make no progress breaking the panel;
        // PanelGuard also cancels the break itself.
        return mayUse(player) ? super.m_5880_(state, player, level, pos) : 0.0F;
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer sp)) {
            // Players other than ServerPlayer only get SUCCESS or PASS from mayUse and open
            // nothing. The editor opens only from the ServerPlayer branch below.
            return mayUse(player) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!Perms.canEdit(sp)) {
            return InteractionResult.PASS;
        }
        PanelEditing.open(sp, pos, state);
        return InteractionResult.CONSUME;
    }
}
