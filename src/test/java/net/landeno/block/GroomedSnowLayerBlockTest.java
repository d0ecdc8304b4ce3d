/*
 * Checks that the groomed snow's AXIS property turns with the block: a quarter turn swaps X and Z,
 * a half turn keeps the axis, and the layer count survives rotation.
 */
package net.landeno.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class GroomedSnowLayerBlockTest {

    @Test
    void quarterTurnsSwapTheAxisHalfTurnsKeepItAndLayersStay() {
        // The default state lies along Z. Five layers are set so the final assertion can show that
        // the count is kept.
        BlockState alongZ = new GroomedSnowLayerBlock(BlockBehaviour.Properties.of()).defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, 5);
        BlockState alongX = alongZ.setValue(GroomedSnowLayerBlock.AXIS, Direction.Axis.X);

        assertEquals(Direction.Axis.Z, alongZ.getValue(GroomedSnowLayerBlock.AXIS));
        assertEquals(Direction.Axis.X, alongZ.rotate(Rotation.CLOCKWISE_90).getValue(GroomedSnowLayerBlock.AXIS));
        assertEquals(Direction.Axis.Z, alongX.rotate(Rotation.COUNTERCLOCKWISE_90).getValue(GroomedSnowLayerBlock.AXIS));
        assertEquals(Direction.Axis.Z, alongZ.rotate(Rotation.CLOCKWISE_180).getValue(GroomedSnowLayerBlock.AXIS));
        assertEquals(Direction.Axis.X, alongX.rotate(Rotation.CLOCKWISE_180).getValue(GroomedSnowLayerBlock.AXIS));
        assertEquals(5, alongZ.rotate(Rotation.CLOCKWISE_90).getValue(SnowLayerBlock.LAYERS));
    }
}
