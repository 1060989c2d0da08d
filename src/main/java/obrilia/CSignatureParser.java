/*
 * Turns C-like declaration text into Type objects, struct definitions and function signatures.
 * Each piece of text is tokenized by a CTypeParser, and the remaining base name is looked up by
 * resolveType. resolveType checks the shared static registry first, then the builtin integer, void
 * and bit names, and otherwise makes an empty forward-declared struct. registerTypedef and
 * parseStruct write into that registry, so a typedef or struct must be registered before any
 * declaration that names it. Otherwise a "struct X" name fails, while a bare single word quietly
 * becomes an empty struct. parseFunction splits a signature into return slots, parameter slots and
 * a trailing attribute block read by parseAttributes.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses simple C type definitions and function signatures. This parser is not
 * designed for arbitrary complicated declarations.
 */
public final class CSignatureParser {

	private static final boolean traceEnabled = false;
	private static final boolean strictMode = false;
	
	private static final Logger logger = Logger.forClass(CSignatureParser.class);

	/** Represents an integer.*/
	private static final Pattern intTypePattern = Pattern.compile("^[dsu][1248]$");
	
	/**
	 * Static and shared by every caller, so registrations persist across parses; registering a
	 * name again replaces the earlier entry.
	 */
	public static final TypeRegistry registry = new TypeRegistry();
	
	/**
	 * All members are static; the class is not meant to be instantiated.
	 */
	private CSignatureParser() {}

	/**
	 * Parses a variable declaration (name + type).
	 */
	public static TypedName parseDeclaration(String declaration) {
		// The parser calls below run in a fixed order, and whatever tokens remain after them form
		// the base type name.
		CTypeParser ds = new CTypeParser(declaration);
		int leadingPointers = ds.parsePointerDepth();
		List arrayDims = ds.parseArrayDims();
		String name = ds.removeLastToken();
		int trailingPointers = ds.parsePointerDepth();
		Type baseType = null;
		// A declaration that is only a name leaves baseType null, which is allowed only when no
		// pointers or array dimensions were read.
		if (ds.tokenCount() > 0) {
			baseType = resolveType(ds.joinTokens());
		}
		if ((arrayDims.size() > 0 || leadingPointers > 0 || trailingPointers > 0)
				&& baseType == null) {
			throw new CTypeParseException("Expected a type");
		}
		// Trailing pointers wrap the base type first, the arrays wrap that, and the leading
		// pointers end up outermost.
		Type type = TypeWrappers.wrapPointers(
				TypeWrappers.wrapArrays(
						TypeWrappers.wrapPointers(baseType, trailingPointers),
						arrayDims),
				leadingPointers);
		// Checked after the type, so a decorated declaration with no type reports "Expected a
		// type" even if its name is also missing.
		if (name == null) {
			throw new CTypeParseException("Expected a name");
		}
		TypedName global = new TypedName(type);
		global.setName(name);
		return global;
	}

	/**
	 * Whether the specified declaration names a known, non-void type.
	 */
	public static boolean isType(String declaration) {
		// Only CTypeParseException is turned into false; any other exception from parsing or
		// resolution still propagates.
		try {
			CTypeParser ds = new CTypeParser(declaration);
			ds.parseArrayDims();
			if (ds.tokenCount() < 1) {
				return false;
			}
			ds.parsePointerDepth();
			String trimmed = ds.joinTokens();
			// Tested on the base name left after array dimensions and pointer depth were parsed
			// off.
			if ("void".equals(trimmed) || trimmed.isEmpty()) {
				return false;
			}
			// The result is discarded; only whether resolution throws matters. An unknown single
			// word resolves to a forward-declared struct, so it counts as a type.
			resolveType(trimmed);
			return true;
		} catch (CTypeParseException e) {
			return false;
		}
	}

