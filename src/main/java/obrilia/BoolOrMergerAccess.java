package obrilia;

/**
 * Holds no members.
 */
class BoolOrMergerAccess
{
}
