/*
 * Builds a Ponder tutorial scene, with German on-screen text, that walks through placing two
 * cableway wheels, linking them with cable, adding a gondola, driving it and disconnecting it. It
 * lays a checkered floor, clears the wheel and motor spots, then shows supports and blocks step by
 * step, with timed text and control hints between keyframes. The real wheel blocks get their links
 * and kinetic speed set, while separately placed wheel sections are shown at the same spots and
 * rotated for the visible spin. The gondola is an independent section, so it can be moved along
 * the cable and dropped at the end.
 */
package net.landeno.ponder;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.item.ModItems;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Only holds static scene code; the private constructor blocks instances.
 */
public final class LandenoPonderScenes {
	private static final BlockPos LOWER_WHEEL = new BlockPos(15, 4, 4);
	private static final BlockPos UPPER_WHEEL = new BlockPos(0, 6, 4);
	private static final BlockPos MOTOR = new BlockPos(15, 5, 4);
	private static final BlockPos GONDOLA = new BlockPos(8, 4, 6);
	/**
	 * Spots where the visible wheel sections are first placed before showStaticWheel shifts them
	 * onto LOWER_WHEEL and UPPER_WHEEL.
	 */
	private static final BlockPos LOWER_WHEEL_SOURCE = new BlockPos(7, 7, 0);
	private static final BlockPos UPPER_WHEEL_SOURCE = new BlockPos(7, 7, 8);

	private LandenoPonderScenes() {}

