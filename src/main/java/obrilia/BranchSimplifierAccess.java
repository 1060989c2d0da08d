package obrilia;

/**
 * Holds no members.
 */
class BranchSimplifierAccess
{
}
