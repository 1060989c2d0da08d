/*
 * Runnable that opens a program in the main window when run. It is queued with invokeLater so
 * openProgram runs on the event thread, as it asserts.
 */
package obrilia;

class ProgramOpenRunnable implements Runnable
{
    final ProgramDecompiler program;
    final MainFrame        window;

    ProgramOpenRunnable(MainFrame outer, ProgramDecompiler program)
    {
        this.window = outer;
        this.program = program;
    }

    @Override
    public void run()
    {
        MainFrame.openProgram(window, program);
    }
}
