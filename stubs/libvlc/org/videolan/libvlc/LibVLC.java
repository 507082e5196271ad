/*
 * Stand-in for LibVLC (a renderer, whose native libraries no JVM here can load): it keeps the
 * options the app gives it.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }

    public void release() {
    }
}
