// A stand-in for the app's server, for tests and local runs: small PNG/WAV/MP4 makers (PNG through ImageIO, no fonts).
package stubs.yao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * Images and sounds made from input: captcha digits, avatars, a bar chart of a message's words, a tone per word, a
 * placeholder video.
 */
final class Media {
    private Media() {}

    /** 3x5 bitmaps of the digits 0-9, one row per 3 bits. */
    private static final int[][] DIGITS = {
        {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
        {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
    };

    /** Draws a digit string, each digit 3x5 cells of 6 px, with light noise dots. */
    static byte[] captcha(String digits, long seed) {
        int cell = 6, w = digits.length() * 4 * cell + cell * 2, h = 7 * cell;
        int[] px = fill(w, h, 0xF4F4F4);
        java.util.Random r = new java.util.Random(seed);
        for (int i = 0; i < w * h / 12; i++) px[r.nextInt(w * h)] = 0xB0B0B0;
        for (int d = 0; d < digits.length(); d++) {
            int[] rows = DIGITS[digits.charAt(d) - '0'];
            int x0 = cell + d * 4 * cell, y0 = cell + r.nextInt(cell / 2 + 1);
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 3; x++) {
                    if ((rows[y] >> (2 - x) & 1) == 0) continue;
                    rect(px, w, h, x0 + x * cell, y0 + y * cell, cell, cell, 0x203040);
                }
            }
        }
        return png(w, h, px);
    }

    /** A 5x5 mirrored pattern in a colour taken from the seed text, 80x80 px. */
    static byte[] avatar(String seed) {
        int hash = seed.hashCode(), w = 80, cell = 16;
        int color = 0x404040 | (hash & 0xBFBFBF);
        int[] px = fill(w, w, 0xFFFFFF);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                if ((hash >> (y * 3 + x) & 1) == 0) continue;
                rect(px, w, w, x * cell, y * cell, cell, cell, color);
                rect(px, w, w, (4 - x) * cell, y * cell, cell, cell, color);
            }
        }
        return png(w, w, px);
    }

    /** One bar per word (at most 40): height from the word's length, colour from the word. */
    static byte[] wordBars(String text) {
        String[] words = words(text);
        int n = Math.max(1, Math.min(40, words.length)), bw = 12, w = n * bw + 8, h = 120;
        int[] px = fill(w, h, 0xFAFAFA);
        for (int i = 0; i < n && i < words.length; i++) {
            int bh = Math.min(h - 8, 8 + words[i].length() * 8);
            rect(px, w, h, 4 + i * bw, h - 4 - bh, bw - 2, bh, 0x303030 | (words[i].hashCode() & 0xCFCFCF));
        }
        return png(w, h, px);
    }

    /** 16 kHz mono 16-bit WAV: 0.2 s of tone per word (at most 30), pitch from the word. */
    static byte[] wordTones(String text) {
        String[] words = words(text);
        int rate = 16000, per = rate / 5, n = Math.max(1, Math.min(30, words.length));
        short[] pcm = new short[n * per];
        for (int i = 0; i < n; i++) {
            double f = 300 + Math.floorMod(words.length == 0 ? 0 : words[i].hashCode(), 500);
            for (int s = 0; s < per; s++) {
                double fade = Math.min(1.0, Math.min(s, per - s) / 400.0);
                pcm[i * per + s] = (short) (Math.sin(2 * Math.PI * f * s / rate) * 9000 * fade);
            }
        }
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length * 2)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }

    /** A placeholder MP4 of one second per word: an "ftyp" box and a "free" box holding the words; it does not decode. */
    static byte[] placeholderMp4(String text) {
        byte[] w = String.join(" ", words(text)).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(32 + w.length).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII))
            .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII)).putInt(8 + w.length)
            .put("free".getBytes(StandardCharsets.US_ASCII)).put(w).array();
    }

    /** Seconds of audio in a PCM WAV (from its byte rate and data size), or -1 when it is not one. */
    static double wavSeconds(byte[] wav) {
        if (wav == null || wav.length < 44) return -1;
        if (!"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))) return -1;
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        for (int p = 12; p + 8 <= wav.length; ) {
            String id = new String(wav, p, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(p + 4);
            if (id.equals("fmt ")) byteRate = b.getInt(p + 16);
            if (id.equals("data")) return byteRate > 0 ? Math.min(size, wav.length - p - 8) / (double) byteRate : -1;
            if (size < 0) return -1;
            p += 8 + size + (size & 1);
        }
        return -1;
    }

    static String[] words(String text) {
        String t = text == null ? "" : text.trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    private static int[] fill(int w, int h, int rgb) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, rgb);
        return px;
    }

    private static void rect(int[] px, int w, int h, int x0, int y0, int rw, int rh, int rgb) {
        for (int y = Math.max(0, y0); y < Math.min(h, y0 + rh); y++) {
            for (int x = Math.max(0, x0); x < Math.min(w, x0 + rw); x++) px[y * w + x] = rgb;
        }
    }

    /** An 8-bit RGB PNG. */
    static byte[] png(int w, int h, int[] px) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
