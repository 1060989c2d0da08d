/*
 * Builds the call relation among the functions of the disassembler's method cache and reports it.
 * collect fills two maps, callee lists and caller lists, both keyed by address. printCallers,
 * printCallees and write only read those maps, so they show nothing until collect has run. Every
 * name shown comes from nameOf, which looks the symbol up in the function table.
 */
package obrilia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects which cached function calls which (`-c printFunctionRelation`), logs both directions
 * and writes the relation as a Graphviz dot file (render with `dot -Tpdf -O __03_overview`).
 */
public class GlobalRelationPrinter {
	private static final Logger log = Logger.forClass(GlobalRelationPrinter.class);

	private final Disassembler disassembler;
	private final OutputFiles outputFiles;
	/**
	 * TreeMap and TreeSet keep functions and their partners sorted by Address, so the logs and the
	 * dot file come out in a stable order.
	 */
	private final Map<Address, SortedSet<Address>> callees = new TreeMap<Address, SortedSet<Address>>();
	private final Map<Address, SortedSet<Address>> callers = new TreeMap<Address, SortedSet<Address>>();

	public GlobalRelationPrinter(Disassembler disassembler, OutputFiles outputFiles) {
		this.disassembler = disassembler;
		this.outputFiles = outputFiles;
	}

	/**
	 * Reads the lines of every function in the method cache; each direct call to another cached
	 * function is one relation.
	 */
	public void collect() {
		final MethodCache cache = disassembler.getMethodCache();
		final List<Address> functions = cache.getAddresses();
		// Both maps get an empty set for every cached function first. A function with no calls is
		// still listed, and the containsKey check below depends on this.
		for (Address function : functions) {
			callees.put(function, new TreeSet<Address>());
			callers.put(function, new TreeSet<Address>());
		}
		for (Address function : functions) {
			final List lines = cache.get(function);
			if (lines == null) {
				continue;
			}
			for (AsmLine line : (List<AsmLine>) lines) {
				// Each line goes through the optimizer before its call status and targets are
				// read.
				disassembler.getOptimizer().processLine(line, true);
				if (!line.isCall()) {
					continue;
				}
				for (Address target : line.getTargetsList()) {
					// Only targets that are cached functions count, and the sets drop repeated
					// calls between the same pair. A function calling itself appears in both of
					// its own sets.
					if (callers.containsKey(target)) {
						callees.get(function).add(target);
						callers.get(target).add(function);
					}
				}
			}
		}
	}

	public void printCallers() {
		for (Map.Entry<Address, SortedSet<Address>> entry : callers.entrySet()) {
			log.info(nameOf(entry.getKey()) + " is called by " + names(entry.getValue()));
		}
	}

	public void printCallees() {
		for (Map.Entry<Address, SortedSet<Address>> entry : callees.entrySet()) {
			log.info(nameOf(entry.getKey()) + " calls " + names(entry.getValue()));
		}
	}

	/**
	 * Writes a digraph with one quoted node per function and one edge per call. If the file cannot
	 * be opened, the FileNotFoundException is rethrown unchecked.
	 */
	public void write(File file) {
		final PrintWriter writer;
		try {
			writer = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Failed to open " + file, e);
		}
		try {
			writer.println("digraph overview {");
			// Nodes are written before edges so that functions with no calls still show up in the
			// graph.
			for (Address function : callees.keySet()) {
				writer.println("  \"" + nameOf(function) + "\";");
			}
			for (Map.Entry<Address, SortedSet<Address>> entry : callees.entrySet()) {
				for (Address callee : entry.getValue()) {
					writer.println("  \"" + nameOf(entry.getKey()) + "\" -> \"" + nameOf(callee) + "\";");
				}
			}
			writer.println("}");
		} finally {
			// The writer is closed in finally, so it is released even when a write throws.
			FileUtils.closeQuietly(writer);
		}
		log.info("wrote " + file);
	}

	/**
	 * findOrCreateSymbol may add a FUNCTION symbol to the table for an address that has none.
	 */
	private String nameOf(Address address) {
		return disassembler.getFunctionTable().findOrCreateSymbol(address, SymbolKind.FUNCTION).getName();
	}

	/**
	 * Joins the names with ", ". An empty set gives an empty string.
	 */
	private String names(SortedSet<Address> addresses) {
		final StringBuilder sb = new StringBuilder();
		for (Address address : addresses) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(nameOf(address));
		}
		return sb.toString();
	}
}
