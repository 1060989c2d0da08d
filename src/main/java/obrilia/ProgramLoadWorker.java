/*
 * Background worker for an opened program. runInBackground calls the program's load() on the
 * worker thread and returns null.
 */
package obrilia;

import javax.annotation.Nullable;

class ProgramLoadWorker extends ThrowingSwingWorker
{
    final ProgramDecompiler program;

    final MainFrame window;

    ProgramLoadWorker(MainFrame outer, ProgramDecompiler program)
    {
        this.window = outer;
        this.program = program;

    }

    @Nullable
    protected Void loadProgram()
    {
        program.load();
        return null;
    }

    @Override
    protected Object runInBackground()
    {
        return loadProgram();
    }

}
