package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Three lookup tables together with an id allocator.
 */
public final class MethodSource
{
    public final Map lookupByKey = new HashMap();

    /** The types by id: the same map as lookupByKey. */
    public final Map typesById = lookupByKey;

    public final Map types = lookupByKey;

    public final Map lookupByOther = new HashMap();

    public final Map lookupThird = new HashMap();

    /** Lowest id that may still be free. */
    private int nextId;


    public MethodSource(int nextId)
    {
        this.nextId = nextId;
    }


    /** Return the lowest id at or above the last allocated one that is not a key of {@link #lookupByKey}. */
    public int allocateId()
    {
        int nextIdFrom = nextId;
        while (true)
        {
            // int keys are boxed to Integer, so only Integer keys in the map are skipped.
            if (lookupByKey.containsKey(nextIdFrom))
            {
                nextIdFrom++;
            } else
            {
                nextId = nextIdFrom;
                return nextIdFrom;
            }
        }
    }


    public List getPrimaryKeys()
    {
        return FileUtils.naturalSortedCopy(new ArrayList(lookupByKey.keySet()));
    }


    public List getSecondaryKeys()
    {
        return FileUtils.naturalSortedCopy(new ArrayList(lookupByOther.keySet()));
    }
}
