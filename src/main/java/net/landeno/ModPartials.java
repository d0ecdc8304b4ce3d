/*
 * Holds Flywheel partial models, each built once as a static final from a path in the mod
 * namespace's block folder. register() is empty and is called from the mod constructor only to
 * force these fields to be created at startup. The lookup helpers return prebuilt models selected
 * by enum values instead of creating new ones per call.
 */
package net.landeno;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.landeno.block.CablewayWheelColor;
import net.landeno.block.PistenraupeStyle;
import net.landeno.block.PistenraupeVariant;
import net.minecraft.resources.ResourceLocation;

public class ModPartials {
    /**
     * The uncoloured wheel lives at landeno:block/seilbahn_rad. The coloured wheels follow the
     * seilbahn_rad_<color> pattern; for example, "red" gives landeno:block/seilbahn_rad_red.
     */
    public static final PartialModel SEILBAHN_RAD =
            PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/seilbahn_rad"));
    public static final PartialModel SEILBAHN_RAD_RED = wheelModel("red");
    public static final PartialModel SEILBAHN_RAD_BLUE = wheelModel("blue");
    public static final PartialModel SEILBAHN_RAD_GREEN = wheelModel("green");
    public static final PartialModel SEILBAHN_RAD_YELLOW = wheelModel("yellow");
    public static final PartialModel SEILBAHN_RAD_ORANGE = wheelModel("orange");
    public static final PartialModel SEILBAHN_RAD_PURPLE = wheelModel("purple");
    public static final PartialModel SEILBAHN_RAD_BLACK = wheelModel("black");
    public static final PartialModel SEILBAHN_RAD_WHITE = wheelModel("white");

    /**
     * This switch expression covers every enum constant and has no default. Adding a colour
     * constant therefore fails to compile until a matching case and model are added.
     */
    public static PartialModel seilbahnRad(CablewayWheelColor color) {
        return switch (color) {
            case RED -> SEILBAHN_RAD_RED;
            case BLUE -> SEILBAHN_RAD_BLUE;
            case GREEN -> SEILBAHN_RAD_GREEN;
            case YELLOW -> SEILBAHN_RAD_YELLOW;
            case ORANGE -> SEILBAHN_RAD_ORANGE;
            case PURPLE -> SEILBAHN_RAD_PURPLE;
            case BLACK -> SEILBAHN_RAD_BLACK;
            case WHITE -> SEILBAHN_RAD_WHITE;
        };
    }

    public static final PartialModel CABLEWAY_SUPPORT_ROLLERS =
            PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/cableway_support_rollers"));
    public static final PartialModel CABLEWAY_SUPPORT_BASE =
            PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/cableway_support_base"));
    public static final PartialModel TOBOGGAN_TRACK_ANCHOR =
            PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/sommerrodelbahnstreckenpfeiler_dynamic"));
    public static final PartialModel TOBOGGAN_TRACK_MOTOR =
            PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/sommerrodelbahnstreckenpfeilermotor"));

    /**
     * The three parts of one crawler model. pistenraupeModels derives them from a single name by
     * appending _base, _shaft and _extra.
     */
    public record PistenraupeModels(PartialModel base, PartialModel shaft, PartialModel extra) {
    }

    public static final PistenraupeModels PISTENRAUPE_SMALL_OLD = pistenraupeModels("pistenraupe_small_old");
    public static final PistenraupeModels PISTENRAUPE_SMALL_NEW = pistenraupeModels("pistenraupe_small_new");
    public static final PistenraupeModels PISTENRAUPE_LARGE_OLD = pistenraupeModels("pistenraupe_large_old");
    public static final PistenraupeModels PISTENRAUPE_LARGE_NEW = pistenraupeModels("pistenraupe_large_new");

    /**
     * The VEHICLE style selects the "old" models, and every other style selects the "new" ones.
     * Any variant other than SMALL falls to the large set. For example, (SMALL, VEHICLE) returns
     * PISTENRAUPE_SMALL_OLD, whose base is landeno:block/pistenraupe_small_old_base.
     */
    public static PistenraupeModels pistenraupe(PistenraupeVariant variant, PistenraupeStyle style) {
        boolean old = style == PistenraupeStyle.VEHICLE;
        if (variant == PistenraupeVariant.SMALL) {
            return old ? PISTENRAUPE_SMALL_OLD : PISTENRAUPE_SMALL_NEW;
        }
        return old ? PISTENRAUPE_LARGE_OLD : PISTENRAUPE_LARGE_NEW;
    }

    /**
     * The tiller parts reuse pistenraupePart, so they get the same block/ prefix but use full
     * names instead of the base/shaft/extra suffix scheme.
     */
    public static final PartialModel HECKFRAESE_BASE = pistenraupePart("heckfraese_base");
    public static final PartialModel HECKFRAESE_EXTRA1 = pistenraupePart("heckfraese_extra1");
    public static final PartialModel HECKFRAESE_EXTRA2 = pistenraupePart("heckfraese_extra2");

    private static PistenraupeModels pistenraupeModels(String name) {
        return new PistenraupeModels(
                pistenraupePart(name + "_base"),
                pistenraupePart(name + "_shaft"),
                pistenraupePart(name + "_extra")
        );
    }

    private static PartialModel pistenraupePart(String name) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/" + name));
    }

    public static final PartialModel GONDOLA_SENSOR_CLAMP =
            PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/gondola_sensor_clamp"));

    private static PartialModel wheelModel(String color) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "block/seilbahn_rad_" + color));
    }

    /**
     * The body is empty; calling it only triggers class initialization of the fields above.
     */
    public static void register() {
    }
}
