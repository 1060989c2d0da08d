/*
 * Turns a C type declaration string into tokens and lets callers peel parts off the end of that
 * list. normalize spaces out words and the punctuation < > [ ] , { }, collapses whitespace,
 * tightens colons, joins separated stars, and replaces each known C integer spelling with its
 * short code, longest spelling first. The constructor splits the result on single spaces into the
 * mutable tokens list. parseTemplateArg, parseArrayDims, parsePointerDepth, popIdentifier and
 * removeLastToken each shrink that list from its last element. Malformed template or pointer
 * suffixes raise CTypeParseException.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Parse basic C type declarations.
 *
 */
public class CTypeParser {

  private static final Logger LOG = Logger.forClass(CTypeParser.class);

  private static final Pattern WORD_BOUNDARY = Pattern.compile("\\b");
  private static final Pattern WHITESPACE = Pattern.compile("\\s+");
  private static final Pattern COLON = Pattern.compile("\\s*:\\s*");
  /**
   * Built once when the class loads and sorted longest C spelling first, so normalize replaces a
   * spelling such as 'unsigned long long int' before the shorter 'long' inside it could be
   * rewritten.
   */
  private static final List KNOWN_TYPES = buildKnownTypes();
  /**
   * Tokens of the normalized definition; every parse method reads and removes from the end, so
   * index size()-1 is the next token to examine.
   */
  private final ArrayList tokens;

  private static List buildKnownTypes() {
    final List knownTypes = new ArrayList();
    knownTypes.add(new TypeAlias("signed char", "s1"));
    knownTypes.add(new TypeAlias("unsigned char", "u1"));
    knownTypes.add(new TypeAlias("char", "d1"));

    knownTypes.add(new TypeAlias("short", "s2"));
    knownTypes.add(new TypeAlias("short int", "s2"));
    knownTypes.add(new TypeAlias("signed short", "s2"));
    knownTypes.add(new TypeAlias("signed short int", "s2"));
    knownTypes.add(new TypeAlias("unsigned short", "u2"));
    knownTypes.add(new TypeAlias("unsigned short int", "u2"));

    knownTypes.add(new TypeAlias("int", "s4"));
    knownTypes.add(new TypeAlias("signed", "s4"));
    knownTypes.add(new TypeAlias("signed int", "s4"));
    knownTypes.add(new TypeAlias("unsigned", "u4"));
    knownTypes.add(new TypeAlias("unsigned int", "u4"));

    knownTypes.add(new TypeAlias("long", "s4"));
    knownTypes.add(new TypeAlias("signed long", "s4"));
    knownTypes.add(new TypeAlias("long int", "s4"));
    knownTypes.add(new TypeAlias("signed long int", "s4"));
    knownTypes.add(new TypeAlias("unsigned long", "u4"));
    knownTypes.add(new TypeAlias("unsigned long int", "u4"));

    knownTypes.add(new TypeAlias("long long", "s8"));
    knownTypes.add(new TypeAlias("signed long long", "s8"));
    knownTypes.add(new TypeAlias("long long int", "s8"));
    knownTypes.add(new TypeAlias("signed long long int", "s8"));
    knownTypes.add(new TypeAlias("unsigned long long", "u8"));
    knownTypes.add(new TypeAlias("unsigned long long int", "u8"));

    // 'const' maps to an empty code, so normalize deletes the word from the definition.
    knownTypes.add(new TypeAlias("const", ""));

    // LengthComparator orders by descending name length, and Collections.sort is stable, so
    // equal-length spellings keep their insertion order.
    Collections.sort(knownTypes, new LengthComparator());
    return knownTypes;
  }

  public static String normalize(String definition) {
    // Replacing every zero-width word boundary with a space pads each word, so 'unsigned int*x'
    // becomes ' unsigned   int * x '.
    definition = WORD_BOUNDARY.matcher(definition).replaceAll(" ");
    definition = definition.replaceAll(Pattern.quote("<"), " < ");
    definition = definition.replaceAll(Pattern.quote(">"), " > ");
    definition = definition.replaceAll(Pattern.quote("["), " [ ");
    definition = definition.replaceAll(Pattern.quote("]"), " ] ");
    definition = definition.replaceAll(Pattern.quote(","), " , ");
    definition = definition.replaceAll(Pattern.quote("{"), " { ");
    definition = definition.replaceAll(Pattern.quote("}"), " } ");

    // Collapsing and trimming turns the example into 'unsigned int * x'.
    definition = WHITESPACE.matcher(definition).replaceAll(" ");
    definition = definition.trim();

    // Colons lose their surrounding spaces, so 'a : 4' becomes 'a:4' and stays one token.
    definition = COLON.matcher(definition).replaceAll(":");
    // replaceAll does not overlap matches, so '* * *' first becomes '** *' and needs a second
    // round to become '***'.
    while (definition.contains("* *")) {
      definition = definition.replaceAll(Pattern.quote("* *"), "**");
    }

    for (final Iterator i = KNOWN_TYPES.iterator(); i.hasNext(); ) {
      final TypeAlias tl = (TypeAlias) i.next();
      // Each spelling is matched as a whole-word regex; in the example 'unsigned int' becomes
      // 'u4', giving 'u4 * x'.
      definition = definition.replaceAll("\\b" + tl.cName + "\\b", tl.code);
    }


    return definition;
  }

