package obrilia;

import java.util.ArrayList;
import java.util.List;

public class Context
{

    private final List<Section> sections;

    private final RangeTree sectionIndex;


    public Context(List<Section> sections)
    {
        this.sections = sections;

        // Each index entry carries its section as payload, so lookups can return the section
        // directly.
        List<DataRange<Section>> ranges = new ArrayList<DataRange<Section>>();
        for (Section section : sections)
        {
            DataRange<Section> range = new DataRange<Section>(section.getStart().address, section.getSize());
            range.payload = section;
            ranges.add(range);
        }
        sectionIndex = new RangeTree(ranges);
    }


    public Section findSectionAt(Address address, int size )
    {

        return findSectionFor(address.address, size);
    }


    public Section findSection(long address)
    {
        return findSectionFor(address, 0);
    }


    public Section findSectionFor(long address, int size)
    {

        // The index lookup uses only the address. containsRange then checks that all size bytes
        // fit, so null means no candidate or an overrun of the section end.
        DataRange<Section> result = sectionIndex.find(address);
        if (result != null)
        {
            Section section = result.payload;
            if (section.containsRange(address, size))
                return section;
        }

        return null;
    }


    /**
     * Translate the given address into a section + section relative index.
     * If the address falls out of any section, this method returns null.
     */
    public int[] locate(Address address)
    {
        // Scan sections, discovering which one covers our address
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++)
        {
            Section section = sections.get(sectionIndex);

            // the offset from the start of the section, where the image puts it
            long offset = address.address - section.getStart().address;
            if (offset >= 0 && offset < section.getSize())
                return new int[]{ sectionIndex, (int) offset };
        }

        return null;
    }


    public List<Section> getSections()
    {
        return sections;
    }


    /**
     * Each call builds a new list of new ranges; changing it does not affect the sections.
     */
    public List<DataRange> getTextSections()
    {
        List<DataRange> result = new ArrayList<DataRange>();
        for (Section section : sections)
            if (section.isText())
                result.add(section.getRange());
        return result;
    }

    public Section sectionAt(long address)
    {
        return findSection(address);
    }


    /** The code ranges, which the disassembler decodes. */
    public List<DataRange> getSectionList()
    {
        return getTextSections();
    }


    public Section findSection(Address address, int size)
    {
        return findSectionAt(address, size);
    }


    public int[] getSection(Address address)
    {
        return locate(address);
    }
}
