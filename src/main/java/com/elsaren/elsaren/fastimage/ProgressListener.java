package com.elsaren.elsaren.fastimage;

/**
 * A granularity of 0 makes the registry report every chunk read.
 */
public interface ProgressListener {
    /**
     * @param uri The image URI.
     * @param loaded The loaded bytes.
     * @param total The total bytes.
     */
    void onProgress(String uri, long loaded, long total);

    /**
     * @return How big percentage-wise the granularity of the progress events is.
     */
    float getGranularityPercentage();
}
