/*
 * Converts each code problem into an issue for the error stripe, placing it at the listing row of
 * the problem's address with a severity derived from its kind.
 */
package obrilia;

import com.google.common.base.Function;

import javax.annotation.Nullable;

class RowFactory implements Function {
    final ListingView listing;
    RowFactory(ListingView listing) {
        this.listing = listing;
    }
    public Issue toRow(@Nullable CodeProblem codeProblem) {
        assert codeProblem != null;
        final Address offendingAddr = codeProblem.getSource().getAddress();
        // An address past every listed instruction falls back to the last row before it.
        final int row = listing.rowOf(offendingAddr);
        final Severity severity = listing.severityOf(codeProblem.getKind());
        final Issue issue = new Issue(severity, row, codeProblem.getMessage());
        return issue;
    }

    @Override
    public Object apply(Object input) {
        return toRow((CodeProblem)input);
    }
}
