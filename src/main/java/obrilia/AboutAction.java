package obrilia;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

class AboutAction implements ActionListener
{
    final MainFrame window;

    AboutAction(MainFrame outer)
    {
        this.window = outer;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Casting the event source to Component places the dialog over the menu item. Passing a
        // JLabel as the message makes Swing render the HTML markup.
        JOptionPane.showMessageDialog((Component) e.getSource(), new JLabel("<html><font size=+2>" + "obrilia" + "</font>" + "<p>Version: 1.3 (2012-09-28)<br/> Copyright 2003-2012 Alex Example<br/>" + "<p>" +
                "<p>" + "Uses icons from the \"Tango Icon Library\"." + "</p>" +
                "<p>" + "Uses the Droid Sans Mono (www.droidfonts.com)." + "</p>" +
                "<p>" + "Uses the TableLayout from Sam Sample." + "</p>" +
                "<p>" + "Uses MyDoggy from Chris Placeholder (mydoggy.sourceforge.net)." + "</p>" + "</html>"), "About " + "obrilia", JOptionPane.INFORMATION_MESSAGE);
    }
}
