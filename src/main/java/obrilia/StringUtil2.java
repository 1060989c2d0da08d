/*
 * Static string helpers for display, escaping, splitting, hex formatting and paths, used without
 * instances. quote and unescape form a pair: the escapes quote writes for backslash, newline, tab
 * and carriage return are the ones unescape turns back, and escapeComment and toDisplayString give
 * quote's text without the surrounding quotes. Splitting, joining and replacing work on literal
 * text rather than regular expressions, except where a Pattern is built explicitly.
 */
package obrilia;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class StringUtil2 {
    /**
     * Maps each byte value to a printable char: codes 32 to 127 map to themselves and all others
     * to a dot.
     */
    private static final char[] CHARS = new char[256];
    private static final Pattern IDENT_PATTERN = Pattern.compile("^[_a-zA-Z][0-9_a-zA-Z]*$");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");

    static {
        for (int i = 0; i < 32; i++) {
            StringUtil2.CHARS[i] = '.';
        }
        for (int i = 32; i < 128; i++) {
            StringUtil2.CHARS[i] = (char) i;
        }
        for (int i = 128; i < 256; i++) {
            StringUtil2.CHARS[i] = '.';
        }
    }

    private StringUtil2() {
    }

    /**
     * The text with control characters made visible, as quote writes them, without the quotes.
     */
    public static String toDisplayString(String s) {
        return escapeComment(s);
    }

    /**
     * A byte value 0..255 as two hex digits.
     */
    public static String toDisplayString(int value) {
        return String.format("%02x", value);
    }

    public static String toDisplayString(byte b) {
        return charOf(b);
    }

    public static String charOf(byte b) {
        // Masking with 255 turns a negative byte into its unsigned index, so byte -1 reads entry
        // 255, a dot.
        return String.valueOf(CHARS[b & 255]);
    }

    public static int countChar(String s, char c) {
        int count = 0;
        int index = 0;
        while (true) {
            // Each search starts one past the last hit, so every occurrence of c is counted once.
            int i = s.indexOf(c, index);
            if (i == -1) {
                return count;
            }
            count++;
            index = i + 1;
        }
    }

    public static String[] split(String s, char delimiter) {
        return splitOn(s, delimiter);
    }

    public static String[] splitLimit(String s, char delimiter, int nMax) {
        return splitOnLimit(s, delimiter, nMax);
    }

    public static String[] splitOn(String s, char delimiter) {
        return splitOnLimit(s, delimiter, 0);
    }

    /**
     * Splits at most nMax times when nMax is positive, otherwise at every delimiter, and returns
     * nParts plus one pieces, the last holding the rest with any delimiters left in it; "a,b,c"
     * with nMax 1 gives "a" and "b,c", and "a," gives "a" and an empty string.
     */
    public static String[] splitOnLimit(String s, char delimiter, int nMax) {
        int nParts = countChar(s, delimiter);
        if (nMax > 0 && nParts > nMax) {
            nParts = nMax;
        }
        int index = 0;
        String[] result = new String[nParts + 1];
        for (int n = 0; n < nParts; n++) {
            int next = s.indexOf(delimiter, index);
            String part = s.substring(index, next);
            result[n] = part;
            index = next + 1;
        }
        // Last part of string.
        result[nParts] = s.substring(index);
        return result;
    }

    public static String replaceAll2(String s, String before, String after) {
        if (!s.contains(before)) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        while (true) {
            int i = s.indexOf(before);
            if (i == -1) {
                break;
            }
            sb.append(s.substring(0, i)).append(after);
            // Each search continues in the remaining suffix, so text inserted by after is never
            // searched again and replacing a with aa ends.
            s = s.substring(i + before.length());
        }
        if (s.length() > 0) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static String quote(String s) {
        // Backslashes are doubled first; if this ran later, the backslashes inserted for newline,
        // tab and return would be doubled too, so a real tab between a and b becomes a, backslash,
        // t, b inside quotes.
        String s2 = StringUtil2.replaceAll2(s, "\\", "\\\\");
        s2 = StringUtil2.replaceAll2(s2, "\n", "\\n");
        s2 = StringUtil2.replaceAll2(s2, "\t", "\\t");
        s2 = StringUtil2.replaceAll2(s2, "\r", "\\r");
        return '"' + s2 + '"';
    }

    public static String escape(String s) {
        return quote(s);
    }

    /**
     * The text of quote without the quotes, for a comment that unescape reads back.
     */
    public static String escapeComment(String s) {
        String quoted = quote(s);
        // Drops the first and last char, which are the quotes that quote always adds.
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Cuts s to maxLength characters, the last three of them "...", when it is longer.
     */
    public static String abbreviate(String s, int maxLength) {
        // With maxLength 6, abcdefgh gives abc..., six characters in all.
        return s.length() <= maxLength ? s : s.substring(0, maxLength - 3) + "...";
    }

    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end of the input is copied as it is.
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'n') {
                sb.append('\n');
            } else if (e == 't') {
                sb.append('\t');
            } else if (e == 'r') {
                sb.append('\r');
            } else if (e == '\\') {
                sb.append('\\');
            } else {
                // Unknown escapes keep both chars, so backslash-x stays backslash-x.
                sb.append(c).append(e);
            }
        }
        return sb.toString();
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Can not parse '" + s + "'.", e);
        }
    }

    public static String join(Collection items, String separator) {
        StringBuilder sb = new StringBuilder();
        // Copying into a list gives indexed access, so the separator goes only between items and
        // never after the last.
        List list = new ArrayList(items);
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static Set parseFlags(String s, String allowedFlags) {
        String[] allowed = splitOn(allowedFlags, ',');
        Set allowedFlagsSet = new HashSet();
        for (String a : allowed) {
            allowedFlagsSet.add(a.trim());
        }
        Set flagsSet = new HashSet();
        String[] flags = splitOn(s, ',');
        for (String flag : flags) {
            String cleanFlag = flag.trim();
            // Blank entries, such as those from a trailing comma or an empty s, are skipped rather
            // than rejected, so an empty s gives an empty set.
            if (cleanFlag.length() != 0) {
                if (allowedFlagsSet.contains(cleanFlag)) {
                    flagsSet.add(cleanFlag);
                } else {
                    // An AssertionError is thrown directly, so this check holds even with
                    // assertions disabled; duplicate flags collapse in the returned set.
                    throw new AssertionError("flag '" + cleanFlag + "' is not allowed here; " + allowedFlagsSet);
                }
            }
        }
        return flagsSet;
    }

    public static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * @param a int to render
     * @return like 'c0001ffe'
     */
    public static String hex8(long a) {
        // Only the low 32 bits are kept, and each nibble is read from the top down, so -1 gives
        // ffffffff and 0x1f gives 0000001f.
        int aa = (int) a;
        StringBuilder sb = new StringBuilder(8);
        sb.append(HEX_DIGITS[aa >> 28 & 15]);
        sb.append(HEX_DIGITS[aa >> 24 & 15]);
        sb.append(HEX_DIGITS[aa >> 20 & 15]);
        sb.append(HEX_DIGITS[aa >> 16 & 15]);
        sb.append(HEX_DIGITS[aa >> 12 & 15]);
        sb.append(HEX_DIGITS[aa >> 8 & 15]);
        sb.append(HEX_DIGITS[aa >> 4 & 15]);
        sb.append(HEX_DIGITS[aa & 15]);
        return sb.toString();
    }

    public static String hex2(int aa) {
        StringBuilder sb = new StringBuilder(2);
        // Only the low byte is shown: 0x1ab gives ab.
        sb.append(HEX_DIGITS[aa >> 4 & 15]);
        sb.append(HEX_DIGITS[aa & 15]);
        return sb.toString();
    }

    /**
     * Formats a 1, 2 or 4 byte value as '$'-prefixed hex without leading zeros,
     * with a '-' sign for negative values if signed.
     */
    public static String formatHexNumber(int v, int bytesRaw, boolean isNumberSigned) {
        int u = v;
        boolean neg = false;
        assert bytesRaw == 1 || bytesRaw == 2 || bytesRaw == 4 : bytesRaw;
        // Masks v to the given width and reads that width's top bit as the sign, so 0xff in one
        // byte sets neg.
        if (bytesRaw == 1) {
            u = v & 255;
            neg = (u & 128) != 0;
        } else if (bytesRaw == 2) {
            u = v & 65535;
            neg = (u & 0x8000) != 0;
        } else if (bytesRaw == 4) {
            u = v;
            neg = (u & Integer.MIN_VALUE) != 0;
        }
        // Zero needs its own case because the digit loop prints nothing until it sees a non-zero
        // digit.
        if (u == 0) {
            return "$0";
        }
        StringBuilder sb = new StringBuilder(8);
        sb.append('$');
        if (isNumberSigned && neg) {
            // Negation keeps the low bits right in two's complement: the one-byte value 0xff, read
            // as signed, becomes -255, whose low byte is 01, giving $-1; read as unsigned it gives
            // $ff.
            u = -u;
            sb.append('-');
        }
        boolean seen = false;
        // Walks the nibbles from the top of the width down and skips leading zeros, so 0xa0 as two
        // bytes prints $a0.
        for (int shift = bytesRaw * 8 - 4; shift >= 0; shift -= 4) {
            int digit = u >> shift & 15;
            if (digit > 0) {
                seen = true;
            }
            if (seen) {
                sb.append(HEX_DIGITS[digit]);
            }
        }
        String res = sb.toString();
        assert res.length() > 1 : String.format("orig=%d/0x%x now=%d/0x%x size=%d signed=%s sb='%s'", v, v, u, u, bytesRaw, isNumberSigned, sb.toString());
        return res;
    }

    public static String urlEncode(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // only rethrown as unchecked.
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String joinArray(String[] data, String separator) {
        return join(Arrays.asList(data), separator);
    }

    public static int countTabs(String s) {
        int tabs = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\t') {
                tabs++;
            }
        }
        return tabs;
    }

    public static String trimTrailing(String text) {
        StringBuilder sb = new StringBuilder(text);
        int n = sb.length();
        // Removes chars from the end while Character.isWhitespace accepts them; leading whitespace
        // stays.
        while (n > 0 && Character.isWhitespace(sb.charAt(n - 1))) {
            sb.deleteCharAt(n - 1);
            n--;
        }
        return sb.toString();
    }

    public static String groupDigits(String s, int groupDigits, char separator) {
        StringBuilder sb = new StringBuilder();
        int nDigit = 0;
        // Digits are copied in reverse with a separator after each full group and then reversed
        // back: 1234567 with 3 and a comma gives 1,234,567, and the i != 0 test keeps a separator
        // off the front.
        for (int i = s.length() - 1; i >= 0; i--) {
            sb.append(s.charAt(i));
            nDigit++;
            if (nDigit % groupDigits == 0 && i != 0) {
                sb.append(separator);
            }
        }
        sb.reverse();
        return sb.toString();
    }

    public static int countOccurrences(String s, String q) {
        // Limit -1 keeps trailing empty parts, so a match at the end still counts: a.b. split at a
        // dot gives three parts and a count of 2; matches do not overlap.
        String[] parts = s.split(Pattern.quote(q), -1);
        return parts.length - 1;
    }

    /**
     * @return false if s is null
     */
    public static boolean isIdentifier(String s) {
        // Accepts an ASCII letter or underscore followed by letters, digits or underscores.
        return s != null && IDENT_PATTERN.matcher(s).matches();
    }

    public static String shortenPath(File path, int maxLength) {
        String s = path.toString();
        if (s.length() <= maxLength) {
            return s;
        }
        // Builds a tail of trailing path components from the last one backwards and stops at the
        // first one whose addition makes three dots plus the tail longer than maxLength.
        String[] parts = s.split(Pattern.quote(File.separator));
        String tail = "";
        boolean absolute = parts[0].isEmpty();
        int i = parts.length - 1;
        for (; i >= 0; i--) {
            String p = parts[i];
            tail = File.separator + p + tail;
            int totalLength = 3 + tail.length();
            if (totalLength > maxLength) {
                // If that happens at the first real component, which is index 1 for an absolute
                // path whose first part is empty and index 0 otherwise, the whole path is returned
                // unshortened.
                boolean leave = i > (absolute ? 1 : 0);
                if (!leave) {
                    return s;
                }
                return "..." + tail;
            }
        }
        return s;
    }

    public static String toHtml(String s) {
        return "<html>" + NEWLINE_PATTERN.matcher(s).replaceAll("<br>") + "</html>";
    }
}
