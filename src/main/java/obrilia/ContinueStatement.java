/*
 * A loop continue statement that adds no members to LoopControlStatement.
 */
package obrilia;

public final class ContinueStatement extends LoopControlStatement {
}
