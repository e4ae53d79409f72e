// Stand-in for Minecraft's BlockState: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        return block.properties().isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(v);
    }

    /** setValue: the state with this one value changed */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return definition.state(next);
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    /** getPistonPushReaction */
    public PushReaction m_60811_() {
        return block.properties().pushReaction();
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    /** getFluidState: the stand-in has no fluids */
    public FluidState m_60819_() {
        return FluidState.EMPTY;
    }

    /** isSolid: a colliding, occluding block */
    public boolean m_280555_() {
        // Solidity here comes only from the collision and occlusion flags. Minecraft also judges
        // it from the size of the block's collision shape, so a small colliding block can be solid
        // here and not there.
        return !m_60795_() && block.properties().hasCollision() && block.properties().canOcclude();
    }

    /** getDestroyProgress */
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
        return block.m_5880_(this, player, level, pos);
    }

    public RenderShape getRenderShape() {
        return block.m_7514_(this);
    }

    /** The block's answer to a neighbour change on the side dir (what Level calls for each neighbour). */
    public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return block.m_7417_(this, dir, neighbour, level, pos, neighbourPos);
    }

    /** Called by Level after this state was set where old was. */
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) {
        block.m_6807_(this, level, pos, old, moving);
    }

    /** Called by Level when this state is replaced by next. */
    public void onRemove(Level level, BlockPos pos, BlockState next, boolean moving) {
        block.m_6810_(this, level, pos, next, moving);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            values.forEach((p, v) -> j.add(p.getName() + "=" + name(p, v)));
            s.append(j);
        }
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }
}
