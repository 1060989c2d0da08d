package obrilia;

/**
 * Empty class with no members or behaviour.
 */
class Placeholder {}
