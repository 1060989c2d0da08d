/*
 * Collects everything the user has said about one disassembled binary. This covers per-address
 * function inputs such as signatures and local overrides, address filters, globals, segments,
 * libraries, data ranges, code and data addresses, labels, per-address jump settings, skip rules,
 * jump tables, name overrides and structs. Most add methods store the item in its own collection
 * and also append it to allInputs, which keeps insertion order. Function signatures and globals
 * are also registered in the shared SymbolTable. Data-range lookups go through rangeIndex, which
 * has to be rebuilt after ranges are added without a rebuild. The one-line methods at the end
 * expose the same operations under the names used by the .info reader and the driver.
 */
package obrilia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AsmProgram
{
	protected static final Logger logger = Logger.forClass(AsmProgram.class);

	/**
	 * A TreeMap, so iteration follows Address ordering. Each value is a mutable list that later
	 * calls append to and remove from.
	 */
	private final Map functionInputs = new TreeMap();    // Map<Address, List<UserInput>>
	/**
	 * A HashSet of filters. AddressFilter2 does not override equals, so two separately built
	 * filters with the same contents are both kept, and their iteration order is not defined.
	 */
	private final Set ranges = new HashSet();
	/**
	 * Sorted by GlobalSymbol.compareTo, which looks only at the address, so a second global at an
	 * already-used address is not stored.
	 */
	private final SortedSet globalNames = new TreeSet();
	private final List segments = new ArrayList();
	private final List libraries = new ArrayList();

	private final List addressRanges = new ArrayList();

	// All the other various types of the pieces of user-input the user can provide about this
	// program.
	private final List userInputs = new ArrayList();
	private final List codeAddresses = new ArrayList();
	private final List labels = new ArrayList();
	private final List dataAddresses = new ArrayList();
	private final List addressLabels = new ArrayList();
	/**
	 * Holds at most one InputTransform per address. Later puts replace earlier ones, but allInputs
	 * keeps every object that was added.
	 */
	private final Map userSettings = new HashMap();
	private final List extraInputs = new ArrayList();

	/**
	 * Stays stale after addRangeInternal(range, false) until rebuildRangeIndex runs.
	 */
	private RangeTree rangeIndex = new RangeTree(new ArrayList());   // Rebuilt from addressRanges by rebuildRangeIndex()

	private List allInputs = new ArrayList();     // All the user-inputs in the order that they were added.

	private static final boolean verbose = false;
	private final List skipRules = new ArrayList();
	private final File binaryFile;
	private final File outputFile;
	private final SymbolTable symbolTable;
	private final Map jumpTables = new HashMap();
	private BuiltinRegistry signatureLookup;
	private final PatternFilter includeAllFilter;
	private final PatternFilter excludeFilter;

	public AsmProgram(File binaryFile, File outputFile, SymbolTable symbolTable)
	{
		includeAllFilter = new PatternFilter("", true, "all");
		excludeFilter = new PatternFilter("", false, "all,.*bswap.*");
		this.binaryFile = binaryFile;
		this.outputFile = outputFile;
		this.symbolTable = symbolTable;
	}

	/**
	 * Stores the given list itself, so later addFunctionInput calls for this address append to the
	 * caller's list. The name of the first SignatureInput in the list is registered as a function
	 * symbol.
	 */
	public void setFunctionInputs(Address address, List inputs)
	{
		assert !functionInputs.containsKey(address) : "Already have function-inputs for " + address;
		functionInputs.put(address, inputs);
		MethodSignature signature = null;
		for (Object input : inputs) {
			UserInput userInput = (UserInput) input;
			if (userInput instanceof SignatureInput) {
				signature = ((SignatureInput) userInput).getSignature();
				break;
			}
		}

		assert signature != null : "No signature for " + address + " in user-inputs";
		addFunctionSymbol(address, signature);
		allInputs.addAll(inputs);
	}

	/**
	 * Creates the list on first use. Every SignatureInput added here also registers a function
	 * symbol, which fails the assertion in addSymbol if that name already belongs to another
	 * address.
	 */
	public void addFunctionInput(Address address, UserInput userInput)
	{
		if (!functionInputs.containsKey(address)) {
			functionInputs.put(address, new ArrayList());
		}

		List inputs = (List) functionInputs.get(address);
		inputs.add(userInput);
		if (userInput instanceof SignatureInput) {
			SignatureInput signatureInput = (SignatureInput) userInput;
			MethodSignature signature = signatureInput.getSignature();
			addFunctionSymbol(address, signature);
		}

		allInputs.add(userInput);
	}

	/**
	 * Looks for an existing symbol of the same name and kind and asserts it sits at this address.
	 * A new USER-scope symbol is added in either case.
	 */
	private void addSymbol(Address address, String name, SymbolKind kind)
	{
		final SymbolFilter filter = SymbolFilter.create().withName(name).withKinds(kind);
		final AsmOwner existingSymbol = symbolTable.findUniqueSymbol(filter);
		if (existingSymbol != null) {
			// If there is already a symbol with the same name then it must be at the same
			// address as what we are adding.  It is not allowed to have two symbols with
			// the same name.
			assert existingSymbol.address.equals(address) : "There is already a symbol with the name "
					+ StringUtil2.quote(name) + " at address "
					+ existingSymbol + " wants to add another symbol "
					+ "with this name at " + address;
		}

		symbolTable.addSymbol(new AsmOwner(address, name, kind, SymbolScope.USER));
	}

	private void addFunctionSymbol(Address address, MethodSignature signature)
	{
		addSymbol(address, signature.getName(), SymbolKind.FUNCTION);
	}

	/**
	 * When there are no inputs, the empty list returned is not stored, so adding to it records
	 * nothing.
	 */
	public List getFunctionInputs(Address address)
	{
		List list = (List) functionInputs.get(address);
		return (list == null) ? new ArrayList() : list;
	}

	/**
	 * Tries three sources in order: the first SignatureInput stored for the address, then a
	 * signature found by the address's function-symbol name, then a newly made default. If a list
	 * exists but has no SignatureInput, it throws instead of falling back.
	 */
	public MethodSignature getSignature(Address target, boolean acceptUnresolvedSignatures)
	{
		List inputs = (List) functionInputs.get(target);
		if (inputs != null) {
			for (Object input : inputs) {
				UserInput userInput = (UserInput) input;
				if (userInput instanceof SignatureInput) {
					return ((SignatureInput) userInput).getSignature();
				}
			}

			throw new RuntimeException("Can't find signature for " + target);
		}

		AsmOwner owner = symbolTable.findSymbol(target, SymbolKind.FUNCTION);
		if (owner != null) {
			MethodSignature found = findSignatureByName(owner.getName());
			if (found != null) {
				return found;
			}
		}

		final AsmOwner function = symbolTable.findOrCreateSymbol(target, SymbolKind.FUNCTION);
		final String functionName = function.getName();

		// No known signature for this function, so create a default one and remember it.
		MethodSignature method = createExternalSignature(functionName);
		// Storing the default makes the next call for this address return the same object from the
		// first step. The default's name is the plain symbol name, with no "ext_" prefix.
		addFunctionInput(target, new SignatureInput("auto-created", method));
		return method;
	}

	@Nullable
	public MethodSignature findSignatureByName(String name)
	{
		// Only userInputs is searched, not functionInputs, and the first exact name match wins.
		// setSignatureLookup must have been called before the registry step below is reached.
		for (Object input : userInputs) {
			UserInput user = (UserInput) input;
			if (user instanceof SignatureInput) {
				SignatureInput signatureInput = (SignatureInput) user;
				if (signatureInput.getSignature().getName().equals(name)) {
					return signatureInput.getSignature();
				}
			}
		}

		final MethodSignature result = signatureLookup.find(name);
		if (result != null) {
			return result;
		}

		return null;
	}

	/**
	 * Nothing is stored on the fallback path, so each call for an unknown name builds a new
	 * signature. For example, "printf" gives "ext_printf".
	 */
	public MethodSignature getSignatureOrExternal(String name, boolean acceptUnresolvedSignatures)
	{
		MethodSignature sig = findSignatureByName(name);
		if (sig != null) {
			return sig;
		}

		// No known signature: treat the function as defined externally.
		return createExternalSignature("ext_" + name);
	}

	/**
	 * Builds a signature with no inputs and a single output: an int of undefined signedness, the
	 * emitter's word size, bound to the emitter's default register. It depends on
	 * Disassembler.instance already having an optimizer context.
	 */
	private MethodSignature createExternalSignature(String externName)
	{
		final SlotList singleOutput = new SlotList();
		final InstructionEmitter emitter = Disassembler.instance.getOptimizer().getContext();
		singleOutput.add(new Slot(new IntType(Signedness3.UNDEF, emitter.getWordSize()), new VarRef(emitter.defaultRegisterName())));

		return new MethodSignature(SymbolSource.CREATED_BY_OBRILIA,
				externName, singleOutput, new SlotList(), false, 0, new TreeMap(), false);
	}

	public void addAddressFilter(AddressFilter2 filter)
	{
		ranges.add(filter);
		allInputs.add(filter);
	}

	public void addGlobalName(GlobalSymbol global)
	{
		// Walks every global to check the address is unused before the symbol is registered. With
		// assertions off, a duplicate is still passed to addSymbol, and the TreeSet then drops it.
		for (Object loopName : globalNames) {
			GlobalSymbol name = (GlobalSymbol) loopName;
			if (name.getAddress() == global.getAddress()) {
				assert (false) : String.format("While adding '%s' = %d (=0x%x) found that there is already a name: '%s'", global.getName(), name.getAddress(), name.getAddress(), name.getName());
			}
		}

		addSymbol(AddressFactory.ofAddress(global.getAddress()), global.getName(), SymbolKind.GLOBAL);

		globalNames.add(global);
		allInputs.add(global);
	}

	public Set getGlobalNames()
	{
		return globalNames;
	}

	public Set getAddressFilters()
	{
		return ranges;
	}

	public void addSegment(SymbolPair segment)
	{
		segments.add(segment);
		allInputs.add(segment);
	}

	public void addLibrary(LibraryExpressionEntry library)
	{
		libraries.add(library);
		allInputs.add(library);
	}

	/**
	 * Find the display name of the segment for an
	 * address.
	 * @param address line address
	 * @return the segment name, or null if no segment contains the address
	 */
	public String findSegmentName(Address address)
	{
		// Both bounds are inclusive and segments are checked in insertion order, so the first
		// match wins. For example, a segment 0x1000..0x1FFF contains 0x1FFF.
		for (Object segment1 : segments) {
			SymbolPair segment = (SymbolPair) segment1;
			if (address.address >= segment.getFirst().address && address.address <= segment.getSecond().address) {
				return segment.getText();
			}
		}

		return null;
	}

	public void addRange(AddressRangeInput range)
	{
		addRangeInternal(range, true);
	}

	/**
	 * Duplicates, judged by equal start and end, are ignored. Passing false lets a caller add many
	 * ranges and rebuild the index once with rebuildRangeIndex.
	 */
	void addRangeInternal(AddressRangeInput range, boolean rebuildRangeTree)
	{
		for (Object addressRange : addressRanges) {
			if (addressRange.equals(range)) {
				return;
			}
		}

		addressRanges.add(range);
		allInputs.add(range);
		if (rebuildRangeTree) {
			rebuildRangeIndex();
		}
	}

	/**
	 * Looks the raw address value up in rangeIndex. The payload is the AddressRangeInput attached
	 * when the index was built, and null means no range covers the address.
	 */
	public AddressRangeInput getRangeFor(Address addr)
	{
		assert (rangeIndex != null);
		assert (addr != null);
		final DataRange range = rangeIndex.find(addr.address);
		if (range == null) {
			return null;
		}

		return (AddressRangeInput) range.payload;
	}

	public boolean hasRange(Address addr)
	{
		assert (rangeIndex != null);
		assert (addr != null);
		final DataRange range = rangeIndex.find(addr.address);
		return range != null;
	}

	public void addUserInput(UserInput input)
	{
		userInputs.add(input);
		allInputs.add(input);
	}

	public void addCodeAddress(CodeAddressInput codeAddress)
	{
		codeAddresses.add(codeAddress);
		allInputs.add(codeAddress);
	}

	public void addLabel(LabeledInput label)
	{
		labels.add(label);
		allInputs.add(label);
	}

	public void addDataAddress(AddressInput dataAddress)
	{
		dataAddresses.add(dataAddress);
		allInputs.add(dataAddress);
	}

	/**
	 * Builds a new sorted set on every call, so duplicate code addresses collapse into one entry.
	 */
	public SortedSet getCodeAddresses()
	{
		final SortedSet result = new TreeSet();
		for (Object codeAddress1 : codeAddresses) {
			CodeAddressInput codeAddress = (CodeAddressInput) codeAddress1;
			result.add(codeAddress.getAddress());
		}

		return result;
	}

	/**
	 * Each label's text is resolved as a function name, so every label must name a function known
	 * to the symbol table.
	 */
	public Set getLabelAddresses()
	{
		final Set result = new TreeSet();
		for (Object label1 : labels) {
			LabeledInput label = (LabeledInput) label1;
			AsmOwner fun = symbolTable.lookupFunction(label.getText());
			result.add(fun.getAddress());
		}

		return result;
	}

	public SortedSet getDataAddresses()
	{
		final SortedSet result = new TreeSet();

		for (Object dataAddress1 : dataAddresses) {
			AddressInput dataAddress = (AddressInput) dataAddress1;
			result.add(dataAddress.getAddress());
		}

		return result;
	}

	public List getCodeAddressList()
	{
		return codeAddresses;
	}

	public List getLabelList()
	{
		return labels;
	}

	public List getDataAddressList()
	{
		return dataAddresses;
	}

	/**
	 * A symbol with attributes is resolved by that address. Otherwise it is resolved by name,
	 * falling back to an external signature.
	 */
	public MethodSignature getSignatureFor(Symbol symbol, boolean acceptUnresolvedSignatures)
	{
		if (symbol.getAttributes() != null) {
			return getSignature(symbol.getAttributes(), acceptUnresolvedSignatures);
		}

		return getSignatureOrExternal(symbol.getName2(), acceptUnresolvedSignatures);
	}

	/**
	 * Scans the stored ranges directly and never consults rangeIndex, so it sees ranges added
	 * without a rebuild. The same start and end rule as AddressRangeInput applies.
	 */
	public boolean isRangeDefined(Address start, Address end)
	{
		final DataRange newRange = new DataRange(start.address, end.address - start.address);

		for (Object addressRange : addressRanges) {
			AddressRangeInput range = (AddressRangeInput) addressRange;
			if (newRange.equals(range.getRange())) {
				return true;
			}
		}

		return false;
	}

	public void saveProject()
	{
		InfoFileIO.save(this, outputFile, symbolTable);
	}

	public Map getFunctionInputMap()
	{
		return functionInputs;
	}

	public List getSegments()
	{
		return segments;
	}

	public List getLibraries()
	{
		return libraries;
	}

	public List getRanges()
	{
		return addressRanges;
	}

	public List getUserInputs()
	{
		return userInputs;
	}

	public PatternFilter getFilter(boolean include)
	{
		return include ? includeAllFilter : excludeFilter;
	}

	public void addSetting(InputTransform setting)
	{
		addSettingOrAuto(setting, false);
	}

	/**
	 * Manual settings must be the first setting at their address. Auto settings must carry the
	 * label "auto"; they replace only an earlier auto setting and never a user one. A replaced
	 * auto setting stays in allInputs next to its replacement.
	 */
	public void addSettingOrAuto(InputTransform setting, boolean addManual)
	{
		if (addManual) {
			assert !userSettings.containsKey(setting.getAddress());

			userSettings.put(setting.getAddress(), setting);
			allInputs.add(setting);
			return;
		}

		InputTransform original = (InputTransform) userSettings.get(setting.getAddress());

		assert setting.getLabel().equals("auto");
		if (original != null && !original.getLabel().equals("auto")) {
			// There is already a setting here, we will not replace it.
			return;
		}

		userSettings.put(setting.getAddress(), setting);
		allInputs.add(setting);
	}

	/**
	 * Returns a sorted copy, so sorting never changes userSettings.
	 */
	public List getSortedSettings()
	{
		ArrayList result = new ArrayList(userSettings.values());
		Collections.sort(result, new AddressComparator(this));
		return result;
	}

	/**
	 * Addresses with no setting report JumpKind.NONE.
	 */
	public JumpKind getSettingType(Address target)
	{
		InputTransform setting = (InputTransform) userSettings.get(target);
		return setting != null ? setting.getTransformation() : JumpKind.NONE;
	}

	/**
	 * Replaces any earlier setting at the address, whether manual or auto, with one labelled
	 * "user-set".
	 */
	public void setSetting(Address target, JumpKind transformation)
	{
		final InputTransform setting = new InputTransform("user-set", target, transformation);
		userSettings.put(target, setting);
		allInputs.add(setting);
	}

	public List getAllInputs()
	{
		return allInputs;
	}

	/**
	 * Replaces the list reference, so the add methods afterwards append to the new list.
	 */
	public void setAllInputs(List allInputs)
	{
		this.allInputs = allInputs;
	}

	/**
	 * Attaches each input as the payload of a DataRange built from its range, so range lookups can
	 * return the input that defines the range.
	 */
	public void rebuildRangeIndex()
	{
		final List toSort = new ArrayList();

		for (Object addressRange : addressRanges) {
			AddressRangeInput range = (AddressRangeInput) addressRange;
			DataRange dataRange = new DataRange(range.getRange());
			dataRange.payload = range;
			toSort.add(dataRange);
		}

		rangeIndex = new RangeTree(toSort);
	}

	public List getFiltersContaining(Address addr)
	{
		final List found = new ArrayList();

		for (Object range1 : ranges) {
			AddressFilter2 range = (AddressFilter2) range1;
			if (range.isAddressSelected(addr)) {
				found.add(range);
			}
		}

		return found;
	}

	/**
	 * Only an integer constant or a register reference whose register is an Address can match; any
	 * other expression returns false. The address value is then tested against each skip range in
	 * insertion order.
	 */
	public boolean matchesSkipRule(Expression2 expr)
	{
		long address;
		if (expr instanceof IntConst) {
			address = ((IntConst) expr).getLongValue();
		} else {
			if (!(expr instanceof RegisterRef)) {
				return false;
			}

			Address realAddr = (Address) ((RegisterRef) expr).getRegister();
			assert realAddr.isDefault();
			address = realAddr.address;
		}

		for (Object skipRule : skipRules) {
			AddressRange range = (AddressRange) skipRule;
			if (range.getRange().contains(address)) {
				return true;
			}
		}

		return false;
	}

	public void addSkipRule(AddressRange range)
	{
		skipRules.add(range);
	}

	public List getSkipRules()
	{
		return skipRules;
	}

	/**
	 * Resolved signatures are returned unchanged. For an unresolved one, the first LocalTypedEntry
	 * stored at the signature's address wins, and findAddressOf throws if no address carries that
	 * signature name.
	 */
	public MethodSignature getOverride(MethodSignature sig)
	{
		if (sig.isResolved()) {
			return sig;
		}

		Address key = findAddressOf(sig);
		List inputs = (List) functionInputs.get(key);
		for (Object input : inputs) {
			UserInput in = (UserInput) input;
			if (in instanceof LocalTypedEntry) {
				LocalTypedEntry override = (LocalTypedEntry) in;
				return override.getSignature();
			}
		}

		return sig;
	}

	/**
	 * Removes every LocalTypedEntry at the address and then appends one new entry, so at most one
	 * remains. The i-- keeps the index on the element that slid into the removed slot. The new
	 * entry is not added to allInputs.
	 */
	public void setOverride(MethodSignature original, MethodSignature override)
	{
		Address key = findAddressOf(original);
		List inputs = (List) functionInputs.get(key);
		for (int i = 0; i < inputs.size(); i++) {
			UserInput in = (UserInput) inputs.get(i);
			if (in instanceof LocalTypedEntry) {
				inputs.remove(i);
				i--;
			}
		}

		inputs.add(new LocalTypedEntry(null, override));
	}

	/**
	 * Works like setOverride but for SignatureInput entries. If the override has a different name,
	 * later lookups by the old name no longer find the address, and the symbol table is not
	 * updated.
	 */
	public void setSignatureOverride(MethodSignature original, MethodSignature override)
	{
		Address key = findAddressOf(original);
		List inputs = (List) functionInputs.get(key);
		for (int i = 0; i < inputs.size(); i++) {
			UserInput in = (UserInput) inputs.get(i);
			if (in instanceof SignatureInput) {
				inputs.remove(i);
				i--;
			}
		}

		inputs.add(new SignatureInput(null, override));
	}

	/**
	 * Scans every address's inputs for a SignatureInput with the same name and asserts the name
	 * belongs to only one address. The break leaves only the inner loop, so the scan still visits
	 * every remaining address.
	 */
	private Address findAddressOf(MethodSignature sig)
	{
		String name = sig.getName();
		Address found = null;
		for (Iterator multInputs = functionInputs.entrySet().iterator(); multInputs.hasNext(); ) {
			final Map.Entry entry = (Map.Entry) multInputs.next();
			Collection inputs = (Collection) entry.getValue();
			for (Object input1 : inputs) {
				UserInput input = (UserInput) input1;
				if (input instanceof SignatureInput && ((SignatureInput) input).getSignature().getName().equals(name)) {
					assert found == null;
					found = (Address) entry.getKey();
					break;
				}
			}

		}

		if (found == null) {
			throw new IllegalArgumentException("Can not find the signature of " + sig);
		}

		return found;
	}

	/**
	 * Keyed by address; a later entry for the same address replaces the earlier one.
	 */
	public void addJumpTable(JumpTableEntry jumpTable)
	{
		jumpTables.put(jumpTable.getAddress(), jumpTable);
	}

	public JumpTableEntry getJumpTable(Address address)
	{
		return (JumpTableEntry) jumpTables.get(address);
	}

	public List getNameOverrides()
	{
		return addressLabels;
	}

	/**
	 * The first library with a matching name wins. On failure, the exception lists every name that
	 * was checked.
	 */
	public String getLibraryPath(String name)
	{
		// Libraries with the .l extension are looked up under the name "as".
		if (name.endsWith(".l")) {
			name = "as";
		}

		List entries = new ArrayList();
		for (Object library1 : libraries) {
			LibraryExpressionEntry library = (LibraryExpressionEntry) library1;
			String libName = library.getName();
			if (libName.equals(name)) {
				return library.getPath();
			}

			entries.add(libName);
		}

		String buf = "Could not find the library for the " + name
				+ " have: " + entries;
		throw new RuntimeException(buf);
	}

	/**
	 * Start and end are the same address, so findSegmentName matches only that one address for
	 * this segment.
	 */
	public void addAutoSegment(String name, long start)
	{
		addSegment(new SymbolPair("auto", AddressFactory.ofAddress(start),
				AddressFactory.ofAddress(start), name));
	}

	/**
	 * The first hint registered for an address wins, and later hints for the same address are
	 * dropped.
	 */
	public void addNameOverride(InterruptHintEntry call)
	{
		if (findNameOverride(call.getAddress()) == null) {
			addressLabels.add(call);
		}
	}

	public InterruptHintEntry findNameOverride(Address addr)
	{
		for (Object addressLabel : addressLabels) {
			InterruptHintEntry call = (InterruptHintEntry) addressLabel;
			if (call.getAddress().equals(addr)) {
				return call;
			}
		}

		return null;
	}

	public void setSignatureLookup(BuiltinRegistry signatureLookup)
	{
		this.signatureLookup = signatureLookup;
	}

	/**
	 * Updates only signatures held in userInputs; signatures stored in functionInputs are left
	 * unchanged.
	 */
	public void setAddressSize(int size)
	{
		for (Object userInput : userInputs) {
			UserInput input = (UserInput) userInput;
			if (input instanceof SignatureInput) {
				((SignatureInput) input).getSignature().setAddressSize(size);
			}
		}
	}

	public BuiltinRegistry getSignatureLookup()
	{
		return signatureLookup;
	}

	/**
	 * Does a linear scan of the globals and throws instead of returning null when nothing is at
	 * the address.
	 */
	@Nonnull
	public GlobalSymbol findSymbolByAddress(long address)
	{
		for (Object globalName : globalNames) {
			GlobalSymbol symbol = (GlobalSymbol) globalName;
			if (symbol.getAddress() == address) {
				return symbol;
			}
		}

		throw new RuntimeException("Not found");
	}

	/**
	 * Rename the function at <code>address</code> to
	 * function name <code>targetFunctionName</code>.
	 */
	public void renameFunction(Address address, String targetFunctionName)
	{
		// Only inputs whose class is exactly SignatureInput are considered. The rename replaces
		// the entry's label and keeps the same MethodSignature, so getFunctionName reports the new
		// name while the signature's own name stays unchanged.
		List userInputs = (List) functionInputs.get(address);

		for (int i = 0; i < userInputs.size(); i++) {
			final UserInput userInput = (UserInput) userInputs.get(i);
			if (userInput.getClass().equals(SignatureInput.class)) {
				final SignatureInput signatureInput = (SignatureInput) userInput;
				userInputs.set(i, new SignatureInput(targetFunctionName, signatureInput.getSignature()));
				return;
			}
		}

		throw new RuntimeException("There is no function signature for " + address);
	}

	public String getFunctionName(Address address)
	{
		List userInputs = (List) functionInputs.get(address);

		for (int i = 0; i < userInputs.size(); i++) {
			final UserInput userInput = (UserInput) userInputs.get(i);
			if (userInput.getClass().equals(SignatureInput.class)) {
				final SignatureInput signatureInput = (SignatureInput) userInput;
				return signatureInput.getLabel();
			}
		}

		throw new RuntimeException("There is no function signature for " + address);
	}

	public void addExtraInput(StructType type)
	{
		extraInputs.add(type);
	}

	public List getExtraInputs()
	{
		return extraInputs;
	}

	// The names InfoFileIO and the driver use for the members above.

	public void setEntries(Address address, List inputs) { setFunctionInputs(address, inputs); }

	/**
	 * Exposes the live map, so changes made through it bypass symbol registration and allInputs.
	 */
	public Map<Address, List<UserInput>> getEntries() { return functionInputs; }

	public void add(AddressFilter2 filter) { addAddressFilter(filter); }

	public Set<AddressFilter2> getCommonRegisterValues() { return ranges; }

	public List<AddressFilter2> getCommonRegisters(Address addr) { return getFiltersContaining(addr); }

	public void add(GlobalSymbol global) { addGlobalName(global); }

	public Set<GlobalSymbol> getGlobals() { return globalNames; }

	public GlobalSymbol getGlobal(long address) { return findSymbolByAddress(address); }

	public void add(SymbolPair segment) { addSegment(segment); }

	public List<SymbolPair> getLibraryRanges() { return segments; }

	public void add(LibraryExpressionEntry library) { addLibrary(library); }

	public List<LibraryExpressionEntry> getLibraryExpressions() { return libraries; }

	public void add(AddressRangeInput range) { addRange(range); }

	public void add(AddressRangeInput range, boolean rebuildRangeTree) { addRangeInternal(range, rebuildRangeTree); }

	/**
	 * Rebuilds the range index; call it after adding ranges without a rebuild.
	 */
	public void sortDataRanges() { rebuildRangeIndex(); }

	public List<AddressRangeInput> getDataRanges() { return addressRanges; }

	public boolean containsRange(Address start, Address end) { return isRangeDefined(start, end); }

	public boolean isExtraInDataRange(Address addr) { return hasRange(addr); }

	public void add(AddressRange range) { addSkipRule(range); }

	public List<AddressRange> getVolatileRanges() { return skipRules; }

	public void add(JumpTableEntry jumpTable) { addJumpTable(jumpTable); }

	public Collection<JumpTableEntry> getJumpTables() { return jumpTables.values(); }

	public void add(CodeAddressInput codeAddress) { addCodeAddress(codeAddress); }

	public SortedSet<Address> getExtraFunctions() { return getCodeAddresses(); }

	public void add(LabeledInput label) { addLabel(label); }

	public List<LabeledInput> getActiveFunctions() { return labels; }

	public void add(AddressInput dataAddress) { addDataAddress(dataAddress); }

	public List<AddressInput> getExtraBlocks() { return dataAddresses; }

	/**
	 * getLabels and getBranchTargets both return the sorted data addresses, and getFunctionStarts
	 * returns the code addresses.
	 */
	public SortedSet<Address> getLabels() { return getDataAddresses(); }

	public SortedSet<Address> getBranchTargets() { return getDataAddresses(); }

	public SortedSet<Address> getFunctionStarts() { return getCodeAddresses(); }

	/**
	 * The targets of the [jumpTable] tables: count entries of stride bytes from the table address.
	 */
	public Set<Address> getVariableTargets()
	{
		// For each table, reads count entries spaced stride bytes apart from the table address:
		// 2-byte entries as unsigned shorts, any other stride with readInt. For example, a table
		// at 0x4000 with stride 2 and count 3 reads 0x4000, 0x4002 and 0x4004. The set sorts the
		// targets and merges duplicates.
		final Set<Address> result = new TreeSet<Address>();
		// Depends on Disassembler.instance already having a loaded binary image.
		final BinaryReader image = Disassembler.instance.getConfig().getImage();
		for (JumpTableEntry table : getJumpTables()) {
			for (int i = 0; i < table.getCount(); i++) {
				final long entry = table.getAddress().address + (long) i * table.getStride();
				result.add(AddressFactory.ofAddress(table.getStride() == 2 ? image.readUnsignedShort(entry) : image.readInt(entry)));
			}
		}
		return result;
	}

	public void add(InputTransform transformation) { addSetting(transformation); }

	public void add(InputTransform transformation, boolean addManual) { addSettingOrAuto(transformation, addManual); }

	public List<InputTransform> getTransformations() { return getSortedSettings(); }

	public JumpKind getTransformation(Address target) { return getSettingType(target); }

	public void setJumpKind(Address target, JumpKind transformation) { setSetting(target, transformation); }

	public void add(InterruptHintEntry hint) { addNameOverride(hint); }

	public List<InterruptHintEntry> getInterruptHints() { return addressLabels; }

	public void add(UserInput input) { addUserInput(input); }

	public void set(Address address, UserInput input) { addFunctionInput(address, input); }

	public void addStruct(StructType type) { addExtraInput(type); }

	public List<StructType> getStructs() { return extraInputs; }

	/** Writes the .info file. */
	public void commit() { saveProject(); }

	public void save() { saveProject(); }

	public void refresh() { saveProject(); }

	public void setBuiltins(BuiltinRegistry builtins) { setSignatureLookup(builtins); }

	public void rename(Address address, String name) { renameFunction(address, name); }

	public String getLabel(Address address) { return getFunctionName(address); }

	public MethodSignature getSignature(String name) { return findSignatureByName(name); }

	public void replace(MethodSignature original, MethodSignature override) { setSignatureOverride(original, override); }

	/** Whether stores to the address must stay in place: it lies in a volatile range. */
	public boolean isProtected(Expression2 address) { return matchesSkipRule(address); }

	/**
	 * Uses the same skip-rule test as isProtected.
	 */
	public boolean hasSideEffects(Expression2 address) { return matchesSkipRule(address); }

	public List getSectionsAt(Address address) { return getFunctionInputs(address); }

	/**
	 * Despite the name, this overload returns the signature for the target, just as getSignature
	 * does.
	 */
	public MethodSignature getSectionsAt(Address target, boolean acceptUnresolvedSignatures) { return getSignature(target, acceptUnresolvedSignatures); }

	public void updateSignature(MethodSignature original, MethodSignature override) { setSignatureOverride(original, override); }
}
