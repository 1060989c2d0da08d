/*
 * Supplies integer debug levels from a properties file, backed by fixed defaults of 0. load writes
 * the defaults to the file if it is missing. It then reads the file over those defaults and swaps
 * in a new instance. getLevel accepts only keys that exist in the defaults.
 */
package obrilia;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class SystemProperties {

	private static final Logger LOG = Logger.forClass(SystemProperties.class);
	/**
	 * Declared before instance so it is initialized first. The KEY_ fields are compile-time
	 * constants, so createDefaults can use them even though they are declared later.
	 */
	private static final Properties DEFAULTS = createDefaults();
	private static SystemProperties instance = new SystemProperties(DEFAULTS);
	public static final String KEY_IMAGE_LOADER_LEVEL = "debuglevel_imageLoader";
	public static final String KEY_PARSER_LEVEL = "debuglevel_parser";
	public static final String KEY_TYPE_SOLVER_LEVEL = "debuglevel_typeSolver";
	public static final String KEY_SIMPLIFY_LEVEL = "debuglevel_simplify";
	public static final String KEY_ALIAS_LEVEL = "debuglevel_alias";
	public static final String KEY_LOCAL_PARA_LEVEL = "debuglevel_localParaCreation";

	private final Properties values;

	private SystemProperties(Properties values) {
		this.values = values;
	}

	public static void load(File path) throws IOException {
		
		Properties p = new Properties(DEFAULTS);
		if (!path.isFile()) {
			SafeFileWriter writer = new SafeFileWriter(path);
			try {
				DEFAULTS.store(writer, "Auto generated at "+new Date().toString());
			}
			finally {
				FileUtils.closeQuietly(writer);
			}
		}
				
		FileReader reader = new FileReader(path);
		try {
			p.load(reader);
		}
		finally {
			FileUtils.closeQuietly((Closeable) reader);
		}
		instance = new SystemProperties(p);
	}

	private static Properties createDefaults() {		
		Properties p = new Properties();
		p.put(KEY_IMAGE_LOADER_LEVEL, "0");
		p.put(KEY_PARSER_LEVEL, "0");
		p.put(KEY_TYPE_SOLVER_LEVEL, "0");
		p.put(KEY_SIMPLIFY_LEVEL, "0");
		p.put(KEY_ALIAS_LEVEL, "0");
		p.put(KEY_LOCAL_PARA_LEVEL, "0");
		
		return p;
	}
	
	

	/**
	 * Parses the stored text as an int, so a non-numeric value in the file throws
	 * NumberFormatException. A key absent from the file falls back to its default through the
	 * Properties chain set up in load.
	 */
	public static int getLevel(String key) {
		requireKey(key);
		return Integer.parseInt(instance.values.getProperty(key));
	}

	private static void requireKey(String key) {
		if (instance.values == null)
			throw new RuntimeException("No read yet");
		if (!DEFAULTS.containsKey(key))
			throw new RuntimeException("The requested key '"+key+"' is not valid.");
	}
}
