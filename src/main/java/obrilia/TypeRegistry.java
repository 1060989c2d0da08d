package obrilia;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps user-defined types.
 */
public class TypeRegistry {
	/** Maps a type name to the aliased type.*/
	final Map typedefs;
	/** Maps a struct name to the structure definition.*/
	final Map structs;
	
	public TypeRegistry() {
		typedefs = new HashMap();
		structs = new HashMap();
	}
	
}
