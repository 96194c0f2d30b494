// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.extractor;

/** Extractors factory (nothing is extracted). */
public class DefaultExtractorsFactory {
}
