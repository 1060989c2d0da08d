/*
 * Menu action bound to one recent file. Choosing it opens that file again, which records it in the
 * recent list and rebuilds the Reopen menu.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class ReopenFileAction implements ActionListener
{
    final File file;
    final MainFrame window;

    ReopenFileAction(MainFrame outer, File file)
    {
        this.window = outer;
        this.file = file;
    }

    public void actionPerformed(ActionEvent e)
    {
        window.reopenFile(file);
    }
}
