package obrilia;

import java.util.ArrayList;
import java.util.List;

/** In-depth description of a stack frame. */
public class StackLayout
{

    public final int slotSize;
    public final int alignment;
    /** The byte width of one argument slot (the same as slotSize). */
    public final int width;

    /** Maximum size of the generated stack frame. */
    public int maximumStackUsage;
    public int savedRegistersSize;
    /** Whether usage of a base pointer has been detected. */
    public boolean haveFramePointer;

    /** Displacement of the local variables from the base pointer if a base pointer is used. */
    public int framePointerOffset;

    /** Registers that have been saved on stack. */
    public List savedRegisters = new ArrayList();

    /**
     * Starts with no stack usage, no saved registers and no frame pointer.
     */
    public StackLayout(int slotSize, int alignment)
    {
        this(slotSize, alignment, 0, 0);
    }


    public StackLayout(int slotSize, int alignment, int maximumStackUsage, int savedRegistersSize)
    {
        this(slotSize, alignment, maximumStackUsage, savedRegistersSize, false, 0);
    }


    public StackLayout(int slotSize, int alignment, int maximumStackUsage, int savedRegisterSizes,
            boolean haveFramePointer, int framePointerOffset)
    {
        // The frame pointer offset must be negative when a frame pointer is used and zero
        // otherwise. The public fields can change later without these checks being repeated.
        assert slotSize > 0;
        assert alignment > 0;
        assert maximumStackUsage >= 0;
        assert savedRegisterSizes >= 0;

        if (haveFramePointer)
            assert framePointerOffset < 0;
        else
            assert framePointerOffset == 0;

        this.slotSize = slotSize;
        this.alignment = alignment;
        this.width = slotSize;
        this.maximumStackUsage = maximumStackUsage;
        this.savedRegistersSize = savedRegisterSizes;
        this.haveFramePointer = haveFramePointer;
        this.framePointerOffset = framePointerOffset;
    }


    /**
     * Prints the saved register list together with its byte size.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("StackLayout");
        sb.append("{maximumStackUsage=").append(maximumStackUsage);
        sb.append(", savedRegisters=").append(savedRegisters);
        sb.append(", savedRegistersSizeInBytes=").append(savedRegistersSize);
        sb.append(", framepointerOffset=").append(framePointerOffset);
        sb.append(", haveFramePointer=").append(haveFramePointer);
        sb.append('}');
        return sb.toString();
    }


    public boolean isAligned(int delta)
    {
        return Math.abs(delta) % 2 == 0;
    }
}
