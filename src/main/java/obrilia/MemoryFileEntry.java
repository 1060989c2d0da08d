/*
 * Holds one in-memory file's bytes and its creation time in milliseconds.
 */
package obrilia;

class MemoryFileEntry {
	
	byte[] data;
	long timestamp = System.currentTimeMillis();
	
}
