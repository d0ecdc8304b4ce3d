/*
 * Declares the mod's block entity types through the shared Registrate instance. Each type is tied
 * to the blocks allowed to host it, and most also get a client renderer or instanced visual. All
 * entries are static finals, so they are built when the class is first initialized. LandenoMod
 * triggers that by calling the empty register() after ModBlocks.register().
 */
package net.landeno;

import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.landeno.block.CablewaySupportBlockEntity;
import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.block.HeckfraeseBlockEntity;
import net.landeno.block.ModBlocks;
import net.landeno.block.PistenraupeBlockEntity;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.block.TobogganTrackAnchorBlockEntity;
import net.landeno.client.CablewaySupportRenderer;
import net.landeno.client.CablewayWheelVisual;
import net.landeno.client.HeckfraeseRenderer;
import net.landeno.client.PistenraupeRenderer;
import net.landeno.client.SeilbahnRadRenderer;
import net.landeno.client.TobogganTrackAnchorRenderer;

public class AllBlockEntityTypes {
    public static final BlockEntityEntry<GondolaBlockEntity> GONDOLA =
            LandenoMod.REGISTRATE.<GondolaBlockEntity>blockEntity("gondola", GondolaBlockEntity::new)
                    .validBlock(ModBlocks.GONDOLA)
                    .register();

    public static final BlockEntityEntry<GondolaSensorBlockEntity> GONDOLA_SENSOR =
            LandenoMod.REGISTRATE.<GondolaSensorBlockEntity>blockEntity("gondola_sensor", GondolaSensorBlockEntity::new)
                    .validBlock(ModBlocks.GONDELRODELBAHNSENSOR)
                    .register();

    /**
     * The wheel gets both a Flywheel visual and a classic renderer. The nested suppliers mean the
     * client classes are only referenced when Registrate invokes the outer supplier, not while
     * this class initializes.
     */
    public static final BlockEntityEntry<SeilbahnRadBlockEntity> SEILBAHN_RAD =
            LandenoMod.REGISTRATE.<SeilbahnRadBlockEntity>blockEntity("seilbahn_rad", SeilbahnRadBlockEntity::new)
                    .visual(() -> CablewayWheelVisual::new)
                    .validBlock(ModBlocks.SEILBAHN_RAD)
                    .renderer(() -> SeilbahnRadRenderer::new)
                    .register();

    public static final BlockEntityEntry<CablewaySupportBlockEntity> CABLEWAY_SUPPORT =
            LandenoMod.REGISTRATE.<CablewaySupportBlockEntity>blockEntity("cableway_support", CablewaySupportBlockEntity::new)
                    .validBlock(ModBlocks.CABLEWAY_SUPPORT)
                    .renderer(() -> CablewaySupportRenderer::new)
                    .register();

    /**
     * One type serves two blocks, the track pillar and the chain-lift motor, so both use the same
     * entity class and renderer. Each validBlock call adds one more accepted block.
     */
    public static final BlockEntityEntry<TobogganTrackAnchorBlockEntity> TOBOGGAN_TRACK_ANCHOR =
            LandenoMod.REGISTRATE.<TobogganTrackAnchorBlockEntity>blockEntity(
                            "toboggan_track_anchor",
                            TobogganTrackAnchorBlockEntity::new
                    )
                    .validBlock(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER)
                    .validBlock(ModBlocks.SOMMERRODELBAHN_KETTENLIFT_MOTOR)
                    .renderer(() -> TobogganTrackAnchorRenderer::new)
                    .register();

    /**
     * The original and the V2 crawler blocks both map to this single type and share one renderer.
     */
    public static final BlockEntityEntry<PistenraupeBlockEntity> PISTENRAUPE =
            LandenoMod.REGISTRATE.<PistenraupeBlockEntity>blockEntity("pistenraupe", PistenraupeBlockEntity::new)
                    .validBlock(ModBlocks.PISTENRAUPE)
                    .validBlock(ModBlocks.PISTENRAUPE_V2)
                    .renderer(() -> PistenraupeRenderer::new)
                    .register();

    public static final BlockEntityEntry<HeckfraeseBlockEntity> HECKFRAESE =
            LandenoMod.REGISTRATE.<HeckfraeseBlockEntity>blockEntity("heckfraese", HeckfraeseBlockEntity::new)
                    .validBlock(ModBlocks.HECKFRAESE)
                    .renderer(() -> HeckfraeseRenderer::new)
                    .register();

    /**
     * The body is empty. Calling it forces class initialization, which runs the static builders
     * above in the order they are declared.
     */
    public static void register() {
    }
}
