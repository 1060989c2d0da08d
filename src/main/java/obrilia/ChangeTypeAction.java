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
        // Stores the new jump kind; commit is called afterwards so the change is saved.
        listing.project.setJumpKind(this.item.getAddress(), this.type);
        listing.project.commit();
    }
}
