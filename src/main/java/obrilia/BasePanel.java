/*
 * Base for the event-driven panels. Each instance registers its @Subscribe methods on the shared
 * EventBus when constructed, keeps the opened program in a field for subclasses, and swaps
 * whatever it shows into one BorderLayout panel.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class BasePanel {
  protected final EventBus bus;
  protected final JFrame frame;
  protected final JPanel panel;
  /**
   * Set by onProgramOpened and cleared on close; subclass reload handlers dereference it, so a
   * program must be opened before they run.
   */
  protected ProgramDecompiler program;

  protected BasePanel(EventBus bus, JFrame frame) {
    this.bus = bus;
    this.frame = frame;
    this.panel = new JPanel(new BorderLayout());
    bus.register(this);
    setContent(new JLabel("No program loaded yet."));
  }

  protected void setContent(Component content) {
    panel.removeAll();
    panel.add(content, BorderLayout.CENTER);
    // Invalidate followed by validate recomputes the layout for the new child before the repaint.
    panel.invalidate();
    panel.validate();
    panel.repaint();
  }

  public JComponent getPanel() {
    return panel;
  }

  @Subscribe
  public void onProgramClosed(ProgramClosedEvent event) {
    program = null;
    setContent(new JLabel("No program loaded."));
  }

  @Subscribe
  public void onProgramOpened(ProgramOpenedEvent event) {
    program = event.getTarget();
  }

}
