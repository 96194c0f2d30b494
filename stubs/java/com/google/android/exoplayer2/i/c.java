// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.p;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Track selector: keeps overrides and disabled renderers, and the tracks of the last prepared source. */
public class c {
    private final Map<Integer, e.b_2> overrides = new HashMap<>();
    private final Set<Integer> disabled = new HashSet<>();
    private e.a_2 mapped;

    /** Mapped info of the last prepared tracks, null before. */
    public e.a_2 a() {
        return mapped;
    }

    public void a(int rendererIndex, p groups, e.b_2 override) {
        overrides.put(rendererIndex, override);
    }

    public void b(int rendererIndex, boolean off) {
        if (off) {
            disabled.add(rendererIndex);
        } else {
            disabled.remove(rendererIndex);
        }
    }

    /** Called by the player with the groups per renderer of a prepared source. */
    public void onTracks(p[] groups) {
        mapped = new e.a_2(groups);
    }

    public e.b_2 getOverride(int rendererIndex) {
        return overrides.get(rendererIndex);
    }

    public boolean isDisabled(int rendererIndex) {
        return disabled.contains(rendererIndex);
    }
}