	public static void cablewayBasics(SceneBuilder builder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(builder);
		scene.title("cableway_basics", "Eine Seilbahn bauen");
		scene.configureBasePlate(-2, -6, 20);
		scene.scaleSceneView(0.45F);
		scene.removeShadow();

		// Checkerboard of 16 by 9 blocks at y=0: even x+z gives snow, odd gives light gray
		// concrete, so (0,0) is snow and (1,0) is concrete.
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 9; z++) {
				scene.world().setBlock(new BlockPos(x, 0, z),
					(x + z) % 2 == 0 ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
					false);
			}
		}

		scene.showBasePlate();
		scene.idle(10);
		// Clears the motor and wheel spots, so the supports shown next do not reveal blocks that
		// the scene places later.
		scene.world().setBlock(MOTOR, Blocks.AIR.defaultBlockState(), false);
		scene.world().setBlock(LOWER_WHEEL, Blocks.AIR.defaultBlockState(), false);
		scene.world().setBlock(UPPER_WHEEL, Blocks.AIR.defaultBlockState(), false);
		scene.addKeyframe();

		// Column at x=15, y 1 to 5, across z 0 to 8, which contains both MOTOR and LOWER_WHEEL,
		// still air at this point.
		Selection lowerSupport = util.select().fromTo(15, 1, 0, 15, 5, 8);
		scene.world().showSection(lowerSupport, Direction.DOWN);
		scene.overlay().showText(70)
			.colored(PonderPalette.GREEN)
			.text("Platziere das erste Seilbahn-Rad auf einer stabilen Stütze.")
			.pointAt(util.vector().topOf(LOWER_WHEEL));
		scene.idle(75);

		scene.overlay().showControls(util.vector().topOf(LOWER_WHEEL), Pointing.DOWN, 40)
			.rightClick()
			.withItem(ModBlocks.SEILBAHN_RAD.asStack());
		scene.idle(12);
		scene.world().setBlock(LOWER_WHEEL, ModBlocks.SEILBAHN_RAD.get().defaultBlockState(), false);
		scene.world().showSection(util.select().position(LOWER_WHEEL), Direction.DOWN);
		// The real wheel keeps its block entity for the cable link, and this separate section is
		// the one rotated later.
		ElementLink<WorldSectionElement> lowerVisibleWheel = showStaticWheel(scene, util, LOWER_WHEEL_SOURCE, LOWER_WHEEL);
		scene.idle(33);
		scene.addKeyframe();

		Selection upperSupport = util.select().fromTo(0, 1, 0, 0, 7, 8);
		scene.world().showSection(upperSupport, Direction.DOWN);
		scene.overlay().showText(70)
			.colored(PonderPalette.GREEN)
			.text("Setze das zweite Rad auf eine höhere Stütze.")
			.pointAt(util.vector().topOf(UPPER_WHEEL));
		scene.idle(75);

		scene.overlay().showControls(util.vector().topOf(UPPER_WHEEL), Pointing.DOWN, 40)
			.rightClick()
			.withItem(ModBlocks.SEILBAHN_RAD.asStack());
		scene.idle(12);
		scene.world().setBlock(UPPER_WHEEL, ModBlocks.SEILBAHN_RAD.get().defaultBlockState(), false);
		scene.world().showSection(util.select().position(UPPER_WHEEL), Direction.DOWN);
		ElementLink<WorldSectionElement> upperVisibleWheel = showStaticWheel(scene, util, UPPER_WHEEL_SOURCE, UPPER_WHEEL);
		scene.idle(33);
		scene.addKeyframe();

		scene.overlay().showText(80)
			.colored(PonderPalette.BLUE)
			.text("Mit dem Seil beide Räder nacheinander rechtsklicken, um sie zu verbinden.")
			.pointAt(util.vector().topOf(LOWER_WHEEL));
		scene.idle(85);
		scene.overlay().showControls(util.vector().topOf(LOWER_WHEEL), Pointing.DOWN, 35)
			.rightClick()
			.withItem(ModItems.CABLE_ITEM.asStack());
		scene.idle(35);
		scene.overlay().showControls(util.vector().topOf(UPPER_WHEEL), Pointing.DOWN, 35)
			.rightClick()
			.withItem(ModItems.CABLE_ITEM.asStack());
		// Each wheel is linked to the other; both calls are needed so either side knows its
		// partner, and both are cleared again at the end.
		scene.world().modifyBlockEntity(LOWER_WHEEL, SeilbahnRadBlockEntity.class, wheel -> wheel.connectTo(UPPER_WHEEL));
		scene.world().modifyBlockEntity(UPPER_WHEEL, SeilbahnRadBlockEntity.class, wheel -> wheel.connectTo(LOWER_WHEEL));
		scene.idle(60);
		scene.addKeyframe();

		scene.overlay().showText(75)
			.colored(PonderPalette.GREEN)
			.text("Platziere den Gondelblock ungefähr mittig am Seil.")
			.pointAt(util.vector().topOf(GONDOLA));
		scene.idle(80);

		scene.overlay().showControls(util.vector().topOf(GONDOLA), Pointing.DOWN, 45)
			.rightClick()
			.withItem(ModItems.GONDOLA_ITEM.asStack());
		scene.idle(12);
		scene.world().setBlock(GONDOLA, ModBlocks.GONDOLA.get().defaultBlockState(), false);
		// Shown as an independent section so moveSection can slide it along the cable and later
		// drop it.
		ElementLink<WorldSectionElement> gondola = scene.world().showIndependentSectionImmediately(util.select().position(GONDOLA));
		scene.idle(38);
		scene.addKeyframe();

		scene.overlay().showText(80)
			.colored(PonderPalette.RED)
			.text("Verbinde ein Rad mit einer Create-Antriebsquelle, damit die Gondel fährt.")
			.pointAt(util.vector().topOf(MOTOR));
		scene.idle(85);
		scene.overlay().showControls(util.vector().topOf(MOTOR), Pointing.DOWN, 40)
			.rightClick()
			.withItem(AllBlocks.SHAFT.asStack());
		scene.idle(12);
		// The creative motor sits at (15,5,4), directly above LOWER_WHEEL at (15,4,4); facing DOWN
		// points its output at that wheel.
		scene.world().setBlock(MOTOR, AllBlocks.CREATIVE_MOTOR.getDefaultState()
			.setValue(BlockStateProperties.FACING, Direction.DOWN), false);
		scene.world().setKineticSpeed(util.select().position(MOTOR), 32);
		scene.world().setKineticSpeed(util.select().position(LOWER_WHEEL), 32);
		scene.world().setKineticSpeed(util.select().position(UPPER_WHEEL), 32);
		// Both visible wheels turn 180 degrees about the Y axis over 80 ticks, the same time the
		// gondola takes to travel.
		scene.world().rotateSection(lowerVisibleWheel, 0, -180, 0, 80);
		scene.world().rotateSection(upperVisibleWheel, 0, -180, 0, 80);
		// From (8,4,6) this carries the gondola to about (1.5,5,6), toward the higher wheel at
		// x=0.
		scene.world().moveSection(gondola, new Vec3(-6.5D, 1.0D, 0.0D), 80);
		scene.idle(78);
		scene.addKeyframe();

		scene.overlay().showText(85)
			.colored(PonderPalette.RED)
			.text("Zum Trennen Schleichen und mit dem Create-Schraubenschlüssel auf ein Rad rechtsklicken.")
			.pointAt(util.vector().topOf(LOWER_WHEEL));
		scene.idle(90);
		scene.overlay().showControls(util.vector().topOf(LOWER_WHEEL), Pointing.DOWN, 50)
			.rightClick()
			.whileSneaking()
			.withItem(AllItems.WRENCH.asStack());
		// Unlinks both wheels, mirroring the two connectTo calls.
		scene.world().modifyBlockEntity(LOWER_WHEEL, SeilbahnRadBlockEntity.class, SeilbahnRadBlockEntity::clearConnection);
		scene.world().modifyBlockEntity(UPPER_WHEEL, SeilbahnRadBlockEntity.class, SeilbahnRadBlockEntity::clearConnection);
		// Only the upper wheel's speed is reset here; the motor and lower wheel keep 32.
		scene.world().setKineticSpeed(util.select().position(UPPER_WHEEL), 0.0F);
		// The gondola drops 4 blocks once the cable is gone, onto the floor at y=1.
		scene.world().moveSection(gondola, new Vec3(0.0D, -4.0D, 0.0D), 25);
		scene.idle(45);
		scene.markAsFinished();
	}

	/**
	 * Places a ponder wheel block at the source spot, shows it as its own section, and shifts it
	 * by destination minus source in one tick. For LOWER_WHEEL_SOURCE to LOWER_WHEEL the shift is
	 * (15-7, 4-7, 4-0) = (8, -3, 4).
	 */
	private static ElementLink<WorldSectionElement> showStaticWheel(CreateSceneBuilder scene, SceneBuildingUtil util,
		BlockPos source, BlockPos destination) {
		scene.world().setBlock(source, ModBlocks.PONDER_SEILBAHN_RAD.get().defaultBlockState(), false);
		ElementLink<WorldSectionElement> wheel = scene.world().showIndependentSectionImmediately(util.select().position(source));
		scene.world().moveSection(wheel, new Vec3(
			destination.getX() - source.getX(),
			destination.getY() - source.getY(),
			destination.getZ() - source.getZ()
		), 1);
		return wheel;
	}
}
