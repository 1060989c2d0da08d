/*
 * Input stream wrapper that reports consumed bytes to a progress tracker. The tracker's total is
 * whatever the wrapped stream reports as available at construction. Each read or skip advances it
 * by the bytes actually obtained, and close finishes it after closing the wrapped stream.
 */
package obrilia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream
{
    private final ProfileSection tracker;

    public ProgressInputStream(String title, InputStream in)
    {
        super(in);
        int available;
        try
        {
            // Snapshot taken before any reading; it becomes the tracker's step count.
            available = this.in.available();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        tracker = Progress.getFactory().createTracker(title, available);
    }

    public int read() throws IOException
    {
       int character = in.read();
        // End of stream (-1) advances nothing.
        if (character >= 0)
        {
            tracker.advance(1);
        }
        return character;
    }

    public int read(byte[] b) throws IOException
    {
        int count = in.read(b);
        // Only a positive count advances the tracker, so end of stream (-1) and empty reads add
        // nothing.
        if (count > 0)
        {
            tracker.advance(count);
        }
        return count;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int count = in.read(b, off, len);
        if (count > 0)
        {
            tracker.advance(count);
        }
        return count;
    }

    public long skip(long n) throws IOException
    {
        long count = in.skip(n);
        if (count > 0)
        {
            // The skipped count is narrowed to int before advancing the tracker.
            tracker.advance((int) count);
        }
        return count;
    }

    public void close() throws IOException
    {
        in.close();
        // The tracker is finished with its error flag set to true.
        tracker.finish(true);
    }

    public synchronized void reset()
    {
        // Rewinding is not supported: any call to reset throws.
        throw new RuntimeException();
    }
}
