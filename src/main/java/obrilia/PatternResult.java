/*
 * The result a rule returns: skipCount is the number of extra lines after the match that are
 * removed, and replacements are the new line texts, in order.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatternResult{
	final int skipCount;
	final List replacements=new ArrayList();
	protected PatternResult(int skipCount, String ... replacements){
		this.skipCount=skipCount;
		addReplacements(replacements);
	}
	protected PatternResult(String ...replacements){
		this(0, replacements);
	}
	protected final PatternResult addReplacements(String ...replacements){
		this.replacements.addAll(Arrays.asList(replacements));
		return this;
	}
}
