/*
 * Lists how parseOperand treats an operand: unspecified, address only, read or written.
 */
package obrilia;

enum AccessKind2 {
    UNSPECIFIED, LEA, READ, WRITE;
}
