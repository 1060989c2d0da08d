/*
 * Lists the register widths RegisterTable uses, with getSize giving the byte count of each.
 */
package obrilia;

public enum RegisterType {
    Reg_4, Reg_2, Reg_1, Reg_High, Reg_Flag;








    public int getSize() {
        switch (this) {
            case Reg_4:
                return 4;
            case Reg_2:
                return 2;
            case Reg_1:
                return 1;
            // High byte halves and single flags each count as one byte.
            case Reg_High:
                return 1;
            case Reg_Flag:
                return 1;
            default:
                throw new RuntimeException(this.toString());
        }
    }
}
