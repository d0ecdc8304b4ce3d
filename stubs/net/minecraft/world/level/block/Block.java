// Stand-in for Minecraft's Block (net.minecraft.world.level.block): a block type with its states and the hooks
// the game calls on placement and removal.
package net.minecraft.world.level.block;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8, UPDATE_KNOWN_SHAPE = 16,
        UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable private String descriptionId;
    @Nullable Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    // Pixel units (0..16) to a block-local shape.
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // Applies a neighbour's new shape state: air destroys, anything else is set.
    public static void updateOrDestroy(BlockState old, BlockState updated, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        if (updated == old) return;
        if (updated.isAir()) { if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft); }
        else level.setBlock(pos, updated, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
    }

    // Lifts entities that the new state's shape would enclose so they stand on its top.
    public static BlockState pushEntitiesUp(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos) {
        if (!(level instanceof Level l)) return newState;
        // oldState is ignored, so the whole new shape counts, where the game lifts only by the
        // part the old shape did not fill.
        VoxelShape shape = newState.getCollisionShape(level, pos);
        if (shape.isEmpty()) return newState;
        net.minecraft.world.phys.AABB box = shape.move(pos.getX(), pos.getY(), pos.getZ()).bounds();
        for (net.minecraft.world.entity.Entity e : l.getEntities((net.minecraft.world.entity.Entity) null, box)) {
            double lift = box.maxY - e.getY();
            if (lift > 0) e.teleportTo(e.getX(), e.getY() + lift + 1.0E-7, e.getZ());
        }
        return newState;
    }

    @Override protected Block asBlock() { return this; }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}
    /**
     * Only returns the state; the game also shows the break particles and sends a game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}
    /**
     * Empty here, while the game awards the mined stat, adds exhaustion and drops the block's
     * loot.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {}
    // NeoForge: called by the game mode when a player breaks the block; removes it.
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    @Override public Item asItem() {
        if (item == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            Item byId = id == null ? null : BuiltInRegistries.ITEM.get(id);
            if (byId instanceof net.minecraft.world.item.BlockItem bi && bi.getBlock() == this) item = byId;
        }
        return item == null ? Items.AIR : item;
    }
    public void setItem(Item item) { this.item = item; }
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            return id == null ? "block.unregistered" : (descriptionId = id.toLanguageKey("block"));
        }
        return descriptionId;
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this); return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}"; }
}
