/*
 * Converts ledger update text to and from a shareable string. encode turns the text into UTF-8
 * bytes, caps them at MAX, deflates them at best compression and emits URL-safe unpadded Base64
 * behind a "z." marker. decode accepts that form or bare URL-safe Base64, strips whitespace,
 * inflates with a running size cap and requires strictly valid UTF-8. Both directions share the
 * MAX byte limit, and decode reports Base64 and inflate failures as IOException. swiftSeconds is a
 * separate time conversion that the date filter uses for its cutoffs.
 */
package com.dradezo.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public final class ExchangeCodec {
  /**
   * A byte count on the raw UTF-8 text, checked before compression in encode and after expansion
   * in decode.
   */
  public static final int MAX = 1_048_576;

  /** Produces a compact "z."-prefixed, deflated and URL-safe Base64 update. */
  public static String encode(String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX) throw new IOException("Update too large");
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    try (DeflaterOutputStream zip = new DeflaterOutputStream(compressed, deflater)) {
      zip.write(bytes);
    } finally {
      // A DeflaterOutputStream does not end a Deflater it was given, so its native memory is
      // released here even when the write fails; try-with-resources has already closed the stream
      // and flushed the final block.
      deflater.end();
    }
    return "z." + Base64.getUrlEncoder().withoutPadding().encodeToString(compressed.toByteArray());
  }

  /** Accepts the compact format and uncompressed Base64 while bounding expansion before decoding. */
  public static String decode(String encoded, int encodedLimit) throws IOException {
    // Bounds the character count before any decoding work, and whitespace counts toward it.
    if (encoded.length() > encodedLimit) throw new IOException("Update too large");
    try {
      boolean compressed = encoded.startsWith("z.");
      String value = compressed ? encoded.substring(2) : encoded;
      // Removing whitespace lets line-wrapped pastes decode. The URL decoder rejects '+' and '/'
      // with IllegalArgumentException, which becomes "Invalid update" below.
      byte[] data = Base64.getUrlDecoder().decode(value.replaceAll("\\s", ""));
      if (compressed) {
        Inflater inflater = new Inflater();
        try {
          inflater.setInput(data);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[4_096];
          while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // Zero output before finished means the input ended early or needs a dictionary, and
            // without this check the loop would spin forever.
            if (count == 0) throw new IOException("Incomplete compressed update");
            // Checked before writing, so a small payload cannot expand past MAX: at 1,048,000
            // bytes, a further 4,096-byte chunk reaches 1,052,096 and is rejected.
            if (out.size() + count > MAX) throw new IOException("Expanded update too large");
            out.write(buffer, 0, count);
          }
          // Bytes left after the end of the deflate stream are rejected rather than ignored.
          if (inflater.getRemaining() != 0) throw new IOException("Unexpected trailing data");
          data = out.toByteArray();
        } finally {
          inflater.end();
        }
      }
      // Covers the uncompressed path, where the Base64 length alone sets the size.
      if (data.length > MAX) throw new IOException("Expanded update too large");
      // REPORT makes a malformed sequence throw CharacterCodingException, which is an IOException,
      // instead of being silently replaced.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(data))
          .toString();
    } catch (IllegalArgumentException | DataFormatException error) {
      throw new IOException("Invalid update", error);
    }
  }

  public static double swiftSeconds(long millis) {
    // Divides to seconds and subtracts a fixed offset, so 978,307,200,000 ms maps to 0.0.
    return millis / 1_000d - 978307200d;
  }
}
