// Stand-in for the support library's ScriptIntrinsicBlur, which no registry serves: blurs in
// plain Java with a box blur of the set radius, run once across and once down, which
// approximates the Gaussian blur of the original.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Writes the blurred input into output, which must have the input's size.
     */
    public void forEach(Allocation output) {
        int width = input.getType().width;
        int height = input.getType().height;
        int r = Math.round(radius);
        int[] across = new int[width * height];
        for (int y = 0; y < height; y++) {
            blurLine(input.pixels, across, y * width, 1, width, r);
        }
        for (int x = 0; x < width; x++) {
            blurLine(across, output.pixels, x, width, height, r);
        }
    }

    /**
     * Sets each of the len pixels from start (step apart) to the per-channel mean of the pixels
     * within r of it on that line.
     */
    private static void blurLine(int[] src, int[] dst, int start, int step, int len, int r) {
        for (int i = 0; i < len; i++) {
            int from = Math.max(0, i - r);
            int to = Math.min(len - 1, i + r);
            int a = 0, red = 0, green = 0, blue = 0;
            for (int j = from; j <= to; j++) {
                int c = src[start + j * step];
                a += c >>> 24;
                red += (c >> 16) & 0xFF;
                green += (c >> 8) & 0xFF;
                blue += c & 0xFF;
            }
            int n = to - from + 1;
            dst[start + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((green / n) << 8) | (blue / n);
        }
    }
}