	public static Type parseType(String type) {
		// Unlike parseDeclaration, no name is read, and pointers are wrapped outside the arrays
		// rather than inside them.
		CTypeParser parser = new CTypeParser(type);
		List arrayDims = parser.parseArrayDims();
		if (parser.tokenCount() < 1) {
			throw new CTypeParseException();
		}
		int pointerDepth = parser.parsePointerDepth();
		String elementName = parser.joinTokens();
		if ("void".equals(elementName)) {
			throw new CTypeParseException();
		}
		// Arrays wrap the resolved element type first, and pointer depth is applied outermost.
		return TypeWrappers.wrapPointers(TypeWrappers.wrapArrays(resolveType(elementName), arrayDims),
				pointerDepth);
	}

	/**
	 * Whether the specified string consists of a template argument only and
	 * has no further tokens.
	 */
	public static boolean isSimpleName(String type) {
		// True only when a template argument was read and it consumed every token.
		CTypeParser parser = new CTypeParser(type);
		boolean nameAvailable = parser.parseTemplateArg() != null;
		return nameAvailable && parser.tokenCount() == 0;
	}

	/**
	 * Registers a typedef declaration (<code>typedef &lt;decl&gt;;</code>).
	 */
	public static void registerTypedef(String typedef) {
		typedef = typedef.trim();
		// The assert runs only when assertions are enabled; otherwise any string is accepted.
		assert typedef.startsWith("typedef ");
		// replace removes every occurrence of "typedef " and every ';', not just the leading
		// keyword and the final semicolon.
		String body = typedef.replace("typedef ", "").replace(";", "");
		// Parsed like a struct field with names optional; the declared name becomes the alias key
		// and replaces any earlier typedef of that name.
		Slot slot = parseParam(body, 0, false);
		registry.typedefs.put(slot.getName(), slot.getType());
	}
	
	/**
	 * <p>
	 * Parses a struct definition. This method makes assumptions about
	 * the format of the simplified struct definition:
	 * </p>
	 * <ul>
	 * <li>Begins with the String &quot;struct [name] {&quot;.
	 * <li>Ends with &quot;};&quot;.
	 * </ul>
	 */
	public static StructType parseStruct(String text) {
		// Strips the closing "};" (whitespace allowed between the two) so that the pattern only
		// has to match the header and the field text.
		String body = text.trim().replaceAll("\\}\\s*;$", "");
		Pattern bodyPattern = Pattern.compile("^struct\\s+(\\w+)\\s*\\{(.*)$");
		Matcher matcher = bodyPattern.matcher(body);
		// matches() must run before group() can be used; if the text does not match, group(1)
		// throws IllegalStateException.
		assert matcher.matches();
		String name = matcher.group(1);
		String fields = CTypeParser.normalize(matcher.group(2));
		MemberList memberPointer = new MemberList();
		int userSize = 0;
		int fieldSize = 0;
		// Each ';'-separated piece is either a field declaration or a key=value directive; the
		// empty piece after the last semicolon is skipped below.
		String[] fieldStrings = StringUtil2.split(fields, ';');
		for (int i = 0; i < fieldStrings.length; i++) {
			String fieldString = fieldStrings[i].trim();
			if (fieldString.length() == 0) {
				continue;
			}

			String[] directive = StringUtil2.split(fieldString, '=');
			// A piece with one '=' is a directive. Only the "size" key is acted on, and it sets
			// the expected total size; other keys are ignored.
			if (fieldString.contains("=") && directive.length == 2) {
				String key = directive[0].trim();
				String value = directive[1].trim();
				// Could be "size".
				if ("size".equals(key)) {
					userSize = Integer.parseInt(value);
				}
			} else {
				// i also counts empty pieces and directives, so the position passed on is the
				// piece index, not the field number.
				Slot slot = parseParam(fieldString, i, false);
				Type type = slot.getType();
				// Fields are packed back to back with no alignment. If the types report sizes 4, 2
				// and 1, the offsets are 0, 4 and 6, and fieldSize ends at 7.
				MemberEntry member = new MemberEntry(fieldSize, type);
				member.setName(slot.getName());
				memberPointer.add(member);
				fieldSize += type.getSize((Map) null);
			}
		}
		// The check runs only when a size directive was given. Without one, the struct is built
		// with size 0 even if it has fields.
		if (userSize != 0 && userSize != fieldSize) {
			throw new StructSizeException("Size mismatch in struct "
					+ name + "; user-given-size = " + userSize
					+ " size-of-fields = " + fieldSize + " pairs="
					+ memberPointer);
		}
		StructType structType = new StructType(userSize, memberPointer, name);
		// Keyed with the "struct " prefix because resolveType is asked for names such as "struct
		// X"; redefining a struct replaces the earlier one.
		registry.structs.put("struct " + name, structType);
		return structType;
	}

