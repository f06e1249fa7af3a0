/*
 * Holds a circle as an integer centre and radius, and works out its diameter and bounding-box
 * edges on each call, so setRadius moves every bound at once.
 */
package net.soldevel.CustomViews.Crop;

public class Circle {

    private int mX;
    private int mY;
    private int mRadius;

    /**
     * Create new circle.
     */
    public Circle(int x, int y, int radius) {
        mX = x;
        mY = y;
        mRadius = radius;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getRadius() {
        return mRadius;
    }

    public int getDiameter() {
        return mRadius * 2;
    }

    /**
     * For example, a centre of (100, 50) with radius 30 gives left 70, right 130, top 20 and
     * bottom 80.
     */
    public int getLeftBound() {
        return mX - mRadius;
    }

    public int getRightBound() {
        return mX + mRadius;
    }

    public int getTopBound() {
        return mY - mRadius;
    }

    public int getBottomBound() {
        return mY + mRadius;
    }

    public void setRadius(int radius) {
        mRadius = radius;
    }
}
