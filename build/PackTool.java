import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Builds the game's resource packs: java build/PackTool.java &lt;srcdir&gt; &lt;outdir&gt;
 *
 * Every folder &lt;srcdir&gt;/&lt;N&gt;/ (N decimal) becomes the file &lt;outdir&gt;/&lt;N&gt;:
 * u16 LE entry count, count+1 u32 LE offsets (relative to the end of the offset table), entry data.
 * Entry i comes from the file &lt;i&gt;-&lt;name&gt;.txt (or &lt;i&gt;.txt); indices with no file are empty.
 *
 * An entry file is a list of directives; '#' outside quotes starts a comment to the end of the line.
 * Tokens are separated by whitespace; a directive's values run until the next directive keyword.
 *   u8 v...        bytes (-128..255)
 *   s16 v...       16-bit little-endian (-32768..65535)
 *   s32 v...       32-bit little-endian
 *   be16 v...      16-bit big-endian
 *   be32 v...      32-bit big-endian
 *   utf8 "text"    UTF-8 bytes of the string, no length; escapes \n \" \\ \t
 *   bits "..##."   one bitmap row, '#' = 1, '.' = 0, MSB first, zero-padded to whole bytes
 *   png W H RRGGBB a W x H PNG of one flat colour
 *   texttable      the utf8 strings that follow (up to the next other directive or the end of the file)
 *                  become a text table: u16 LE count, count u16 LE offsets into the string area,
 *                  u16 LE area length, then the strings; string i spans [off[i], off[i+1]).
 * Numbers are decimal or 0x hex.
 */
public class PackTool {
    static final Pattern ENTRY = Pattern.compile("(\\d+)(-.*)?\\.txt");

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] dirs = src.listFiles();
        if (dirs == null) {
            throw new IOException("no pack sources in " + src);
        }
        for (File dir : dirs) {
            if (dir.isDirectory() && dir.getName().matches("\\d+")) {
                buildPack(dir, new File(out, dir.getName()));
            }
        }
    }

    static void buildPack(File dir, File target) throws IOException {
        TreeMap<Integer, File> files = new TreeMap<>();
        for (File f : dir.listFiles()) {
            Matcher m = ENTRY.matcher(f.getName());
            if (m.matches() && files.put(Integer.parseInt(m.group(1)), f) != null) {
                throw new IOException("two files for entry " + m.group(1) + " in " + dir);
            }
        }
        int count = files.isEmpty() ? 0 : files.lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        le(pack, count, 2);
        le(pack, 0, 4);
        for (int i = 0; i < count; i++) {
            File f = files.get(i);
            if (f != null) {
                try {
                    data.write(buildEntry(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    throw new IOException(f + ": " + e.getMessage(), e);
                }
            }
            le(pack, data.size(), 4);
        }
        data.writeTo(pack);
        try (FileOutputStream fo = new FileOutputStream(target)) {
            pack.writeTo(fo);
        }
    }

    static byte[] buildEntry(String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        List<byte[]> table = null;
        String dir = null;
        for (String tok : tokenize(text)) {
            if (!tok.startsWith("\"") && tok.matches("u8|s16|s32|be16|be32|utf8|bits|png|texttable")) {
                checkPng(dir);
                if (table != null && !tok.equals("utf8")) {
                    writeTable(b, table);
                    table = null;
                }
                dir = tok;
                if (dir.equals("texttable")) {
                    table = new ArrayList<>();
                } else if (dir.equals("png")) {
                    pngArgs.clear();
                }
                continue;
            }
            if (dir == null) {
                throw new IllegalArgumentException("value before any directive: " + tok);
            }
            switch (dir) {
                case "u8": b.write((int) num(tok, -128, 255)); break;
                case "s16": le(b, num(tok, -32768, 65535), 2); break;
                case "s32": le(b, num(tok, Integer.MIN_VALUE, 0xffffffffL), 4); break;
                case "be16": be(b, num(tok, -32768, 65535), 2); break;
                case "be32": be(b, num(tok, Integer.MIN_VALUE, 0xffffffffL), 4); break;
                case "utf8":
                    byte[] s = str(tok).getBytes(StandardCharsets.UTF_8);
                    if (table != null) {
                        table.add(s);
                    } else {
                        b.write(s);
                    }
                    break;
                case "bits":
                    String row = str(tok);
                    for (int i = 0; i < row.length(); i += 8) {
                        int v = 0;
                        for (int j = 0; j < 8; j++) {
                            char c = i + j < row.length() ? row.charAt(i + j) : '.';
                            if (c != '#' && c != '.') {
                                throw new IllegalArgumentException("bad bit '" + c + "' in " + tok);
                            }
                            v = v << 1 | (c == '#' ? 1 : 0);
                        }
                        b.write(v);
                    }
                    break;
                case "png":
                    pngArgs.add(tok);
                    if (pngArgs.size() == 3) {
                        b.write(png((int) num(pngArgs.get(0), 1, 4096), (int) num(pngArgs.get(1), 1, 4096),
                                Integer.parseInt(pngArgs.get(2), 16)));
                    }
                    break;
                default:
                    throw new IllegalArgumentException(dir + " takes no values: " + tok);
            }
        }
        checkPng(dir);
        if (table != null) {
            writeTable(b, table);
        }
        return b.toByteArray();
    }

    static final List<String> pngArgs = new ArrayList<>();

    static void checkPng(String dir) {
        if ("png".equals(dir) && pngArgs.size() != 3) {
            throw new IllegalArgumentException("png takes W H RRGGBB");
        }
    }

    static void writeTable(ByteArrayOutputStream b, List<byte[]> strings) throws IOException {
        le(b, strings.size(), 2);
        int off = 0;
        for (byte[] s : strings) {
            le(b, off, 2);
            off += s.length;
        }
        if (off > 65535) {
            throw new IllegalArgumentException("text table larger than 65535 bytes");
        }
        le(b, off, 2);
        for (byte[] s : strings) {
            b.write(s);
        }
    }

    static List<String> tokenize(String t) {
        List<String> toks = new ArrayList<>();
        int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                while (i < t.length() && t.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '"') {
                int j = i + 1;
                while (j < t.length() && t.charAt(j) != '"') {
                    j += t.charAt(j) == '\\' ? 2 : 1;
                }
                if (j >= t.length()) {
                    throw new IllegalArgumentException("unclosed string at offset " + i);
                }
                toks.add(t.substring(i, j + 1));
                i = j + 1;
            } else {
                int j = i;
                while (j < t.length() && !Character.isWhitespace(t.charAt(j)) && t.charAt(j) != '#') {
                    j++;
                }
                toks.add(t.substring(i, j));
                i = j;
            }
        }
        return toks;
    }

    static String str(String tok) {
        if (!tok.startsWith("\"")) {
            throw new IllegalArgumentException("expected a quoted string: " + tok);
        }
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < tok.length() - 1; i++) {
            char c = tok.charAt(i);
            if (c == '\\') {
                char e = tok.charAt(++i);
                s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            } else {
                s.append(c);
            }
        }
        return s.toString();
    }

    static long num(String tok, long min, long max) {
        long v;
        try {
            v = tok.startsWith("0x") || tok.startsWith("-0x") ? Long.decode(tok) : Long.parseLong(tok);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + tok);
        }
        if (v < min || v > max) {
            throw new IllegalArgumentException("out of range " + min + ".." + max + ": " + tok);
        }
        return v;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, long v, int n) {
        for (int i = 0; i < n; i++) {
            b.write((int) (v >> (i * 8)));
        }
    }

    static void be(ByteArrayOutputStream b, long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            b.write((int) (v >> (i * 8)));
        }
    }
}
