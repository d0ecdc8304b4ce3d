// Stand-in for Minecraft's BlockPlaceContext (net.minecraft.world.item.context): where a block would go:
// the clicked block if it can be replaced, otherwise the block in front of the clicked face.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.level(), player, hand, stack, hit); }
    public BlockPlaceContext(UseOnContext c) { this(c.getLevel(), c.getPlayer(), c.getHand(), c.getItemInHand(), c.getHitResult()); }
    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        relativePos = hit.getBlockPos().relative(hit.getDirection());
        replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }

    public static BlockPlaceContext at(BlockPlaceContext c, BlockPos pos, Direction face) {
        return new BlockPlaceContext(c.getLevel(), c.getPlayer(), c.getHand(), c.getItemInHand(),
            new BlockHitResult(new net.minecraft.world.phys.Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5, pos.getZ() + 0.5 + face.getStepZ() * 0.5), face, pos, false));
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
    public boolean replacingClickedOnBlock() { return replaceClicked; }
    public Direction getNearestLookingDirection() { return Direction.orderedByNearest(getPlayer() == null ? 0 : getPlayer().getYRot(), getPlayer() == null ? 0 : getPlayer().getXRot())[0]; }
    public Direction getNearestLookingVerticalDirection() { return getPlayer() != null && getPlayer().getXRot() < 0 ? Direction.UP : Direction.DOWN; }
    public Direction[] getNearestLookingDirections() {
        if (getPlayer() == null) return Direction.values();
        Direction[] ds = Direction.orderedByNearest(getPlayer().getYRot(), getPlayer().getXRot());
        if (replaceClicked) return ds;
        Direction face = getClickedFace().getOpposite();
        java.util.List<Direction> out = new java.util.ArrayList<>(java.util.List.of(ds));
        out.remove(face); out.add(0, face);
        return out.toArray(Direction[]::new);
    }
}
