/*
 * Registers the mod's blocks through the shared Create Registrate instance, each as a static
 * BlockEntry built while this class initializes. Some entries also get a block item through
 * item(...).build(). Others get none: the gondola, the chain lift motor, both groomed snow blocks
 * and the ponder wheel. Calling register() once during mod setup loads the class and so runs every
 * registration. Other code then resolves blocks through each entry's get(), as
 * isTobogganTrackAnchor does.
 */
package net.landeno.block;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.landeno.LandenoMod;
import net.landeno.item.GondolaSensorItem;
import net.landeno.item.RodelbahnItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class ModBlocks {

    /**
     * Every entry below is chained off this single shared registrate, so LandenoMod.REGISTRATE
     * must already be set when this class initializes.
     */
    private static final CreateRegistrate REGISTRATE = LandenoMod.REGISTRATE;

    /**
     * There is no .item() call here, so no block item is registered for the gondola, unlike
     * SEILBAHN_RAD below.
     */
    public static final BlockEntry<GondolaBlock> GONDOLA = REGISTRATE
        .block("gondola", GondolaBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .register();

    public static final BlockEntry<SeilbahnRadBlock> SEILBAHN_RAD = REGISTRATE
        .block("seilbahn_rad", SeilbahnRadBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .item(BlockItem::new).build()
        .register();

    public static final BlockEntry<CablewaySupportBlock> CABLEWAY_SUPPORT = REGISTRATE
        .block("cableway_support", CablewaySupportBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .item(BlockItem::new).build()
        .register();

    public static final BlockEntry<TobogganTrackAnchorBlock> SOMMERRODELBAHN_STRECKENPFEILER = REGISTRATE
        .block("sommerrodelbahnstreckenpfeiler", TobogganTrackAnchorBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .item(BlockItem::new).build()
        .register();

    public static final BlockEntry<TobogganChainLiftMotorBlock> SOMMERRODELBAHN_KETTENLIFT_MOTOR = REGISTRATE
        .block("sommerrodelbahnkettenliftmotor", TobogganChainLiftMotorBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .register();

    /**
     * Light level follows the POWERED state, 12 while powered and 0 otherwise. noCollission lets
     * entities pass through the sensor, and its item is GondolaSensorItem rather than a plain
     * BlockItem.
     */
    public static final BlockEntry<GondolaSensorBlock> GONDELRODELBAHNSENSOR = REGISTRATE
        .block("gondelrodelbahnsensor", GondolaSensorBlock::new)
        .properties(p -> BlockBehaviour.Properties.of()
            .noOcclusion()
            .noCollission()
            .lightLevel(state -> state.getValue(GondolaSensorBlock.POWERED) ? 12 : 0))
        .item(GondolaSensorItem::new).build()
        .register();

    /**
     * Both crawler entries use PistenraupeBlock and differ only in the variant passed to its
     * constructor. dynamicShape stops Minecraft from caching the collision shape per block state.
     */
    public static final BlockEntry<PistenraupeBlock> PISTENRAUPE = REGISTRATE
        .block("pistenraupe", p -> new PistenraupeBlock(p, PistenraupeVariant.SMALL))
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion().dynamicShape())
        .item(BlockItem::new).build()
        .register();

    public static final BlockEntry<PistenraupeBlock> PISTENRAUPE_V2 = REGISTRATE
        .block("pistenraupe_v2", p -> new PistenraupeBlock(p, PistenraupeVariant.LARGE))
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion().dynamicShape())
        .item(BlockItem::new).build()
        .register();

    public static final BlockEntry<HeckfraeseBlock> HECKFRAESE = REGISTRATE
        .block("heckfraese", HeckfraeseBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion().dynamicShape())
        .item(BlockItem::new).build()
        .register();

    /**
     * The layered snow blocks view only at the full 8 layers and receives random ticks. It breaks
     * when a piston pushes it, and forceSolidOff keeps it from counting as solid.
     */
    public static final BlockEntry<GroomedSnowLayerBlock> GROOMED_SNOW = REGISTRATE
        .block("groomed_snow", GroomedSnowLayerBlock::new)
        .properties(p -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW)
            .replaceable().forceSolidOff().randomTicks().strength(0.1f)
            .requiresCorrectToolForDrops()
            .sound(SoundType.SNOW)
            .isViewBlocking((state, level, pos) -> state.getValue(SnowLayerBlock.LAYERS) >= 8)
            .pushReaction(PushReaction.DESTROY))
        .register();

    public static final BlockEntry<GroomedSnowBlock> GROOMED_SNOW_BLOCK = REGISTRATE
        .block("groomed_snow_block", GroomedSnowBlock::new)
        .properties(p -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW)
            .requiresCorrectToolForDrops().strength(0.2F)
            .sound(SoundType.SNOW))
        .register();

    /**
     * A plain Block with no item and no behaviour of its own.
     */
    public static final BlockEntry<Block> PONDER_SEILBAHN_RAD = REGISTRATE
        .block("ponder_seilbahn_rad", Block::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .register();

    public static final BlockEntry<RodelbahnBlock> RODELBAHN = REGISTRATE
        .block("rodelbahn", RodelbahnBlock::new)
        .properties(p -> BlockBehaviour.Properties.of().noOcclusion())
        .item(RodelbahnItem::new).build()
        .register();

    /**
     * The empty body is deliberate: calling it forces class loading, which runs every static
     * initializer above, so it must be called early in mod setup.
     */
    public static void register() {
        // Triggers static initialization
    }

    /**
     * Returns true for either toboggan anchor block, the track pillar or the chain lift motor.
     * Because it resolves the entries with get(), it only works after registration has run.
     */
    public static boolean isTobogganTrackAnchor(BlockState state) {
        return state.is(SOMMERRODELBAHN_STRECKENPFEILER.get())
            || state.is(SOMMERRODELBAHN_KETTENLIFT_MOTOR.get());
    }
}
