/*
 * Replaces vanilla's per-column precipitation tick wherever the block at the column's
 * motion-blocking heightmap position is a GroomedSnowLayerBlock. Other columns return early and
 * vanilla runs unchanged. During rain in a biome cold enough to snow, the layer count grows by
 * one, capped by the snow accumulation game rule and by 8.
 */
package net.landeno.mixin;

import net.landeno.block.GroomedSnowLayerBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelSnowfallMixin {
	@Inject(method = "tickPrecipitation", at = @At("HEAD"), cancellable = true)
	private void landeno$snowfallOnGroomedSnow(BlockPos pos, CallbackInfo callback) {
		ServerLevel level = (ServerLevel) (Object) this;
		BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
		BlockState state = level.getBlockState(top);

		if (!(state.getBlock() instanceof GroomedSnowLayerBlock)) {
			return;
		}

		if (level.isRaining()) {
			int accumulation = level.getGameRules().getInt(GameRules.RULE_SNOW_ACCUMULATION_HEIGHT);
			Biome biome = level.getBiome(top).value();
			int layers = state.getValue(SnowLayerBlock.LAYERS);

			// Example: rule 3 and layers 2 gives a block of 3 layers. At 3 layers, 3 < 3 fails and
			// nothing grows. A rule of 0 disables growth. Math.min keeps the target within the
			// 8-layer maximum.
			if (accumulation > 0 && biome.coldEnoughToSnow(top) && layers < Math.min(accumulation, 8)) {
				// The grown state is plain Blocks.SNOW, not the groomed block, so the first added
				// layer turns the column into ordinary snow.
				BlockState grown = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers + 1);
				// Called before the block changes, so entities on the thinner layer are lifted
				// onto the taller shape instead of being left inside it.
				Block.pushEntitiesUp(state, grown, level, top);
				level.setBlockAndUpdate(top, grown);
			}
		}

		// Cancelled even when no layer was added, so no vanilla precipitation logic runs for a
		// groomed column.
		callback.cancel();
	}
}