	/**
	 * Parses a function signature with an optional trailing attribute block
	 * in curly braces.
	 */
	public static MethodSignature parseFunction(String signature, SymbolSource src) {
		signature = CTypeParser.normalize(signature);
		// Normalized first, so the checks below see the text in the form produced by
		// CTypeParser.normalize.
		if (signature.indexOf('(') == -1) {
			throw new CTypeParseException("Expected a '('");
		} else if (!signature.endsWith(")") && !signature.endsWith("}")) {
			throw new CTypeParseException("Should end with ')' or '}'");
		}

		String directives = "";
		if (signature.endsWith("}")) {
			// The attribute block runs from the last '{' to the final '}'; for "u4 f(u4 x)
			// {fixed}", directives becomes "fixed" and the signature becomes "u4 f(u4 x)".
			int dirOpen = signature.lastIndexOf('{');
			int dirClose = signature.length() - 1;
			directives = signature.substring(dirOpen + 1, dirClose).trim();
			signature = signature.substring(0, signature.lastIndexOf('{')).trim();
			if (!signature.endsWith(")")) {
				throw new CTypeParseException("Should end with ')'");
			}
		}
		int paramsOpen = signature.indexOf('(');
		// Parameters run from the first '(' to the final ')'.
		int paramsClose = signature.length() - 1;
		String bodyAndName = signature.substring(0, paramsOpen).trim();
		String params = signature.substring(paramsOpen + 1, paramsClose).trim();
		// The name is the word after the last space before '('. With no space there, lastIndexOf
		// gives -1 and substring throws StringIndexOutOfBoundsException, so a return part is
		// required.
		String name = bodyAndName.substring(bodyAndName.lastIndexOf(' ')).trim();
		String returnPart = bodyAndName.substring(0,
				bodyAndName.lastIndexOf(' '));
		// A braced return part is parsed as a comma-separated list, which allows several return
		// slots.
		if (returnPart.startsWith("{")) {
			// Return part is encapsulated in curly braces.
			if (!returnPart.endsWith("}")) {
				throw new CTypeParseException("Return part should end with '}'");
			}
			returnPart = returnPart.substring(1, returnPart.length() - 1);
		}
		// Parsed with arch false, so return slots need no names and "..." is rejected.
		SlotList ret = parseParams(returnPart, false).params;
		// "void" resolves to FunctionType, so a lone void slot marks the absence of a return value
		// and is dropped.
		if (ret.size() == 1 && ret.get(0).getType() instanceof FunctionType) {
			// A void return has no slot.
			ret.removeAt(0);
		}
		// Parsed with arch true: every non-void parameter must be named, and a trailing "..." sets
		// varargs.
		ParsedParams params2 = parseParams(params, true);
		SlotList args = params2.params;
		if (args.size() == 1 && args.get(0).getType() instanceof FunctionType) {
			// A (void) parameter list has no parameters.
			args.removeAt(0);
		}
		// An empty directives string leaves the defaults: calleePops 0, an empty register map and
		// fixed false.
		FunctionAttributes info = parseAttributes(directives);
		MethodSignature methodSignature = new MethodSignature(src, name, ret, args,
				params2.varargs, info.calleePops, info.registerMap, info.fixed);
		return methodSignature;
	}

