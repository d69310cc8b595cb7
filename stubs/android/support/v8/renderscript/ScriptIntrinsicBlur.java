// Stand-in for the support RenderScript blur: a plain Java blur of each ARGB channel, three
// passes of a box blur per direction (close to a Gaussian), with the edge pixels repeated.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /** Radius in pixels, above 0 and at most 25. */
    public void setRadius(float radius) {
        if (radius <= 0f || radius > 25f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25)");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Frees the native object on a device; there is none here. */
    public void destroy() {
    }

    /** Writes the blurred input into out, which must have the input's size. */
    public void forEach(Allocation out) {
        if (input == null) {
            throw new IllegalStateException("No input set");
        }
        Type t = input.getType();
        if (out.getType().width != t.width || out.getType().height != t.height) {
            throw new IllegalArgumentException("Output size does not match the input");
        }
        // Three box passes of half-width b have variance b(b+1); match a Gaussian whose sigma
        // grows with the radius.
        double sigma = 0.4 * radius + 0.6;
        int b = Math.max(1, (int) Math.round((Math.sqrt(1 + 4 * sigma * sigma) - 1) / 2));
        int w = t.width;
        int h = t.height;
        int[] a = input.pixels.clone();
        int[] tmp = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            boxRows(a, tmp, w, h, b);
            boxColumns(tmp, a, w, h, b);
        }
        System.arraycopy(a, 0, out.pixels, 0, a.length);
    }

    private static void boxRows(int[] src, int[] dst, int w, int h, int b) {
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int[] sum = new int[4];
                for (int k = -b; k <= b; k++) {
                    add(sum, src[row + clamp(x + k, w)]);
                }
                dst[row + x] = average(sum, 2 * b + 1);
            }
        }
    }

    private static void boxColumns(int[] src, int[] dst, int w, int h, int b) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int[] sum = new int[4];
                for (int k = -b; k <= b; k++) {
                    add(sum, src[clamp(y + k, h) * w + x]);
                }
                dst[y * w + x] = average(sum, 2 * b + 1);
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }

    private static void add(int[] sum, int argb) {
        sum[0] += argb >>> 24;
        sum[1] += (argb >> 16) & 0xFF;
        sum[2] += (argb >> 8) & 0xFF;
        sum[3] += argb & 0xFF;
    }

    private static int average(int[] sum, int n) {
        int half = n / 2;
        return ((sum[0] + half) / n) << 24
                | ((sum[1] + half) / n) << 16
                | ((sum[2] + half) / n) << 8
                | ((sum[3] + half) / n);
    }
}
