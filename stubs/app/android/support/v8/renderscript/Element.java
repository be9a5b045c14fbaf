// Stand-in for the support library's RenderScript Element, which no registry serves: the only
// element kind is U8_4, one ARGB_8888 pixel (four unsigned bytes).
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
