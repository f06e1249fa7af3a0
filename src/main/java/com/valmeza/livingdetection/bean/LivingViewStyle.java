package com.valmeza.livingdetection.bean;

/**
 * Colours and the exit icon of the liveness screen (the screen reads the background, text colour
 * and exit icon). Colours are "#rrggbb" or "#aarrggbb" strings; null leaves the screen's own colour.
 */
public class LivingViewStyle {
    private String backGroundColor;
    private String textColor;
    private String visitedStepFillDotColor;
    private String visitedStepBorderDotColor;
    private int exitIcon;
    private String progressStaGradient;
    private String progressEndGradient;
    private String progressColor;

    public LivingViewStyle setBackGroundColor(String backGroundColor) {
        this.backGroundColor = backGroundColor;
        return this;
    }

    public LivingViewStyle setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public LivingViewStyle setVisitedStepFillDotColor(String visitedStepFillDotColor) {
        this.visitedStepFillDotColor = visitedStepFillDotColor;
        return this;
    }

    public LivingViewStyle setVisitedStepBorderDotColor(String visitedStepBorderDotColor) {
        this.visitedStepBorderDotColor = visitedStepBorderDotColor;
        return this;
    }

    /**
     * A drawable resource id; 0 shows no icon.
     */
    public LivingViewStyle setExitIcon(int exitIcon) {
        this.exitIcon = exitIcon;
        return this;
    }

    public LivingViewStyle setProgressStaGradient(String progressStaGradient) {
        this.progressStaGradient = progressStaGradient;
        return this;
    }

    public LivingViewStyle setProgressEndGradient(String progressEndGradient) {
        this.progressEndGradient = progressEndGradient;
        return this;
    }

    public LivingViewStyle setProgressColor(String progressColor) {
        this.progressColor = progressColor;
        return this;
    }

    public String getBackGroundColor() {
        return backGroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getExitIcon() {
        return exitIcon;
    }
}
