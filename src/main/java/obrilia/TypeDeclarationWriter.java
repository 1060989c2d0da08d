package obrilia;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Writes the type definitions of a function.
 */
public final class TypeDeclarationWriter {
	
	private final MethodDescriber typeNamer;
	private final MethodSource context;
	/**
	 * Stays null when no context is given; it is passed to MemberEntry.getEnd when padding is
	 * computed.
	 */
	private Map idToType;
	private final CodeWriter out;
	
	public TypeDeclarationWriter(CodeWriter out,
			@Nullable MethodSource context) {
		this.out = out;
		this.typeNamer = new MethodDescriber(context);
		this.context = context;
		if (context != null) {
			this.idToType = context.typesById;
		}
	}
	
	public void emitPrologue(Type argType, Type returnType, Routine routine) {
		// Emit non-indented.
		int argId = -1;
		// argType must be a PointerType to a TypedefRef, or the casts throw ClassCastException; -1
		// marks that there is no argument type.
		if (argType != null) {
			argId = ((TypedefRef) ((PointerType)argType).getInner()).getId();
		}
		// returnType has no null check, unlike argType, and must have the same
		// pointer-to-TypedefRef shape.
		int returnId = ((TypedefRef) ((PointerType) returnType).getInner()).getId();
		for (Map.Entry entry : (Set<Map.Entry>) context.typesById.entrySet()) {
			Integer key = (Integer) entry.getKey();
			Type value = (Type) entry.getValue();
			// The argument and return types are skipped here because they are printed later, as
			// the body's local struct and as the header.
			if (key == argId || key == returnId) {
				continue;
			} else if (value instanceof PointerType) {
				PointerType pointer = (PointerType) value;
				if (pointer.getInner() instanceof TypedefRef) {
					TypedefRef ref = (TypedefRef) pointer.getInner();
					if (ref.getId() == argId || ref.getId() == returnId) {
						continue;
					}
				}
			}
			out.printlnIndented(0, "/* id = " + key + " * /");
			emitType(value, 0, true);
			out.newLine();
		}
		// Printed without a semicolon so that it serves as the function header before the opening
		// brace.
		emitType((Type) context.typesById.get(returnId), 0, false);
		out.newLine();
		out.printlnIndented(0, "{");
		
		// The local struct is declared only when the argument struct has a size or at least one
		// member.
		if (argType != null
				&& (((StructType) context.typesById.get(argId)).getSize() != 0
						|| ((StructType) context.typesById.get(argId)).getMembers()
								.size() != 0)) {
			emitType((Type) context.typesById.get(argId), 1, false);
			// emitStruct ends without a newline, so this text continues the struct's closing-brace
			// line and declares _local together with a pointer to it.
			out.printlnIndented(0, " _local, *local = &_local;");
		}
		
		// Each code reference the visitor collected in the routine is declared once at indent 1,
		// and references without a recorded type are skipped.
		CollectingVisitor visitor = new CollectingVisitor();
		visitor.visitBlocks(routine);
		for (Expression2 expr : (List<Expression2>) visitor.codeRefs) {
			Type type = Context2.instance.getType(expr);
			if (type != null) {
				out.printlnIndented(1, typeString(type) + ' '
						+ expr + ';');
			}
		}
	}

	/**
	 * @param recurse
	 *            whether a terminating semicolon is written after the type.
	 */
	public void emitType(Type type, int indent, boolean recurse) {
		// Most branches end without a newline, so the optional semicolon below is appended to the
		// type's last line.
		if (type instanceof ArrayType) {
			emitArrayTypedef((ArrayType) type, indent);
		} else if (type instanceof PointerTypedef) {
			emitPointerTypedef((PointerTypedef) type, indent);
		} else if (type instanceof MethodSignature) {
			emitFunctionDecl((MethodSignature) type, indent);
		} else if (type instanceof StructType) {
			emitStruct((StructType) type, indent, true, false);
		} else if (type instanceof UnionType) {
			emitUnion((UnionType) type, indent);
		} else if (type instanceof PointerType) {
			emitPointer((PointerType) type, indent);
		} else if(type instanceof TypedefRef) {
			// A TypedefRef is not expanded; only a note line is printed.
			out.printlnIndented(indent, "Ignore variable " + type );
		} else {
			assert false : type + " of class " + type.getClass();
		}
		if (recurse) {
			out.printlnIndented(0, ";");
		}
	}

	
	private void emitPointer(PointerType pointer, int indent) {
		out.printlnIndented(indent, "pointer to {");
		// The inner type is printed one level deeper and always with its own semicolon.
		emitType(pointer.getInner(), indent + 1, true);
		out.printIndented(indent, "}");
	}

