// Stand-in for the support RenderScript context: there is no GPU or native runtime here, the
// blur runs in plain Java (see ScriptIntrinsicBlur), so this only marks which context made what.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Frees the native object on a device; there is none here. */
    public void destroy() {
    }
}
