package net.landeno.block;

public record PistenraupeBladeProfile(
    float bottomY,
    float topY,
    float wingTopY,
    float pivotY
) {

    /**
     * Collision starts 0.325 above the visual bottom so the blade does not collide with the ground
     * it rides over.
     */
    public float collisionBottomY() {
        return bottomY + 0.325f;
    }

    public float height() {
        return topY - bottomY;
    }

    // Snow layers held by a pile of the blade's height across the full blade width.
    public int maxSnow() {
        float h = height();
        return Math.round(
            8f
            * h * h
            * PistenraupeBladeGeometry.SLOPE_DEPTH_PER_HEIGHT
            * (2f * PistenraupeBladeGeometry.HALF_WIDTH)
            * PistenraupeBladeGeometry.SHAPE_VOLUME_FACTOR
        );
    }
}
