package obrilia;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Cache of the asm lines of functions, kept in the file storage. */
public class MethodCache {
	private static final Logger logger = Logger.forClass(MethodCache.class);

	private final FileAccess storage;

	public MethodCache(FileAccess storage) {
		assert storage != null;
		this.storage = storage;
	}

	/**
	 * @param address      of the function start
	 */
	@Nullable
	public List get(Address address) {
		// Throws rather than returning null when the address is not among the cached function
		// starts.
		String key = keyFor(findFunctionStart(address));
		if (storage.exists(key)) {
			return LineUtils.read(storage.openInput(key));
		}
		return null;
	}

	/**
	 * Finds the cached address that has the same value as the given function start.
	 */
	private Address findFunctionStart(Address address) {
		// Only addresses with offset 0 can start a function.
		if (address.index != 0) {
			throw new RuntimeException("Bad address for function start: " + address);
		}

		// Matches on value alone, so the key comes from the stored address, not the one asked for.
		for (Address a : (List<Address>) listAll()) {
			if (a.value == address.value) {
				return a;
			}
		}
		throw new RuntimeException("Can not find cached lines for " + address);
	}

	/**
	 * @param lines starting with main address line. If this is not the case we will log a warning
	 * and the values are not written.
	 */
	public void put(Address address, List lines) {
		assert address != null;
		// The first line must carry exactly the given address, otherwise nothing is stored.
		if (((AsmLine) lines.get(0)).getAddress().equals(address)) {
			LineUtils.write(lines, storage.openOutput(keyFor(address)));
		} else {
			logger.warn("The first line is " + lines.get(0) + " but the main address is " + address +
					". WILL NO WRITE THIS METHOD.");
		}
	}

	public void clear() {
		storage.makeDirectory("method_cache");
	}

	public List listAll() {
		List result = new ArrayList();
		for (String key : (List<String>) storage.listFiles("method_cache")) {
			result.add(AddressFactory.parse(key));
		}
		return result;
	}

	/**
	 * For example, an address printing as 1000 gives the key method_cache/1000.
	 */
	private String keyFor(Address address) {
		assert address != null;
		return "method_cache" + '/' + address.toString();
	}

	public List<Address> getAddresses() {
		return listAll();
	}

	public List<Address> getEntries() {
		return listAll();
	}
}