  public CTypeParser(final String definition) {
    final String[] tokens = StringUtil2.split(normalize(definition), ' ');
    this.tokens = new ArrayList(Arrays.asList(tokens));
  }

  /**
   * Reads an optional template suffix from the end. '... < x >' gives a VarRef of the name x and
   * removes three tokens, while '... < [ 8 ] >' gives a VarRef of the count 8 and removes five. A
   * last token other than '>' changes nothing and returns VarRef(). Any other '>' ending throws
   * CTypeParseException.
   */
  @Nullable
  public VarRef parseTemplateArg() {
    final int n = tokens.size();
    final VarRef mr;
    if (">".equals(tokens.get(n - 1))) {
      if ("<".equals(tokens.get(n - 3))) {
        mr = new VarRef((String) tokens.get(n - 2));
        removeTokens(3);
      }
      else if ("]".equals(tokens.get(n - 2))) {
        if ("[".equals(tokens.get(n - 4))) {
          if ("<".equals(tokens.get(n - 5))) {
            final String countRounded = (String) tokens.get(n - 3);
            // Integer.parseInt throws NumberFormatException when the bracketed text is not a
            // decimal integer.
            mr = new VarRef(Integer.parseInt(countRounded));
            removeTokens(5);
          }
          else
            throw new CTypeParseException("Missing '<'");
        }
        else
          throw new CTypeParseException("Missing '['");
      }
      else {
        throw new CTypeParseException("Missing ']'");
      }
    }
    else {
      mr = new VarRef();
    }
    return mr;
  }

  /**
   * Strips trailing '[ k ]' groups and returns their counts in source order: each group peeled
   * from the end is inserted at index 0, so 'x [ 2 ] [ 3 ]' yields [2, 3] and leaves 'x'.
   */
  public List parseArrayDims() {
    final List ldim = new ArrayList();
    for (; ; ) {
      // Four tokens are required, so a bracket group is taken only when at least one token remains
      // before it.
      if (tokens.size() < 4)
        break;
      final int n = tokens.size();
      if ("]".equals(tokens.get(n - 1)) && "[".equals(tokens.get(n - 3))) {
        final String countRounded = (String) tokens.get(n - 2);
        ldim.add(0, Integer.parseInt(countRounded));

        // Removing index n - 3 three times deletes '[', the count and ']', because each removal
        // shifts the later tokens down.
        tokens.remove(n - 3);
        tokens.remove(n - 3);
        tokens.remove(n - 3);
      }
      else
        break;
    }
    return ldim;
  }

  /**
   * Returns the length of a trailing all-star token and removes it, so '**' gives 2; without a
   * trailing star token it returns 0 and changes nothing.
   */
  public int parsePointerDepth() {
    int pointerDepth = 0;
    final int n = tokens.size();
    if (n > 0 && ((String) tokens.get(n - 1)).startsWith("*")) {
      final String pw = (String) tokens.get(n - 1);
      for (int i = 0; i < pw.length(); i++) {
        final char c = pw.charAt(i);
        // A token such as '*x' starts with a star but holds another character, so it is rejected.
        if (c != '*')
          throw new CTypeParseException("Expected '*'");
      }
      pointerDepth = pw.length();

      removeLastToken();
    }
    return pointerDepth;
  }

  public int tokenCount() {
    return tokens.size();
  }

  public String removeLastToken() {
    return (String) this.tokens.remove(this.tokens.size() - 1);
  }

  private void removeTokens(final int k) {
    for (int i = 0; i < k; i++)
      removeLastToken();
  }

  public String joinTokens() {
    return StringUtil2.join(this.tokens, " ");
  }

  /**
   * Takes the last token as the name unless it is the only token or begins with a star; then it
   * returns null and removes nothing. On 'u4 * x' it returns x and leaves 'u4 *'.
   */
  @Nullable
  public String popIdentifier() {
    final String textValue;
    final String lastToken = (String) this.tokens.get(this.tokens.size() - 1);
    if (tokens.size() != 1 && !lastToken.startsWith("*")) {
      textValue = lastToken;
      removeLastToken();
    }
    else {
      textValue = null;
    }
    return textValue;
  }


}
