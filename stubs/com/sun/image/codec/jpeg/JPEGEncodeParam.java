package com.sun.image.codec.jpeg;

/**
 * Stand-in for the old com.sun JPEG codec's encoding parameters: only the quality is kept.
 */
public class JPEGEncodeParam {
    public float quality = 0.75F;

    /**
     * forceBaseline is ignored here; the com.sun codec used it to keep quantization tables
     * baseline.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
