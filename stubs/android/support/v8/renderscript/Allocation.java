// Stand-in for the support RenderScript allocation: a width x height block of ARGB pixels in a
// plain int[] (as Bitmap.getPixels gives them).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public class Allocation {

    private final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation a = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(a.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return a;
    }

    /** An allocation of the given size, all pixels 0. */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /** Frees the native object on a device; there is none here. */
    public void destroy() {
    }

    /** Writes the pixels into the bitmap, which must have the same size. */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != type.width || bitmap.getHeight() != type.height) {
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        }
        if (bitmap.isMutable()) {
            bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
        } else {
            // A decoded bitmap is immutable and setPixels refuses it, as the real allocation
            // does not. Robolectric's in-memory bitmap takes these ints as ARGB pixels.
            bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        }
    }
}
