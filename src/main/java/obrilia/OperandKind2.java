/*
 * Register roles that getRegisterNameFor turns into concrete register names.
 */
package obrilia;

public enum OperandKind2 {
    PUBLIC_1, PUBLIC_2, CALL_RESULT;
}
