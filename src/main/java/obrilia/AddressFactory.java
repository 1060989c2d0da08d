/*
 * Creates Address objects from numbers or from text and interns them in one static cache keyed by
 * address value, index and context, so repeated requests usually return the same instance. Every
 * public factory path ends in intern, which looks the key up and constructs a new Address only on
 * a miss. Because the cache is a WeakHashMap, an entry can disappear once its key is no longer
 * strongly reachable. After that, the next request builds a fresh, equal instance.
 */
package obrilia;

import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Creates addresses. All addresses are interned in a WeakHashMap, so that equal addresses are shared.
 */
public class AddressFactory {
    private AddressFactory() {
    }

    /**
     * Interned addresses, keyed by {@link AddressKey}.
     */
    private static final WeakHashMap cache = new WeakHashMap();

    /**
     * Matches "0x", then five to eight hex digits, then an optional two-character suffix ending in
     * 0. For example, "0x401000" and "0x401000.0" both match.
     */
    private static final Pattern addressPattern = Pattern.compile("^0x[0-9a-fA-F]{5,8}(.0)?$");

    /**
     * Returns the address with index 0 and no context.
     * 
     * @param address
     * @return the address for the given value.
     */
    public static Address ofAddress(long address) {
        return ofAddressIndex(address, 0);
    }

    public static Address ofAddressIndex(long address, int index) {
        // Negative inputs are shifted up by 2^32, so -1 becomes 0xFFFFFFFF (4294967295).
        if (address < 0) {
            // Treat negative values as unsigned 32 bit addresses.
            address += (1L << 32);
        }
        return intern(address, index, Context3.NONE);
    }

    /**
     * Accepts "hex", "hex.index" or "hex[a,b].index", with an optional leading "0x". "401000"
     * gives index 0 and no context, and "401000[1,3].2" gives context (1,3) and index 2. A bracket
     * is only allowed when a dot follows, and the closing bracket must sit directly before the
     * dot.
     */
    public static Address parse(String address) {
        if (address.startsWith("0x")) {
            address = address.substring(2);
        }
        final int dotPos = address.indexOf('.');
        final int ctxPos = address.indexOf('[');
        String hex;
        String ctxStr;
        String indexStr;
        if (dotPos == -1) {
            assert ctxPos == -1;
            hex = address;
            ctxStr = null;
            indexStr = null;
        } else if (ctxPos == -1) {
            hex = address.substring(0, dotPos);
            ctxStr = null;
            indexStr = address.substring(dotPos + 1);
        } else {
            final int endPos = address.indexOf(']');
            assert endPos + 1 == dotPos;
            hex = address.substring(0, ctxPos);
            ctxStr = address.substring(ctxPos + 1, endPos);
            indexStr = address.substring(dotPos + 1);
        }
        // Unlike ofAddressIndex, this path applies no unsigned adjustment, and non-hex text throws
        // NumberFormatException.
        final long addr = Long.parseLong(hex, 16);
        final Context3 ctx = parseContext(ctxStr);
        int index = 0;
        if (indexStr != null) {
            index= StringUtil2.parseInt(indexStr);
            assert index>=0: address;
        }
        return intern(addr, index, ctx);
    }

    private static Context3 parseContext(String ctxStr) {
        Context3 ctx;
        if (ctxStr != null) {
            // The bracket text must hold exactly two comma-separated integers, which become the
            // Context3 arguments in that order.
            final String[] parts = StringUtil2.splitOn(ctxStr, ',');
            assert parts.length == 2;
            ctx = new Context3(StringUtil2.parseInt(parts[0]), StringUtil2.parseInt(parts[1]));
        } else {
            ctx = Context3.NONE;
        }
        return ctx;
    }

    public static Address ofAddressContext(long address, int index, Context3 context) {
        return intern(address, index, context);
    }

    /**
     * A new key object is built on every call, so hits depend on AddressKey equality rather than
     * identity.
     */
    private static Address intern(long address, int index, Context3 context) {
        final AddressKey key = new AddressKey(address, index, context);
        Address result = (Address) cache.get(key);
        if (result == null) {
            result = new Address(address, index, context);
            cache.put(key, result);
        }
        return result;
    }

    public static boolean isValidAddress(String address) {
        return addressPattern.matcher(address).matches();
    }

    // Other names of ofAddress and isValidAddress.

    public static Address of(long address) { return ofAddress(address); }

    public static Address create(long address) { return ofAddress(address); }

    public static Address createAddress(long address) { return ofAddress(address); }

    public static Address forAddress(long address) { return ofAddress(address); }

    public static Address fromOffset(long address) { return ofAddress(address); }

    public static Address valueOf(long address) { return ofAddress(address); }

    public static boolean isHex(String address) { return isValidAddress(address); }

    public static boolean isAddress(String address) { return isValidAddress(address); }
}
