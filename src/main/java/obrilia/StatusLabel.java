/*
 * Shows the latest status event from a Guava EventBus in a Swing label: the constructor styles the
 * label and registers this object, so each posted TimestampedName replaces the text with its
 * timestamp, source and name, colored by its severity.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class StatusLabel {
	private static final Logger LOG = Logger.forClass(StatusLabel.class);
	private final JLabel label = new JLabel("foobar");

	public StatusLabel(EventBus bus) {
		label.setFont(label.getFont().deriveFont(Font.PLAIN));
		label.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 10));
		bus.register(this);
	}

	@Subscribe public void onStatus(TimestampedName qa1) {
		label.setText(String.format("%s: %s %s", qa1.getTimestamp(), qa1.getSource(), qa1.getName()));
		label.setForeground(colorFor(qa1.getSource()));
	}

	/**
	 * Only INFO, WARNING and ERROR map to colors; any other value throws, so onStatus fails for
	 * it.
	 */
	private Color colorFor(Severity u) {
		switch (u) {
		case INFO:
			return Color.BLACK;
		case WARNING:
			return new Color(220, 111, 0);
		case ERROR:
			return Color.RED;
		default:
			throw new RuntimeException();
		}
	}

	public Component getComponent() {
		return label;
	}

}
