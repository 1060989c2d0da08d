/*
 * Each rule walks the lines and calls apply where the whole mnemonic matches its regex. When apply
 * returns a result, the matched line and skipCount following lines are removed and the replacement
 * texts are parsed into new lines at the same place. The new lines get addresses derived from the
 * matched line's address. Every line sharing that address is then renumbered, and operands that
 * point at those lines are rewritten with formatAddress. Replacement texts may start with
 * "label:", and other replacements can refer to that label by name.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites line sequences whose first line matches the regex. lineOffset is how many lines after
 * the match must exist before apply is called.
 */
public abstract class PatternPreprocessor {
	private final Pattern pattern;
	private final int lineOffset;
	private final boolean enabled;
	/**
	 * Splits "loop:add x" into the label "loop" and the text "add x"; the label may hold word
	 * characters only.
	 */
	private static final Pattern SPLIT_PATTERN=Pattern.compile("^(\\w+):(.*)$");

	protected PatternPreprocessor(String pattern){
		this(pattern, 0);
	}

	protected PatternPreprocessor(String pattern, int lines){
		this(pattern, lines, true);
	}

	protected PatternPreprocessor(String pattern, int lines, boolean enabled){
		this.pattern=Pattern.compile(pattern);
		this.lineOffset=lines;
		this.enabled = enabled;
	}

	/**
	 * Rules override either apply or expand; by default apply hands the match to expand.
	 */
	protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line){
		return expand(lines, i, line);
	}

	protected PatternResult expand(List<AsmLine> lines, int i, AsmLine line){
		return null;
	}


	/**
	 * All lines are processed and collect runs before the scan, so a rule's collect hook sees
	 * processed lines.
	 */
	public void preprocess(List lines, MethodEmitter emitter, ProgressFactory method){
		emitter.processAll(lines);
		collect(lines);
		ProfileSection section = method.startSection("Preprocess "+getClass().getSimpleName(), lines.size());
		for(int i = 0;i<lines.size();i++){
			int first = i;
			AsmLine line = (AsmLine)lines.get(i);
			section.advance(1);

			if(!pattern.matcher(line.mnemonic).matches()){
				continue;
			}
			// Needs lineOffset lines after i. With 5 lines, i 3 and lineOffset 2, 4 is less than
			// 5, so the line is skipped.
			if(lines.size()-1<i+lineOffset){
				continue;
			}
			PatternResult replaceWith = apply(lines, i, line);
			if(replaceWith==null){
				continue;
			}
			// Labels are resolved from the matched line's address before any removal, and the
			// replacement strings are rewritten in place.
			List labels=resolveLabels(line.getAddress(), replaceWith.replacements);

			int addressAdjust = 0;
			for(int k = 0;k<replaceWith.skipCount+1;k++){
				AsmLine remove = (AsmLine)lines.remove(i);
				addressAdjust+=remove.getSize();
			}
			// apply labels
			for(int j=0;j<replaceWith.replacements.size();j++) {
				String replacement = (String) replaceWith.replacements.get(j);
				Address address=(Address)labels.get(j);
				// Only the first new line carries the total removed size as its "+n" suffix. If
				// that size is positive, it also gets index 0 instead of 1000. Removing sizes 2
				// and 3 gives the first line "+5" and the rest "+0".
				if(addressAdjust>0){
					address=address.withIndex(0);
				}
				String addressSfx = String.format("+%d", addressAdjust);
				addressAdjust=0;
				assert address!=null:"Can not find mapping of "+j+" in orig line "+line;
				AsmLine newLine = new AsmLine(address +addressSfx+ ' ' + replacement);
				emitter.processLine(newLine, true);
				lines.add(i, newLine);
				i++;
			}
			// the loop increment then moves past the inserted lines
			i--;

			// Renumbers the run of lines around the match that share its address value and kind,
			// which includes all inserted lines.
			applyRange(emitter, lines, findRangeStart(lines, first, line.getAddress()), findRangeEnd(lines, first, line.getAddress()));
		}
		section.finish(true);
	}

	protected void collect(List lines){}
	/**
	 * Indexes 0, 1, 2 and so on are given by position in the run; duplicate addresses fail the
	 * assertion. For example, indexes 0, 1000 and 1001 become 0, 1 and 2, and an operand aimed at
	 * index 1001 is rewritten to index 2. Each target address k is matched to operands[k], and
	 * each line is reprocessed afterwards.
	 */
	private void applyRange(MethodEmitter emitter, List lines, int start, int end) {
		int i=0;
		Map mapping=new HashMap();
		for(int j=start;j<=end;j++) {
			AsmLine line = (AsmLine)lines.get(j);
			assert !mapping.containsKey(line.getAddress());
			mapping.put(line.getAddress(), line.getAddress().withIndex(i++));
		}
		for(int j=start;j<=end;j++){
			AsmLine line = (AsmLine)lines.get(j);
			Address[] addressOperands = line.getTargetAddresses();
			for(int k=0;k<addressOperands.length;k++){
				Address adr=addressOperands[k];
				if(adr!=null && mapping.containsKey(adr)){
					line.operands[k]=formatAddress((Address)mapping.get(adr));
				}
			}
			line.setAddress((Address)mapping.get(line.getAddress()));
			emitter.processLine(line, true);
		}
	}
	/**
	 * Replacement j gets address withIndex(1000+j), whether or not it has a label. Each label name
	 * is then swapped for its formatted address by plain substring replacement in every
	 * replacement text.
	 */
	private List resolveLabels(Address mainAddress, List result) {
		Map labels=new HashMap();
		List resultLabels=new ArrayList();
		for(int i =0;i<result.size();i++){
			String line=(String)result.get(i);
			Matcher matcher = SPLIT_PATTERN.matcher(line);
			Address adr=mainAddress.withIndex(1000 + i);
			resultLabels.add(adr);
			if(matcher.matches()){
				String label=matcher.group(1);
				String newName=matcher.group(2);
				result.set(i, newName);

				labels.put(label, adr);
			}
		}
		for(int i =0;i<result.size();i++) {
			String a=(String)result.get(i);
			for(Object o:labels.entrySet()){
				Map.Entry<String, Address> entry = (Map.Entry<String, Address>)o;
				a=a.replace(entry.getKey(), formatAddress((Address)entry.getValue()));
			}
			result.set(i, a);
		}
		return resultLabels;
	}

	protected abstract String formatAddress(Address label);
	/**
	 * Moves back while the previous line has the same raw address and kind; findRangeEnd below
	 * moves forward the same way.
	 */
	private int findRangeStart(List lines, int first, Address addr) {
		int current=first;
		while(current>0 && sameSection(addr, ((AsmLine)lines.get(current-1)).getAddress())){
			current--;
		}
		return current;
	}
	private int findRangeEnd(List lines, int first, Address addr) {
		int current=first;
		while(current<lines.size()-1 && sameSection(addr, ((AsmLine)lines.get(current+1)).getAddress())){
			current++;
		}
		return current;
	}

	/**
	 * Compares raw address values and kinds only, so addresses that differ only in index count as
	 * the same.
	 */
	private boolean sameSection(Address line, Address addr) {
		return line.address==addr.address && line.getKind().equals(addr.getKind());
	}

	public boolean isEnabled() {
		return enabled;
	}
}
