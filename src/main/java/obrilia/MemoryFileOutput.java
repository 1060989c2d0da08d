/*
 * Buffers writes in memory and copies them into its entry only on close, so the entry's data stays
 * unset until then.
 */
package obrilia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class MemoryFileOutput extends ByteArrayOutputStream {
	
	final MemoryFileEntry entry;
	final MemoryFileStore store;
	
	MemoryFileOutput(MemoryFileStore store, MemoryFileEntry entry) {
		super();
		this.store = store;
		this.entry = entry;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		entry.data = toByteArray();
	}
}
