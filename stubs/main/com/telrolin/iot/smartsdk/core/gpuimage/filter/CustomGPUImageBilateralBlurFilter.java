/*
 * Stand-in for GPUImage's bilateral blur filter (an OpenGL shader): it only keeps its settings.
 */
package com.telrolin.iot.smartsdk.core.gpuimage.filter;

public class CustomGPUImageBilateralBlurFilter {

    private float distanceNormalizationFactor;
    private float texelSpacingMultiplier;

    public void setDistanceNormalizationFactor(float factor) {
        distanceNormalizationFactor = factor;
    }

    public void setTexelSpacingMultiplier(float multiplier) {
        texelSpacingMultiplier = multiplier;
    }
}
