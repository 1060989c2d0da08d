package obrilia;

import java.util.ArrayList;

/**
 * Marker list that allows constructing nodes without children.
 */
@SuppressWarnings("serial")
public class NodeList extends ArrayList {
}
