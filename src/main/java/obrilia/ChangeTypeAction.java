package obrilia;

class ChangeTypeAction implements Runnable {
    final AsmLine item;
    final JumpKind type;
    final ListingView listing;
    ChangeTypeAction(ListingView listing, AsmLine item, JumpKind type) {
        this.listing = listing;
        this.item = item;
        this.type = type;
    }
    @Override
    public void run() {
        // Stores the new jump kind; refresh is called afterwards so the change is applied.
        listing.project.setJumpKind(this.item.getAddress(), this.type);
        listing.project.refresh();
    }
}
