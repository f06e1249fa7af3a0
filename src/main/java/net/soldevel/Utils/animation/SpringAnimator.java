/*
 * Starts spring-driven animations on views through AndroidX dynamic animation: a bouncing
 * horizontal shake and a scale-in from zero. Each call builds new SpringAnimation objects and
 * starts them at once without keeping them.
 */
package net.soldevel.Utils.animation;

import android.content.Context;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * Spring-physics view animations.
 */
public class SpringAnimator {

    /**
     * Dp per second; multiplied by the screen density to get pixels per second, so density 2.0
     * gives 4000 px/s.
     */
    private static final float SHAKE_START_VELOCITY_DP = 2000f;
    private static final float EXPAND_START_SCALE = 0f;

    /**
     * A horizontal shake that bounces around the view's resting place, as for a wrong PIN.
     */
    public static void failShakeAnimation(Context context, View view) {
        float density = context.getResources().getDisplayMetrics().density;
        // Final position 0 means the spring settles at no offset, returning the view to its layout
        // position.
        SpringAnimation animation = new SpringAnimation(view, DynamicAnimation.TRANSLATION_X, 0f);
        animation.getSpring()
                .setStiffness(SpringForce.STIFFNESS_MEDIUM)
                .setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY);
        // The view starts at rest but with this velocity, so it swings to one side and the
        // high-bouncy spring carries it back and forth before settling.
        animation.setStartVelocity(SHAKE_START_VELOCITY_DP * density);
        animation.start();
    }

    /**
     * Grows the view from nothing to its full size with a slight bounce.
     */
    public static void showExpandCameraGuide(View view) {
        // Both scales are set to 0 before starting so the springs grow the view from nothing.
        view.setScaleX(EXPAND_START_SCALE);
        view.setScaleY(EXPAND_START_SCALE);
        // Separate springs with the same settings per axis, so both axes scale in step.
        startExpand(view, DynamicAnimation.SCALE_X);
        startExpand(view, DynamicAnimation.SCALE_Y);
    }

    private static void startExpand(View view, DynamicAnimation.ViewProperty property) {
        // Target 1f is full size; the medium-bouncy damping overshoots a little past 1 before
        // settling.
        SpringAnimation animation = new SpringAnimation(view, property, 1f);
        animation.getSpring()
                .setStiffness(SpringForce.STIFFNESS_LOW)
                .setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY);
        animation.start();
    }
}
