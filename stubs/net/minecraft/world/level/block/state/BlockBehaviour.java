// Stand-in for Minecraft's BlockBehaviour (net.minecraft.world.level.block.state): the overridable block hooks
// with the game's defaults, the block Properties, and the state base that forwards to them.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    public BlockBehaviour(Properties properties) { this.properties = properties; this.hasCollision = properties.hasCollision; }

    protected abstract Block asBlock();

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(state, level, pos, context); }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem()));
    }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public static class Properties {
        public boolean hasCollision = true, canOcclude = true, isRandomlyTicking, replaceable, dynamicShape, requiresCorrectToolForDrops, isAir;
        public boolean forceSolidOn, forceSolidOff;
        public float destroyTime, explosionResistance;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public MapColor mapColor = MapColor.NONE;
        public SoundType soundType = SoundType.STONE;
        public PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Minecraft's default is blocksMotion() combined with a full-block collision shape, not
         * canOcclude(), so view blocking can differ in this stub for non-occluding solid blocks.
         */
        public StatePredicate isViewBlocking = (s, l, p) -> s.canOcclude();

        public static Properties of() { return new Properties(); }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties forceSolidOff() { forceSolidOff = true; return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties strength(float s) { return strength(s, s); }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties isViewBlocking(StatePredicate p) { isViewBlocking = p; return this; }
        public Properties air() { isAir = true; return this; }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState asState();
        private BlockBehaviour b() { return owner; }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(owner, tag); }
        public boolean is(net.minecraft.resources.ResourceKey<Block> key) { return key.location().equals(BuiltInRegistries.BLOCK.getKey(owner)); }
        public boolean isAir() { return owner.properties.isAir; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        // Forced either way by the properties, else solid when it has collision (the game measures the shape).
        public boolean isSolid() { return owner.properties.forceSolidOn || !owner.properties.forceSolidOff && owner.hasCollision && !isAir(); }
        /**
         * Minecraft also excludes cobweb and bamboo sapling here; this stub returns isSolid() for
         * every block.
         */
        public boolean blocksMotion() { return isSolid(); }
        public boolean canBeReplaced() { return owner.properties.replaceable; }
        public boolean canBeReplaced(BlockPlaceContext context) { return b().canBeReplaced(asState(), context); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public SoundType getSoundType() { return owner.properties.soundType; }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return b().getShape(asState(), level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return b().getCollisionShape(asState(), level, pos, ctx); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return b().getVisualShape(asState(), level, pos, ctx); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs()); }
        /**
         * The face is ignored in this stub: only a full-cube collision shape counts, whereas
         * Minecraft checks the support shape of the given face.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return b().useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return b().useWithoutItem(asState(), level, hit.getBlockPos(), player, hit); }
        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { b().onPlace(asState(), level, pos, old, moved); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { b().onRemove(asState(), level, pos, newState, moved); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean moved) { b().neighborChanged(asState(), level, pos, neighborBlock, neighborPos, moved); }
        public BlockState updateShape(Direction dir, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return b().updateShape(asState(), dir, neighborState, level, pos, neighborPos); }
        // Tells the six neighbours this state changed, as the game does after a setBlock without UPDATE_KNOWN_SHAPE.
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // Direction.values() runs down, up, north, south, west, east; Minecraft updates
            // neighbours in the order west, east, north, south, down, up, so side effects here can
            // occur in a different order.
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState ns = level.getBlockState(np);
                BlockState updated = ns.updateShape(d.getOpposite(), asState(), level, np, pos);
                Block.updateOrDestroy(ns, updated, level, np, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft);
            }
        }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { b().tick(asState(), level, pos, random); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return b().getSignal(asState(), level, pos, dir); }
        public boolean hasAnalogOutputSignal() { return b().hasAnalogOutputSignal(asState()); }
        public BlockState rotate(Rotation rotation) { return b().rotate(asState(), rotation); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return b().canSurvive(asState(), level, pos); }
        @Nullable @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof EntityBlock eb ? eb.getTicker(level, asState(), type) : null;
        }
        // NeoForge's IBlockStateExtension: removes the block when a player breaks it.
        public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, net.minecraft.world.level.material.FluidState fluid) {
            return owner.onDestroyedByPlayer(asState(), level, pos, player, willHarvest, fluid);
        }
    }
}
