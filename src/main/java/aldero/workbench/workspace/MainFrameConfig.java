package aldero.workbench.workspace;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Position and size of the main frame. An x of -1 means no saved position, and the frame is
 * centered.
 */
@XmlRootElement(name = "MainFrameConfig")
public class MainFrameConfig {
	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * Defaults are no saved position (x and y of -1) and an 800 by 800 frame.
	 */
	public MainFrameConfig() {
		this(-1, -1, 800, 800);
	}

	public MainFrameConfig(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	/**
	 * Each property is written as an attribute of MainFrameConfig. A value missing from the file
	 * keeps the default set by the constructor.
	 */
	@XmlAttribute
	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	@XmlAttribute
	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	@XmlAttribute
	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	@XmlAttribute
	public void setHeight(int height) {
		this.height = height;
	}
}
