package obrilia;

/**
 * Holds no state.
 */
class RegionMarker {

}
