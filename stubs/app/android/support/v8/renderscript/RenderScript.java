// Stand-in for the support library's RenderScript context, which no registry serves: the blur
// runs in plain Java on the calling thread, so the context holds nothing to release.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
