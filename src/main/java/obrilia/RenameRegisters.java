/*
 * Renames registers in a method's statements from a user-supplied list. Only NameRegisterEntry
 * items are used, and each maps a register name to a new name, both wrapped as Register objects
 * with an empty second argument. One substitution rewrite then applies the whole map.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Renames registers as given by the user. */
public class RenameRegisters extends DecompilerPass {

	private final List renames;

	public RenameRegisters(List renames) {
		super("rename_register", "rename registers upon user", PassRequirement.STATEMENTS);
		this.renames = renames;
	}

	@Override
	public void runPass(ProgressFactory m, MethodDecompiler d) {
		Map replace = new HashMap();
		for (Object o : renames) {
			if (o instanceof NameRegisterEntry) {
				NameRegisterEntry e = (NameRegisterEntry) o;
				replace.put(new Register(e.getRegister(), ""),
						new Register(e.getName(), ""));
			}
		}
		// Two entries with the same target name would merge distinct registers, so every target
		// must be unique.
		List values = new ArrayList(replace.values());
		Set uniqueValues = new HashSet(values);
		assert uniqueValues.size() ==
				values.size() : "target name used more than once";
		d.applyRewriter(new SelectiveRewriter(true, true, new SubstitutionSimplifier(replace)));
	}
}
