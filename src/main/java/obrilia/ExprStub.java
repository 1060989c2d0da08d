/*
 * Declares an empty package-private class with no fields or methods.
 */
package obrilia;

class ExprStub
{
}
