/*
 * Re-encodes photos as downscaled, opaque JPEGs under a size cap, and checks the pixel size of
 * images stored in a profile. Both `clean` overloads decode through `ImageDecoder`, use
 * `configure` to set the target size, and pass the bitmap to `encode`.
 */
package com.dradezo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class PhotoTools {
    public static byte[] clean(Context context, Uri source, int edge) throws Exception {
        return encode(ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), source), (decoder, info, src) -> configure(decoder, info, edge)));
    }
    public static byte[] clean(byte[] source, int edge) throws Exception {
        return encode(ImageDecoder.decodeBitmap(ImageDecoder.createSource(java.nio.ByteBuffer.wrap(source)), (decoder, info, src) -> configure(decoder, info, edge)));
    }
    static void configure(ImageDecoder decoder, ImageDecoder.ImageInfo info, int edge) {
        final int width = info.getSize().getWidth(), height = info.getSize().getHeight();
        if (width <= 0 || height <= 0 || width > 16_384 || height > 16_384) throw new IllegalArgumentException("Image dimensions exceed the supported limit");
        // `scale` never exceeds 1, so images are only ever shrunk. For example, 4000×3000 with
        // edge 2000 gives a scale of 0.5, or 2000×1500.
        var scale = Math.min(1d, edge / (double) Math.max(width, height));
        // `Math.max(1, …)` keeps a thin side from rounding to zero. For example, 16000×10 with
        // edge 1000 gives 0.625, which truncates to 0 and is raised to 1.
        decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
        // A software allocation keeps the decoded pixels in ordinary memory, so `encode` can draw
        // them onto a `Canvas`.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
    static byte[] encode(Bitmap decoded) throws IOException {
        var opaque = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
        // JPEG has no alpha channel, so the black fill turns any transparent pixels black before
        // compression.
        new Canvas(opaque).drawColor(0xff000000); new Canvas(opaque).drawBitmap(decoded, 0, 0, null); decoded.recycle();
        try {
            // The quality steps down from 90 to 75 to 60 until the output is at most 2,000,000
            // bytes. If even 60 is too large, an exception is thrown.
            for (var quality : new int[]{90, 75, 60}) {
                var output = new ByteArrayOutputStream(); opaque.compress(Bitmap.CompressFormat.JPEG, quality, output);
                if (output.size() <= 2_000_000) return output.toByteArray();
            }
            throw new IOException("Image too large");
        } finally { opaque.recycle(); }
    }
    public static void validateProfile(JSONObject profile) throws Exception {
        for (var field : new String[]{"thumbnail", "portrait"}) if (WireModel.has(profile, field)) {
            // `inJustDecodeBounds` reads only the header for the size. If the bytes cannot be
            // decoded, the reported size is not positive and the check below fails.
            var bytes = PortableCrypto.bytes(profile, field); var options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); var max = field.equals("thumbnail") ? 64 : 512;
            WireModel.require(options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= max && options.outHeight <= max, "Invalid profile image");
        }
    }
}
