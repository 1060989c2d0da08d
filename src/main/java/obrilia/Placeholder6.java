/*
 * Declares an empty public class with no fields or methods.
 */
package obrilia;

public class Placeholder6
{
}
