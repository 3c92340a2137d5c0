/*
 * A stand-in for the Android Tesseract binding (tess-two / Tesseract4Android), whose native code
 * cannot run on the JVM. It has only the members the app calls and runs Debian's tesseract command.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
  public static final int OEM_LSTM_ONLY = 1;

  public static final class PageSegMode {
    public static final int PSM_AUTO = 3;
  }

  private String tessdata, lang;
  private int oem, psm = PageSegMode.PSM_AUTO;
  private File image;

  /** dataPath is the folder holding tessdata, as on Android; the command wants tessdata itself. */
  public boolean init(String dataPath, String language, int ocrEngineMode) {
    File dir = new File(dataPath, "tessdata");
    if (!new File(dir, language + ".traineddata").isFile() || run("tesseract", "--version") == null) return false;
    tessdata = dir.getAbsolutePath(); lang = language; oem = ocrEngineMode;
    return true;
  }

  public void setPageSegMode(int mode) { psm = mode; }

  public void setImage(Bitmap bitmap) {
    deleteImage();
    try {
      image = File.createTempFile("tess", ".png");
      try (OutputStream output = new FileOutputStream(image)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Could not write the image.");
      }
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  /** Returns the recognised text, or null when init failed, no image was set or the command failed. */
  public String getUTF8Text() {
    if (tessdata == null || image == null) return null;
    String text = run("tesseract", image.getPath(), "stdout", "--tessdata-dir", tessdata, "-l", lang, "--oem", String.valueOf(oem), "--psm", String.valueOf(psm));
    return text == null ? null : text.trim();
  }

  public void recycle() { deleteImage(); tessdata = null; }

  private void deleteImage() { if (image != null) image.delete(); image = null; }

  private static String run(String... command) {
    try {
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return process.waitFor() == 0 ? output : null;
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
