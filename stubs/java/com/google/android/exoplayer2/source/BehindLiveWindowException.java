// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Source exception: the position fell behind the live window. */
public class BehindLiveWindowException extends IOException {
}
