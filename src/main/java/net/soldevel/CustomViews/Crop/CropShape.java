package net.soldevel.CustomViews.Crop;

/**
 * Shape of the crop area.
 */
public enum CropShape {
    /**
     * CropView draws CIRCLE as a circle, HOLE as a path and SQUARE as the square around the
     * circle's bounds.
     */
    CIRCLE,
    HOLE,
    SQUARE
}
