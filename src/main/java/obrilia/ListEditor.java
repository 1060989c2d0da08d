/*
 * Edits one slot list of a RecordBuilder by copy-on-write. Each mutating method first replaces the
 * field with a fresh SlotList copied from the current one, then changes only that copy. A list
 * passed to the constructor or setSlots, or read earlier through getSlots, therefore keeps its
 * order and membership. Type and location changes build a new Slot carrying the old name, because
 * a Slot's type and location are final.
 */
package obrilia;

class ListEditor {
    private SlotList slots;
    final RecordBuilder owner;

    ListEditor(RecordBuilder owner, SlotList slots) {
        this.owner = owner;
        this.slots = slots;
    }

    public SlotList getSlots() {
        return slots;
    }

    public void setSlots(SlotList slots) {
        this.slots = slots;
    }

    public void retype(int index, String typeText) {
        slots = new SlotList(slots);
        Slot original = slots.get(index);
        Type type = CSignatureParser.parseType(typeText);
        Slot replacement = new Slot(type, original.getLocation());
        replacement.setName(original.getName());
        slots.set(index, replacement);
    }

    public void rename(int index, String name) {
        slots = new SlotList(slots);
        // The copy holds the same Slot objects, so this rename is also seen through any earlier
        // list that holds this slot.
        slots.get(index).setName(name);
    }

    public void relocate(int index, String refText) {
        slots = new SlotList(slots);
        Slot original = slots.get(index);
        VarRef ref = owner.parseRef(refText);
        Slot replacement = new Slot(original.getType(), ref);
        replacement.setName(original.getName());
        slots.set(index, replacement);
    }

    public void appendDefault() {
        // A new slot gets an integer type of undefined signedness one machine word wide, an empty
        // location, and the first placeholder name not yet used in the list.
        append(new IntType(Signedness3.UNDEF, owner.context.getWordSize()), new VarRef(), owner.freshName(slots));
    }

    public void append(Type type, VarRef ref, String name) {
        Slot slot = new Slot(type, ref);
        slot.setName(name);
        slots = new SlotList(slots);
        slots.add(slot);
    }

    public void remove(int index) {
        slots = new SlotList(slots);
        slots.removeAt(index);
    }

    public void swapWithNext(int index) {
        // index must leave room for index + 1; passing the last index makes get throw.
        slots = new SlotList(slots);
        Slot first = slots.get(index);
        Slot second = slots.get(index + 1);
        slots.set(index + 1, first);
        slots.set(index, second);
    }
}
