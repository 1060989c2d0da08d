package obrilia;

/**
 * Reference - base class of sites and memory accesses.
 */
public class Reference {
}