	/**
	 * Reads comma-separated entries: "fixed", "calleePopsStack=n", and register entries in the
	 * form "rs.name=STATE" or "rs.[n]=STATE".
	 */
	private static FunctionAttributes parseAttributes(String directivesLc) {
		FunctionAttributes info = new FunctionAttributes();
		String[] directives = StringUtil2.split(directivesLc, ',');
		for (String directive : directives) {
			String trimmed = directive.trim();
			if (trimmed.length() == 0) {
				// Was only a comma at the end of the list.
				continue;
			}
			if ("fixed".equals(trimmed)) {
				info.fixed = true;
				continue;
			}
			String[] pair = StringUtil2.split(trimmed, '=');
			// The assert runs only with assertions enabled; with it disabled, an entry without '='
			// fails at pair[1] instead.
			assert pair.length == 2;
			String key = pair[0].trim();
			String value = pair[1].trim();
			// Collapses " . " so that the spaced form "rs . x" matches the same "rs." prefix as
			// "rs.x".
			String fixedKey = key.replace(" . ", ".");
			if (fixedKey.startsWith("rs.")) {
				// Register assignment.
				String lhs = fixedKey.replace("rs.", "");
				VarRef registerName;
				if (lhs.startsWith("[")) {
					// The bracketed form "[n]" gives a numbered VarRef; the plain form gives a
					// named one.
					int id = Integer.parseInt(lhs.replace("[", "").replace("]", ""));
					registerName = new VarRef(id);
				} else {
					registerName = new VarRef(lhs);
				}
				// Enum.valueOf is case-sensitive and throws IllegalArgumentException for an
				// unknown state name.
				PreservationState register = PreservationState.valueOf(value);
				// The map is a TreeMap, so VarRef keys are ordered by comparison; a repeated
				// register keeps the state that appears last.
				info.registerMap.put(registerName, register);
			} else if ("calleePopsStack".equals(fixedKey)) {
				info.calleePops = Integer.parseInt(value);
			} else {
				// Unknown keys are reported only when assertions are enabled; otherwise they are
				// ignored.
				assert false : directivesLc + " >>" + trimmed + "<<";
			}
		}
		return info;
	}

	/**
	 * Separates the parameters delimited by commas.
	 * 
	 * @param arch
	 *            Whether a parameter list is parsed (names are required and
	 *            varargs are allowed).
	 */
	private static ParsedParams parseParams(String params, boolean arch) {
		List strings = new ArrayList();
		StringBuilder builder = new StringBuilder();
		int templateDepth = 0;
		// Commas inside a single "<...>" pair do not split, so a template argument such as "<a,b>"
		// stays with its parameter; nested angle brackets are not supported.
		for (int i = 0; i < params.length(); i++) {
			char chr = params.charAt(i);
			if (chr == '<') {
				assert templateDepth == 0;
				templateDepth = 1;
				builder.append(chr);
			} else if (chr == '>') {
				assert templateDepth != 0;
				templateDepth = 0;
				builder.append(chr);
			} else if (chr == ',' && templateDepth == 0) {
				strings.add(builder.toString().trim());
				builder = new StringBuilder();
			} else {
				builder.append(chr);
			}
		}
		strings.add(builder.toString().trim());
		// Empty pieces are dropped, so "" gives an empty list; i is decremented so the element
		// that shifts into the removed position is still checked.
		for (int i = 0; i < strings.size(); i++) {
			String string = (String) strings.get(i);
			if (string.length() == 0) {
				strings.remove(i);
				i--;
			}
		}

		SlotList slots = new SlotList();
		boolean varargs = false;
		for (int i = 0; i < strings.size(); i++) {
			String param = (String) strings.get(i);
			// "..." must be the last entry and is allowed only when arch is set; break means it
			// never becomes a slot.
			if ("...".equals(param)) {
				if (i != strings.size() - 1) {
					throw new CTypeParseException(
							"Varargs '...' are only allowed at the end of the parameter list");
				}
				if (!arch) {
					throw new CTypeParseException(
							"Varargs '...' are only allowed in parameter lists.");
				}
				varargs = true;
				break;
			}
			// i is the index after empty pieces were removed.
			Slot slot = parseParam(param, i, arch);
			slots.add(slot);
		}
		List used = new ArrayList();
		// Two slots that name the same register location are rejected; slots with non-register
		// locations are not compared.
		for (int i = 0; i < slots.size(); i++) {
			Slot slot = slots.get(i);
			VarRef position = slot.getLocation();
			if (position.getKind() == OperandKind3.REGISTER) {
				String register = position.getName();
				if (used.contains(register)) {
					throw new CTypeParseException("The register " + register
							+ " can not be used for " + slot
							+ " since it is already used.");
				}
				used.add(register);
			}
		}
		return new ParsedParams(slots, varargs);
	}

