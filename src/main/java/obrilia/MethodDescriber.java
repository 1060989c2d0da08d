/*
 * Renders method signatures and types as C-like text. describe and describeSimple both go through
 * describeMethod, which builds the return part, name and parameter list through describeParams.
 * Each slot's type comes from describeType, which recurses through pointers and arrays. The type
 * map taken from the MethodSource is the only state and is used only to resolve TypedefRef types.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MethodDescriber {
  /**
   * Stays null when the constructor gets a null source, and is then passed as is to
   * TypedefRef.resolve.
   */
  private Map typeMap;
  
  public MethodDescriber(@Nullable MethodSource method_source) {
    if (method_source != null) {
      this.typeMap = method_source.types;
    }
  }
  
  public String describe(@Nonnull MethodSignature method) {
    return describeMethod(method, true);
  }

  public String describeSimple(@Nonnull MethodSignature method) {
    return describeMethod(method, false);
  }
  
  /**
   * With with_extra, parameters also show their location and the extras block is appended, e.g.
   * 's4 f(s4 x <r1>)' instead of 's4 f(s4 x)'.
   */
  private String describeMethod(@Nonnull MethodSignature method, boolean with_extra) {
    SlotList list = method.getParams();
    NameStyle request = with_extra ? NameStyle.TYPE_NAME_TRANSFERPLACE : NameStyle.TYPE_NAME;
    String bracelist;
    // An empty list prints '()' for a varargs method and '(void)' otherwise; a non-empty varargs
    // list gets ', ...' after the last parameter.
    if (list.size() == 0) {
      if (method.isVarArgs()) {
        bracelist = "";
      } else {
        bracelist = "void";
      }
    } else {
      bracelist = describeParams(list, request);
      if (method.isVarArgs()) {
        bracelist += ", ...";
      }
    }

    String ret;
    if (method.getReturns().size() == 0) {
      ret = "void";
    } else {
      // A single return prints only its type; several returns use the full style inside braces,
      // e.g. '{s4 lo, s4 hi}'.
      boolean braces = method.getReturns().size() > 1;
      ret = describeParams(method.getReturns(), braces ? request : NameStyle.TYPE);
      if (braces) {
        ret = '{' + ret + '}';
      }
    }
    String extra = with_extra ? describeExtras(method) : "";
    return ret + ' ' + method.getName() + '(' + bracelist + ')' + extra;
  }
  
  /**
   * A nonzero calleePopsStack plus one 'rs.name=value' token per register map entry, joined inside
   * braces, e.g. '{calleePopsStack=8,rs.r1=0}'; no tokens gives an empty string, so describe adds
   * nothing.
   */
  private static String describeExtras(MethodSignature method) {
    List<String> tokens = new ArrayList<String>();
    if (method.getCalleePopsStack() != 0) {
      tokens.add("calleePopsStack=" + method.getCalleePopsStack());
    }
    for (Map.Entry e : (Set<Map.Entry>) method.getRegisterMap().entrySet()) {
      tokens.add("rs." + ((VarRef) e.getKey()).getName() + '=' + e.getValue());
    }
    if (tokens.isEmpty()) {
      return "";
    }
    return '{' + StringUtil2.join(tokens, ",") + '}';
  }
  
  private String describeParams(SlotList params, NameStyle nameStyle) {
    List<String> tokens = new ArrayList<String>();
    for (int k = 0; k < params.size(); ++k) {
      Slot param = params.get(k);
      String extra = "";
      VarRef varRef = param.getLocation();
      // The suffix is empty for an unknown location, ' <name>' for a register and ' <[offset]>'
      // for a stack slot; any other kind throws, and only TYPE_NAME_TRANSFERPLACE prints it.
      if (varRef.getKind() == OperandKind3.UNKNOW) {
      } else if (varRef.getKind() == OperandKind3.REGISTER) {
        extra = " <" + varRef.getName() + '>';
      } else if (varRef.getKind() == OperandKind3.STACK) {
        extra = " <[" + varRef.getStackOffset() + "]>";
      } else {
        throw new RuntimeException("assertion error");
      }
      String type = describeType(param.getType());
      String name = param.getName();
      String code = "";
      if (nameStyle == NameStyle.TYPE) {
        code = type;
      } else if (nameStyle == NameStyle.TYPE_NAME) {
        code = type + ' ' + name;
      } else if (nameStyle == NameStyle.TYPE_NAME_TRANSFERPLACE) {
        code = type + ' ' + name + extra;
      } else {
        throw new RuntimeException();
      }
      tokens.add(code);
    }
    return StringUtil2.join(tokens, ", ");
  }
  
  /**
   * A signed integer of size 4 gives 's4' and undefined signedness gives 'd'; a pointer to a
   * pointer to u1 gives 'u1**'; arrays give 'element [length]'; any unmatched type throws with its
   * class name.
   */
  public String describeType(Type type) {
    assert type != null;
    if (type instanceof IntType) {
      IntType i = (IntType)type;
      char kind = '?';
      if (i.getKind() == Signedness3.SIGNED) {
        kind = 's';
      } else if (i.getKind() == Signedness3.UNSIGNED) {
        kind = 'u';
      } else if (i.getKind() == Signedness3.UNDEF) {
        kind = 'd';
      } else {
        throw new RuntimeException();
      }
      return String.valueOf(kind) + i.getSize();
    }
    if (type instanceof PointerType) {
      PointerType ptr = (PointerType)type;
      return describeType(ptr.getInner()) + "*";
    }
    // The resolved type must be a CompositeType or the cast fails; an empty keyword leaves a
    // leading space.
    if (type instanceof TypedefRef) {
      CompositeType comp = (CompositeType)((TypedefRef)type).resolve(typeMap);
      return typeKeyword(comp) + ' ' + comp.getName();
    }
    if (type instanceof FunctionType) {
      return "void";
    }
    if (type instanceof BitType) {
      return "bit";
    }
    if (type instanceof StructType) {
      return "mem????";
    }
    if (type instanceof UnionType2) {
      return "unknown-type";
    }
    if (type instanceof ArrayType) {
      ArrayType o = (ArrayType)type;
      return describeType(o.getElement()) + " [" + o.getLength() + "]";
    }
    throw new RuntimeException("type=" + type.getClass().getName() + ' ' + type);
  }
  
  public String nameOf(Type type) { return describeType(type); }

  /**
   * Structs and unions get their keyword and arrays and method signatures get an empty one;
   * anything else throws.
   */
  private static String typeKeyword(CompositeType composite) {
    if (composite instanceof StructType) {
      return "struct";
    }
    if (composite instanceof ArrayType || composite instanceof MethodSignature) {
      return "";
    } 
    if (composite instanceof UnionType) {
      return "union";
    }
    throw new RuntimeException("assertion error");
  }
}
