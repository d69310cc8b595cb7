/*
 * Returns a blurred, downsampled copy of a bitmap as a Drawable using RenderScript's intrinsic
 * blur. The bitmap is JPEG-encoded at quality 100 and decoded again with inSampleSize, so sampling
 * 4 turns an 800x800 image into 200x200 before blurring. The blur is written back into that
 * decoded copy, and the source bitmap is left unchanged.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

class BlurHelper {


    static Drawable blur(Bitmap mBitmap, Context context, int sampling) {

        RenderScript rs = RenderScript.create(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory rounds inSampleSize down to a power of two, and values of 1 or less decode
        // at full size.
        options.inSampleSize = sampling;


        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The round trip exists so the decoder can apply inSampleSize. JPEG drops any
        // transparency.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] imageInByte = out.toByteArray();

        ByteArrayInputStream bais = new ByteArrayInputStream(imageInByte);
        Bitmap bmptemp = BitmapFactory.decodeStream(bais, null, options);

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, bmptemp);

        Allocation blurOutput = Allocation.createTyped(rs, overlayAlloc.getType());

        // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmap that decoding produces by
        // default.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));

        // The radius is in pixels of the downsampled image, so a larger sampling gives a stronger
        // visible blur.
        blur.setRadius(8);

        blur.setInput(overlayAlloc);

        blur.forEach(blurOutput);

        blurOutput.copyTo(bmptemp);
        // the context, its allocations and the script hold native memory until destroyed
        overlayAlloc.destroy();
        blurOutput.destroy();
        blur.destroy();
        rs.destroy();

        return new BitmapDrawable(context.getResources(), bmptemp);

    }

}
