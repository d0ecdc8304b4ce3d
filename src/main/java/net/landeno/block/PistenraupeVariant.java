/*
 * Pairs each blade size with its two style profiles and hands one out by style.
 */
package net.landeno.block;

/** Blade size; each variant holds one blade profile per style. */
public enum PistenraupeVariant {
    SMALL(new PistenraupeBladeProfile(0.125f, 1.125f, 0.938f, 0.625f),
        new PistenraupeBladeProfile(0.000f, 1.000f, 0.813f, 0.500f)),
    LARGE(new PistenraupeBladeProfile(-0.875f, 1.125f, 0.938f, 0.625f),
        new PistenraupeBladeProfile(0.000f, 2.000f, 1.813f, 0.500f));

    private final PistenraupeBladeProfile vehicleProfile;
    private final PistenraupeBladeProfile pistenraupeProfile;

    /**
     * The first argument is the VEHICLE profile; the second serves every other style, here
     * PISTENRAUPE.
     */
    PistenraupeVariant(PistenraupeBladeProfile vehicleProfile,
                       PistenraupeBladeProfile pistenraupeProfile) {
        this.vehicleProfile = vehicleProfile;
        this.pistenraupeProfile = pistenraupeProfile;
    }

    public PistenraupeBladeProfile profile(PistenraupeStyle style) {
        return style == PistenraupeStyle.VEHICLE ? vehicleProfile : pistenraupeProfile;
    }
}
