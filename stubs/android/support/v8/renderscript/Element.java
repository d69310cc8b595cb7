// Stand-in for the support RenderScript element (pixel format): only four 8-bit channels exist.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
