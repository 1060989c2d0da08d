package obrilia;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Selects strings by a spec of the form "all|none,pattern,pattern,...": starting from the base,
 * the patterns alternately exclude and include, and the last matching pattern decides.
 */
public class PatternFilter2
{
    private final String spec;
    private final Map    cache = new HashMap();

    public PatternFilter2(String spec)
    {
        this.spec = spec;
    }

    public boolean matches(String string)
    {
        // Verdicts are cached per input string. The spec is final, so a cached verdict stays
        // valid.
        Boolean memo = (Boolean) cache.get(string);
        if (memo != null)
        {
            return memo;
        }

        boolean verdict = false;
        boolean toggle = false;

        // Patterns cannot contain commas. Each must match the whole string.
        String[] parts = spec.split(",");
        String base = parts[0];
		if ("all".equals(base))
        {
            verdict = true;
            toggle = true;
        }
        else if ("none".equals(base))
        {
            verdict = false;
            toggle = false;
        }
        else
        {
            throw new RuntimeException();
        }

        for (int index = 1; index < parts.length; index++)
        {
            String part = parts[index];
            // Example: with "all,a.*,ab.*", "abc" ends true, "axe" false and "xyz" true.
            toggle = !toggle;
            if (Pattern.matches(part, string))
            {
                verdict = toggle;
            }
        }
        cache.put(string, verdict);
        return verdict;
    }

    /** Equal specs select the same strings; the cache is left out. */
    public boolean equals(Object o)
    {
        return o instanceof PatternFilter2 && spec.equals(((PatternFilter2) o).spec);
    }

    public int hashCode()
    {
        return spec.hashCode();
    }
}