	/**
	 * @param position
	 *            The index of <code>param</code> in it's context.
	 */
	private static Slot parseParam(String param, int position, boolean arch) {
		CTypeParser ds = new CTypeParser(param);
		// Read the optional location argument.
		VarRef ref = ds.parseTemplateArg();
		List arrayDims = ds.parseArrayDims();
		if (ds.tokenCount() < 1) {
			throw new CTypeParseException("At least a type is expected.");
		}
		String name = ds.popIdentifier();
		int pointerDepth = ds.parsePointerDepth();
		String elementName = ds.joinTokens();
		// "void" is exempt so that a "(void)" parameter list passes without a name.
		if (arch && !"void".equals(elementName)) {
			if (name == null) {
				throw new RuntimeException("The parameter "
						+ StringUtil2.quote(param) + " has no name");
			}
		}
		// Arrays wrap the element first, and pointers are applied outside them.
		Type type = TypeWrappers.wrapPointers(
				TypeWrappers.wrapArrays(resolveType(elementName), arrayDims),
				pointerDepth);
		Slot slot = new Slot(type, ref);
		slot.setName(name);
		return slot;
	}

	/**
	 * The lookup order matters: typedefs, then structs, then the builtin names, so a typedef can
	 * shadow a name such as "u4".
	 */
	private static Type resolveType(String type) {
		Type resolved;
		if (registry.typedefs.containsKey(type)) {
			resolved = (Type)registry.typedefs.get(type);
		} else if (registry.structs.containsKey(type)) {
			resolved = (Type) registry.structs.get(type);
		} else if (intTypePattern.matcher(type).matches()) {
			// The digit after the prefix is the size; "s2" gives a SIGNED IntType of size 2, and
			// "d8" gives UNDEF with size 8.
			int size = StringUtil2.parseInt(type.substring(1));
			Signedness3 sign;
			if (type.charAt(0) == 'd') {
				sign = Signedness3.UNDEF;
			} else if (type.charAt(0) == 'u') {
				sign = Signedness3.UNSIGNED;
			} else if (type.charAt(0) == 's') {
				sign = Signedness3.SIGNED;
			} else {
				throw new RuntimeException("Should not happen.");
			}
			return new IntType(sign, size);
		} else if ("void".equals(type)) {
			// void is represented as a FunctionType, which parseFunction uses to recognise void
			// return and parameter slots.
			resolved = new FunctionType();
		} else if ("bit".equals(type)) {
			resolved = new BitType();
		} else if (type.startsWith("struct ")) {
			// A "struct " name reaching this point was never registered through parseStruct.
			throw new CTypeParseException("The definition of '" + type
					+ "' is missing");
		} else if (type.contains(" ")) {
			throw new CTypeParseException("The name '" + type
					+ "' is not a valid type");
		} else {
			// Forward declaration.
			resolved = new StructType(0, new MemberList(), type);
		}
		return resolved;
	}

}
