/*
 * Click action for a block link: scrolls the listing to the first instruction of the numbered
 * block.
 */
package obrilia;

class GotoBlockAction implements Runnable {
    final Integer blockNumber;
    final ListingView listing;
    GotoBlockAction(ListingView listing, Integer number) {
        this.listing = listing;
        this.blockNumber = number;
    }
    @Override
    public void run() {
        listing.scrollToRow(this.blockNumber);
    }
}