	private void emitUnion(UnionType union, int indent) {
		out.printlnIndented(indent, "union " + union.getName() + " {");
		FieldLocationList alternatives = union.getAlternatives();
		for (int i = 0; i < alternatives.size(); i++) {
			TypedName loc = alternatives.get(i);
			out.printlnIndented(indent + 1, typeString(loc.getType()) + ' '
					+ loc.getName() + ';');
		}
		out.printIndented(indent, "}");
	}

	/**
	 * @param printSummary whether a comment with the size should be written
	 * @param printExtent whether the size of the struct should be declared
	 */
	public void emitStruct(StructType structType, int indent, boolean printSummary, boolean printExtent) {
		int size = structType.getSize();
		MemberList members = structType.getMembers();
		// A size of 0 means the size is unknown, and the total is then shown as "unknown".
		String sizeText = size == 0 ? "unknown" : Integer.toString(size);
		out.printlnIndented(indent, "struct " + structType.getName() + " {"
				+ (printSummary ? " /* total size: " + sizeText + " */" : ""));
		if (size >= 0) {
			int padCount = 0;
			// A struct without members must have a known size; it is printed as a single padding
			// array covering the whole size.
			if (members.size() == 0) {
				assert size != 0;
				emitPadding(indent + 1, size, padCount);
				padCount++;
			} else {
				// A first member that does not start at offset 0 gets leading padding.
				if (members.get(0).getOffset() != 0) {
					emitPadding(indent + 1, members.get(0).getOffset(),
							padCount);
					padCount++;
				}
				for (int i = 0; i < members.size(); i++) {
					MemberEntry member = members.get(i);
					out.printlnIndented(indent + 1,
							fieldDeclaration(member) + ';');
					if (i < members.size() - 1) {
						// For a member at offset 0 that ends at 4 and a next member at offset 8, a
						// gap of 4 prints "char __padding0[4];"; padCount keeps the padding names
						// unique.
						int gap = members.get(i + 1).getOffset()
								- member.getEnd(idToType);
						assert gap >= 0 : this;
						if (gap > 0) {
							emitPadding(indent + 1, gap, padCount);
							padCount++;
						}
					}
				}
				// Tail padding is added only when the size is known; a size of 12 with the last
				// member ending at 10 adds a 2-byte padding array.
				if (size != 0) {
					int tailSize = size - members.getLast().getEnd(idToType);
					assert tailSize >= 0;
					if (tailSize > 0) {
						emitPadding(indent + 1, tailSize, padCount);
						padCount++;
					}
				}
			}
		}
		if (printExtent) {
			out.printlnIndented(indent + 1, "size=" + sizeText + ";");
		}
		out.printIndented(indent, "}");
	}

	private String fieldDeclaration(MemberEntry member) {
		Type type = member.getType();
		String name = member.getName();
		// Arrays are written C-style, with the element type, then the name, then the count in
		// brackets.
		if (type instanceof ArrayType) {
			ArrayType array = (ArrayType) type;
			return String.format("%s %s[%d]", typeString(array.getElement()),
					name, array.getCount());
		} else {
			return String.format("%s %s", typeString(type), name);
		}
	}

	private void emitPadding(int indent, int size, int index) {
		out.printlnIndented(indent, "char __padding" + index + '[' + size + "];");
	}
	
	public void emitFunctionDecl(MethodSignature signature, int indent) {
		out.printIndented(indent, functionSignature(signature));
	}

	private void emitPointerTypedef(PointerTypedef typedef, int indent) {
		// No semicolon is printed here; emitType appends one when asked to.
		out.printIndented(indent, "typedef " + typeString(typedef.getInner()) + " *"
				+ typedef.getName()
				+ " /* " + typedef.getComment() + "*/");
	}
	
	private void emitArrayTypedef(ArrayType array, int indent) {
		out.printIndented(indent, "typedef " + typeString(array.getElement()) + ' '
				+ array.getName() + '['+ array.getCount() + ']');		
	}

	private String typeString(Type type) {
		return typeNamer.describeType(type);
	}

	private String functionSignature(MethodSignature signature) {
		return typeNamer.describe(signature);
	}


}
