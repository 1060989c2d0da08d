package obrilia;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BuiltinRegistry {

	/**
	 * Sorted by full name; keys of addBuiltin entries carry the _obrilia_ prefix, those from addAll
	 * do not.
	 */
	private final SortedMap functions = new TreeMap();
	private final SortedMap handlers = new TreeMap();

	public void addAll(List obriliaSignature) {
		for (MethodSignature addObriliaSignature : (List<MethodSignature>) obriliaSignature) {
			register(addObriliaSignature);
		}
	}

	public void addBuiltin(String obriliaHeader) {
		addBuiltin(obriliaHeader, null);
	}

	public void register(String obriliaHeader) { addBuiltin(obriliaHeader); }

	public void registerWithHandler(String obriliaHeader, BuiltinInliner inliner) { addBuiltin(obriliaHeader, inliner); }

	/**
	 * Define a builtin function. It is registered under its name with the prefix _obrilia_.
	 * @param inliner optional handler, stored for the prefixed name
	 */
	public void addBuiltin(String obriliaHeader, BuiltinInliner inliner) {
		// The header's own name must not begin with an underscore, and a header naming foo ends up
		// stored as _obrilia_foo, the key that lookup("foo") builds.
		MethodSignature signature = CSignatureParser.parseFunction(obriliaHeader, SymbolSource.ASM_OPCODE_SUPPORT);
		assert !signature.getName().startsWith("_");
		String callName = "_obrilia_" + signature.getName();
		register(new SignatureBuilder(signature).setName(callName).build());
		if (inliner != null) {
			handlers.put(callName, inliner);
		}
	}

	/**
	 * A duplicate name fails the assert; with assertions disabled, the TreeMap put replaces the
	 * earlier signature.
	 */
	private void register(MethodSignature signature) {
		assert !functions.containsKey(signature.getName()) : "Already know a builtin function named "
				+ StringUtil2.quote(signature.getName());
		functions.put(signature.getName(), signature);
	}

	public MethodSignature lookup(String name) {
		return get("_obrilia_" + name);
	}

	@Nonnull
	public MethodSignature get(String globalName) {
		assert functions.containsKey(globalName) : "Don't know the builtin function " + StringUtil2.quote(globalName);
		return (MethodSignature) functions.get(globalName);
	}

	@Nullable
	public MethodSignature find(String globalName) {
		if (functions.containsKey(globalName)) {
			return (MethodSignature) functions.get(globalName);
		}
		return null;
	}

	/**
	 * Answers only for registered names, and a builtin added without an inliner yields false.
	 */
	public boolean hasHandler(String globalName) {
		assert functions.containsKey(globalName) : "Don't know the builtin function " + StringUtil2.quote
				(globalName);
		return handlers.containsKey(globalName);
	}

	public BuiltinInliner getHandler(String globalName) {
		BuiltinInliner handler = (BuiltinInliner) handlers.get(globalName);
		assert handler != null;
		return handler;
	}
}
