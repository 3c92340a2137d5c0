/*
 * Reads text from image bytes entirely on the device. The bytes are decoded into a downscaled
 * software bitmap, the packaged English trained data is copied once into no-backup storage, and a
 * fresh Tesseract instance reads the bitmap and returns its text. The method is synchronized, so
 * concurrent calls cannot race on the model copy, and each call creates and recycles its own
 * engine and bitmap.
 */
package com.dradezo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Reads text on the device with Tesseract and the trained data packaged in the app's assets. */
final class LocalTextReader {
  static synchronized String read(Context context, byte[] bytes) throws Exception {
    // The 20,000,000-byte cap is checked before any decoding.
    if (bytes == null || bytes.length > 20_000_000) throw new IOException("Choose an image smaller than 20 MB.");
    Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(java.nio.ByteBuffer.wrap(bytes)), (decoder, info, source) -> {
      int width = info.getSize().getWidth();
      int height = info.getSize().getHeight();
      // Runs on the header before pixels are allocated, and the long cast keeps width times height
      // from overflowing int.
      if (width > 16_000 || height > 16_000 || (long) width * height > 80_000_000L) {
        throw new IllegalArgumentException("Choose a smaller image.");
      }
      // Scales the longest side down to 2,400 px, never up: 4000x3000 gets scale 0.6 and becomes
      // 2400x1800.
      double scale = Math.min(1.0, 2_400.0 / Math.max(width, height));
      decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
      // A software allocation gives a bitmap in ordinary memory, whose pixels can be read
      // directly, rather than a hardware bitmap.
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    });
    File root = new File(context.getNoBackupFilesDir(), "ocr-model");
    File tessdata = new File(root, "tessdata");
    File model = new File(tessdata, "eng.traineddata");
    if (!tessdata.isDirectory() && !tessdata.mkdirs()) throw new IOException("Could not prepare local text reader.");
    if (!model.isFile()) {
      // Copying under a temporary name and then renaming means an interrupted copy never leaves a
      // partial eng.traineddata that isFile would accept.
      File temporary = new File(tessdata, "eng.tmp");
      try (InputStream input = context.getAssets().open("ocr/tessdata/eng.traineddata"); OutputStream output = new FileOutputStream(temporary)) {
        input.transferTo(output);
      }
      if (!temporary.renameTo(model)) throw new IOException("Could not prepare local text reader.");
    }
    TessBaseAPI api = new TessBaseAPI();
    try {
      // init takes the directory that contains tessdata, not tessdata itself.
      if (!api.init(root.getAbsolutePath(), "eng", TessBaseAPI.OEM_LSTM_ONLY)) {
        throw new IOException("Local text reader is unavailable. Paste notes instead.");
      }
      api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
      api.setImage(bitmap);
      String text = api.getUTF8Text();
      if (text == null || text.isBlank()) throw new IOException("No readable text found. Try brighter light, a closer photo, or paste the notes.");
      if (text.length() > NotesImport.MAX_TEXT) throw new IOException("Use a smaller section of the page.");
      return text;
    } finally {
      // Frees the native engine and the bitmap on every path, including the error throws above.
      api.recycle();
      bitmap.recycle();
    }
  }
}
