/*
 * Click action for a symbol link: posts a navigation event carrying the symbol's address on the
 * listing's event bus.
 */
package obrilia;

class SymbolClickAction implements Runnable {
    final AsmOwner symbol;
    final ListingView listing;
    SymbolClickAction(ListingView listing, AsmOwner s) {
        this.listing = listing;
        this.symbol = s;
    }
    @Override
    public void run() {
        listing.eventBus.post(new GuiTarget(this.symbol.getAddress()));
    }
}
