/*
 * Starts the real application window against a temporary home directory and a patched copy of a
 * bundled COM program, then drives its menus, dialogs, tool windows and listings the way a user
 * would, checking what they show and what they write to disk. Component lookups and clicks go
 * through onEdt, so they run on the event dispatch thread, and waitFor polls until background
 * loading or bus handlers have caught up. A modal option pane is answered by answer, which starts
 * its own thread before the step that opens the pane, because that step can block until the pane
 * closes. Errors the event bus reports are collected in errors and must be empty in tearDown.
 */
package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.MyEventBus;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

/**
 * Drives the real window (MainFrame and its tool windows) through its Swing components. Needs a
 * display (CI: xvfb-run); skipped when headless.
 */
public class GuiTest {
	/**
	 * Each label is both the key getToolWindow looks a tool window up by and the title it must
	 * show.
	 */
	static final String[] LABELS = { "Global asm", "Decompile", "Issues", "Functions", "Call refs", "Global refs", "Info",
			"Symbols", "Sections", "Events" };

	/**
	 * A fresh folder per test holds the program copy, the home directory passed with --home, and
	 * the .info and .hws files the application writes beside the program.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled by the bus's error logger built in start; tearDown fails the test if anything
	 * arrived.
	 */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	/**
	 * Set by start; workspaceRestoresBounds calls start twice, so it can be replaced within one
	 * test.
	 */
	private MainFrame main;
	/**
	 * The patched program written by setUp; every test loads this copy, never the resource itself.
	 */
	private File prog;

	@Before
	public void setUp() throws Exception {
		// Skips rather than fails when there is no display, since a Swing frame cannot be created
		// headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		prog = new File(tmp.getRoot(), "prog.com");
		byte[] code;
		// The resource is copied rather than used in place, so the patch and the files the
		// application writes next to the program stay inside the temporary folder.
		try (InputStream in = getClass().getResourceAsStream("/programs/prog.com")) {
			code = in.readAllBytes();
		}
		// mov ax,0x4c00 becomes mov ax,0: int 0x21 then does not end main, which runs on into add2,
		// so the listing and the Issues panel have a block shared by two functions.
		code[0x13] = 0;
		Files.write(prog.toPath(), code);
	}

	@After
	public void tearDown() throws Exception {
		// Disposes every window, including dialogs a failed test left open, so the next test
		// starts without stale frames.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		// The window installs its wait-dialog progress; later tests get the console one back.
		Progress.useDefaultSupplier();
		// Compared as a string so that a failure lists each reported throwable.
		assertEquals("errors reported", "[]", errors.toString());
	}

	// ---- the frame and the menus

	@Test
	public void frameWithoutProgram() throws Exception {
		// No -e argument is passed, so nothing loads and no option pane needs answering.
		start(false);
		// With no program the title ends in a bare space; a loaded one adds its quoted name, as
		// waitForLoad expects.
		assertEquals("obrilia ", main.frame.getTitle());
		// The predicate accepts anything, so this is the first tool window manager in the frame's
		// component tree.
		MyDoggyToolWindowManager manager = find(main.frame, MyDoggyToolWindowManager.class, c -> true);
		ToolWindow[] windows = manager.getToolWindows();
		assertEquals(10, windows.length);
		for (String label : LABELS)
			assertEquals(label, manager.getToolWindow(label).getTitle());
		// Polled, since the status text can be set after the frame is built.
		waitFor("status", () -> find(main.frame, JLabel.class, l -> String.valueOf(l.getText()).contains("Please open a program ...")) != null);
		assertTable("Events", "Please open a program ...");
		assertFalse(menuItem("Close Program").isEnabled());
		assertFalse(menuItem("Save Workspace").isEnabled());
		// Quit calls System.exit: check its wiring only.
		assertTrue(menuItem("Quit").getActionListeners()[0] instanceof QuitAction);
		// The answering thread must exist before the click, because About opens a modal pane and
		// the click waits on the event thread until it closes.
		Answer about = answer("OK", null);
		click(menuItem("About"));
		assertTrue(about.get().contains("Version: 1.3"));
	}

	@Test
	public void openProgramCancelAndReopen() throws Exception {
		start(false);
		// The chooser starts in the user.dir while there is no recent file.
		onEdt(() -> {
			menuItem("Open Program ...").doClick();
			return null;
		}, false);
		JFileChooser chooser = waitFor("file chooser", () -> findInWindows(JFileChooser.class));
		assertEquals(new File(System.getProperty("user.dir")).getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
		// Approving the file raises a confirmation; Cancel declines it, so no program loads.
		Answer cancel = answer("Cancel", null);
		onEdt(() -> {
			chooser.setSelectedFile(prog);
			chooser.approveSelection();
			return null;
		});
		assertTrue(cancel.get().contains("treat this file as an MS-DOS COM file"));
		flush();
		// No program is loaded, yet the next lines show the file already in Reopen, so the recent
		// list is updated once the file is chosen, before the question is answered.
		assertNull(main.program);
		assertFalse(menuItem("Close Program").isEnabled());
		// Reopen lists the file; the chooser now starts in its directory.
		JMenu reopen = (JMenu) menuItem("Reopen");
		assertEquals(prog.getPath(), reopen.getItem(0).getText());
		onEdt(() -> {
			menuItem("Open Program ...").doClick();
			return null;
		}, false);
		JFileChooser again = waitFor("file chooser", () -> findInWindows(JFileChooser.class));
		// The chooser now starts in the directory of the most recent file, the temporary root.
		assertEquals(tmp.getRoot().getCanonicalFile(), again.getCurrentDirectory().getCanonicalFile());
		onEdt(() -> {
			again.cancelSelection();
			return null;
		});
		flush();
		// The recent list is stored under the home directory given with --home in start.
		assertTrue(new File(tmp.getRoot(), "home/recentFiles.xml").exists());
		// Reopening asks the same COM question; OK loads the program this time.
		Answer ok = answer("OK", null);
		click(reopen.getItem(0));
		ok.get();
		waitForLoad();
		assertTrue(menuItem("Close Program").isEnabled());
		click(menuItem("Close Program"));
		flush();
		assertFalse(menuItem("Close Program").isEnabled());
		assertFalse(menuItem("Save Workspace").isEnabled());
	}

	@Test
	public void workspaceRestoresBounds() throws Exception {
		// Loads prog.com through -e and answers its COM question.
		start(true);
		onEdt(() -> {
			main.frame.setBounds(30, 40, 700, 600);
			// Moving Sections to the top gives the workspace a layout value that must survive a
			// save and restart.
			findNow(main.frame, MyDoggyToolWindowManager.class, c -> true).getToolWindow("Sections").setAnchor(org.noos.xing.mydoggy.ToolWindowAnchor.TOP);
			return null;
		});
		// Activating Sections makes it visible before saving, which the isVisible check after the
		// restart relies on.
		panel("Sections");
		click(menuItem("Save Workspace"));
		// The workspace is written beside the program, named after it with .hws appended.
		File hws = new File(tmp.getRoot(), "prog.com.hws");
		assertTrue(hws.exists());
		assertTrue(new String(Files.readAllBytes(hws.toPath()), StandardCharsets.UTF_8).contains("Global asm"));
		// Called here to dispose the first frame and check its errors; @After still runs it again
		// at the end.
		tearDown();
		start(true);
		assertEquals(new Rectangle(30, 40, 700, 600), main.frame.getBounds());
		ToolWindow sections = onEdt(() -> findNow(main.frame, MyDoggyToolWindowManager.class, c -> true).getToolWindow("Sections"));
		assertEquals(org.noos.xing.mydoggy.ToolWindowAnchor.TOP, sections.getAnchor());
		assertTrue(sections.isVisible());
	}

	// ---- the tool windows

	@Test
	public void tablesShowTheProgram() throws Exception {
		start(true);
		// Names such as F_00000121 carry the function's address in hex, as the Info checks below
		// rely on.
		assertTable("Functions", "F_00000121");
		assertTable("Symbols", "F_00000116");
		assertTable("Sections", "mainSection");
		assertTable("Call refs", "F_00000121");
		// The shared block comes from the byte patched in setUp.
		assertTable("Issues", "shared");
		assertTable("Events", "Finished loading");
		assertNotNull(find(panel("Global refs"), JTable.class, t -> true));
		assertNotNull(find(panel("Info"), JLabel.class, l -> "---".equals(l.getText())));
		// A double click on a symbol or a call shows its address in Info.
		doubleClick(find(panel("Symbols"), JTable.class, t -> true), 1, 2);
		waitFor("info", () -> find(panel("Info"), JTextField.class, f -> f.getText().contains("00000116")) != null);
		// The section that covers the address, and the offset from the section's start (0x100).
		assertNotNull(find(panel("Info"), JTextField.class, f -> f.getText().equals("at offset 00000016.0 in section 0")));
		JTable calls = find(panel("Call refs"), JTable.class, t -> true);
		doubleClick(calls, 1, 3);
		// The expected address is whatever row 1, column 3 of the call table holds, so the test
		// does not fix it.
		waitFor("info", () -> find(panel("Info"), JTextField.class, f -> f.getText().contains(String.valueOf(calls.getValueAt(1, 3)))) != null);
		// Closing the program empties the panels but keeps the event log.
		click(menuItem("Close Program"));
		// Each data panel shows this placeholder label once no program is loaded.
		assertNotNull(find(panel("Functions"), JLabel.class, l -> "No program loaded.".equals(l.getText())));
		assertTable("Events", "Finished loading");
	}

	@Test
	public void globalAsmListing() throws Exception {
		File info = new File(tmp.getRoot(), "prog.com.info");
		// Written before start so that the transformation for 0x141 is read at load; the jump-kind
		// link then rewrites this same entry.
		Files.write(info.toPath(), "[transformations]\n0x000141:JMP_TO_JSR\n".getBytes(StandardCharsets.UTF_8));
		start(true);
		TextGridPanel grid = listing();
		List<String> lines = lines(grid);
		// A listing line holds the section-relative prefix, the address with its length, and the
		// bytes.
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("s0+0000| 00000100.0+2") && l.contains("6a07")));
		// A jump-kind link changes the .info entry.
		clickSpan(grid, s -> s.getAction() instanceof ChangeTypeAction && s.getText().equals("JMP_TO_REFLECT"));
		assertTrue(read(info).contains("0x000141:JMP_TO_REFLECT"));
		// A block link goes to the block.
		javax.swing.JViewport viewport = (javax.swing.JViewport) SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, grid);
		onEdt(() -> {
			// Shrinking the frame makes the viewport shorter than the listing, so scrolling to the
			// end can leave a label out of view.
			main.frame.setSize(800, 400);
			return null;
		});
		// Lets the layout take the new size before the view is scrolled.
		flush();
		onEdt(() -> {
			viewport.setViewPosition(new java.awt.Point(0, grid.getHeight() - viewport.getHeight()));
			return null;
		});
		// The row index times lineHeight is the top pixel of that line in the grid.
		int row = lines.indexOf("L3:");
		// Precondition: the label starts out of view, so the next assertion proves the click
		// scrolled to it.
		assertFalse(onEdt(() -> viewport.getViewRect().contains(0, row * grid.lineHeight)));
		clickSpan(grid, s -> s.getAction() instanceof GotoBlockAction && s.getText().equals("L3"));
		assertTrue(onEdt(() -> viewport.getViewRect().contains(0, row * grid.lineHeight)));
		// A click on an issue's mark beside the listing goes there too.
		onEdt(() -> {
			viewport.setViewPosition(new java.awt.Point(0, grid.getHeight() - viewport.getHeight()));
			return null;
		});
		int issueRow = lines.indexOf("L1:");
		assertFalse(onEdt(() -> viewport.getViewRect().contains(0, issueRow * grid.lineHeight)));
		// The stripe mark is found by the tooltip of the issue it stands for.
		ErrorStripe stripe = find(panel("Global asm"), ErrorStripe.class, e -> e.getToolTipText().contains("L1 is shared"));
		onEdt(() -> {
			// A single MOUSE_CLICKED is dispatched straight to the stripe, with no press or
			// release before it.
			stripe.dispatchEvent(new java.awt.event.MouseEvent(stripe, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
			return null;
		});
		assertTrue(onEdt(() -> viewport.getViewRect().contains(0, issueRow * grid.lineHeight)));
		// The find bar: Ctrl+F, next, previous, Esc.
		keyOn(grid, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.KeyEvent.CTRL_DOWN_MASK));
		// The find field is hidden until Ctrl+F, so the first showing text field is taken as it.
		JTextField findField = waitFor("find bar", () -> find(panel("Global asm"), JTextField.class, f -> f.isShowing()));
		onEdt(() -> {
			// This text matches twice in the listing, so the counter cycles from 1/2 to 2/2 and
			// back to 1/2.
			findField.setText("w.ret");
			return null;
		});
		// The counter is the first label beside the find field.
		JLabel count = find(findField.getParent(), JLabel.class, l -> true);
		assertEquals("match 1/2", count.getText());
		keyOn(findField, javax.swing.KeyStroke.getKeyStroke("DOWN"));
		assertEquals("match 2/2", count.getText());
		keyOn(findField, javax.swing.KeyStroke.getKeyStroke("UP"));
		assertEquals("match 1/2", count.getText());
		keyOn(findField, javax.swing.KeyStroke.getKeyStroke("ESCAPE"));
		assertFalse(findField.isShowing());
	}

	@Test
	public void globalAsmButtons() throws Exception {
		start(true);
		File info = new File(tmp.getRoot(), "prog.com.info");
		TextGridPanel grid = listing();
		// Select the bytes of 0x138..0x13f and exclude them as data named "table".
		selectBytes(grid, "00000138.0", "0000013e.0");
		JButton rerun = find(panel("Global asm"), JButton.class, b -> "Rerun".equals(b.getText()));
		// Rerun stays disabled until an edit changes the .info file.
		assertFalse(rerun.isEnabled());
		// The exclude action asks for a name; the answer types "table" into the pane's text field
		// before pressing OK.
		Answer name = answer("OK", "table");
		click(find(panel("Global asm"), JButton.class, b -> "Mark code as data (exclude)".equals(b.getText())));
		name.get();
		flush();
		assertTrue(rerun.isEnabled());
		assertTrue(read(info), read(info).contains("0x000138"));
		click(rerun);
		// Rerun builds a new listing panel, so the wait ends only when a grid other than the old
		// one appears.
		TextGridPanel after = waitFor("new listing", () -> {
			TextGridPanel g = find(panel("Global asm"), TextGridPanel.class, c -> true);
			return g != grid ? g : null;
		});
		List<String> lines = lines(after);
		// The excluded range is now listed as data from 0x138 on.
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("00000138.0+") && l.contains("data")));
		// A symbol link selects the symbol: the Info panel shows its address.
		clickSpan(after, s -> s.getAction() instanceof SymbolClickAction && s.getText().startsWith("table"));
		// waitFor ends on the first non-null text field whose text holds 138.
		waitFor("info", () -> find(panel("Info"), JTextField.class, f -> f.getText().contains("138")));
		// Mark the block at 0x140 as a function start named "step".
		selectBytes(after, "00000140.0", "00000140.0");
		// Both ends are the same row, so the drag selects the bytes of that one line.
		name = answer("OK", "step");
		click(find(panel("Global asm"), JButton.class, b -> "Mark as function start".equals(b.getText())));
		name.get();
		flush();
		assertTrue(read(info), read(info).contains("step"));
		click(find(panel("Global asm"), JButton.class, b -> "Rerun".equals(b.getText()) && b.isEnabled()));
		// The rerun listing marks the new start as an extra function with its given name.
		waitFor("function start", () -> lines(find(panel("Global asm"), TextGridPanel.class, c -> true)).stream().anyMatch(l -> l.contains("extra function") && l.contains("step")));
	}

	@Test
	public void decompile() throws Exception {
		start(true);
		JComponentHolder decompile = panel("Decompile");
		// The tabs appear once the loaded program reaches the panel, so they are polled for.
		JTabbedPane tabs = waitFor("tabs", () -> find(decompile, JTabbedPane.class, t -> true));
		assertEquals("Asm blocks", tabs.getTitleAt(0));
		assertEquals("Final blocks", tabs.getTitleAt(1));
		assertEquals("Final source code", tabs.getTitleAt(2));
		@SuppressWarnings("unchecked")
		JComboBox<AsmOwner> functions = find(decompile, JComboBox.class, c -> true);
		// Selects the function whose numeric address is 0x116; if none matches, the selection is
		// left as it was.
		onEdt(() -> {
			for (int i = 0; i < functions.getItemCount(); i++)
				if (functions.getItemAt(i).getAddress().address == 0x116)
					functions.setSelectedIndex(i);
			return null;
		});
		click(find(decompile, JButton.class, b -> "Decompile".equals(b.getText())));
		for (int tab = 0; tab < 3; tab++) {
			java.awt.Container page = (java.awt.Container) tabs.getComponentAt(tab);
			waitFor("tab " + tab, () -> find(page, TextGridPanel.class, c -> true));
		}
		java.awt.Container source = (java.awt.Container) tabs.getComponentAt(2);
		String c = String.join("\n", lines(find(source, TextGridPanel.class, g -> true)));
		assertTrue(c, c.contains("F_00000116"));
		// The options re-render the source.
		TextGridPanel before = find(source, TextGridPanel.class, g -> true);
		click(find(decompile, JCheckBox.class, b -> "infix".equals(b.getText())));
		assertTrue(find(source, TextGridPanel.class, g -> true) != before);
		before = find(source, TextGridPanel.class, g -> true);
		click(find(decompile, JCheckBox.class, b -> "primitive types".equals(b.getText())));
		assertTrue(find(source, TextGridPanel.class, g -> true) != before);
		// The comment is kept when the focus leaves.
		JTextArea comment = find(decompile, JTextArea.class, a -> true);
		// Each focus listener is called directly, so no real focus change is needed.
		onEdt(() -> {
			comment.setText("adds two");
			for (java.awt.event.FocusListener l : comment.getFocusListeners())
				l.focusLost(new java.awt.event.FocusEvent(comment, java.awt.event.FocusEvent.FOCUS_LOST));
			return null;
		});
		flush();
		// The comment is stored in the program's .info file.
		String saved = read(new File(tmp.getRoot(), "prog.com.info"));
		assertTrue(saved, saved.contains("adds two"));
		// Change the signature: the new name shows in the signature and the C.
		onEdt(() -> {
			// Posted without waiting because Change opens a modal dialog that this thread must
			// then find and fill in.
			find(decompile, JButton.class, b -> "Change".equals(b.getText())).doClick();
			return null;
		}, false);
		// The dialog is found by its title among the showing windows.
		JDialog dialog = waitFor("dialog", () -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && "Change signature".equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			return null;
		}));
		onEdt(() -> {
			// The editable field holds the name; the read-only one shows the resulting signature,
			// read below.
			findNow(dialog, JTextField.class, f -> f.isEditable()).setText("add2");
			return null;
		});
		flush();
		// Parameters: add one; callee pops and varargs.
		JTable params = find(dialog, JTable.class, t -> true);
		int paramCount = onEdt(() -> params.getRowCount());
		// The add-parameter button is taken as the first button in the dialog that has an icon.
		click(find(dialog, JButton.class, b -> b.getIcon() != null));
		assertEquals(paramCount + 1, (int) onEdt(() -> params.getRowCount()));
		click(find(dialog, JCheckBox.class, b -> b.isEnabled()));
		flush();
		String edited = onEdt(() -> findNow(dialog, JTextField.class, f -> !f.isEditable()).getText());
		// The new parameter's name and the trailing ellipsis show in the preview.
		assertTrue(edited, edited.contains("add2(") && edited.contains("notSetYet1, ...)"));
		onEdt(() -> {
			findNow(dialog, JButton.class, b -> "Ok".equals(b.getText())).doClick();
			return null;
		});
		JTextField signature = find(decompile, JTextField.class, f -> !f.isEditable());
		// The panel's read-only signature field must end up equal to the dialog's preview.
		waitFor("signature", () -> onEdt(() -> signature.getText().equals(edited)));
		waitFor("C", () -> String.join("\n", lines(find(source, TextGridPanel.class, g -> true))).contains("add2"));
	}

	@Test
	public void issuesSelectTheAddress() throws Exception {
		start(true);
		TextGridPanel grid = listing();
		javax.swing.JViewport viewport = (javax.swing.JViewport) SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, grid);
		assertTable("Issues", "shared");
		JTable issues = find(panel("Issues"), JTable.class, t -> true);
		// Finds the row whose message in column 2 names block L1, or -1 when none does.
		int row = onEdt(() -> {
			for (int r = 0; r < issues.getRowCount(); r++)
				if (String.valueOf(issues.getValueAt(r, 2)).contains("The block L1 is shared"))
					return r;
			return -1;
		});
		assertTrue(row >= 0);
		onEdt(() -> {
			// Same shrink and scroll-to-end as in globalAsmListing, so L1 starts out of view.
			main.frame.setSize(800, 400);
			return null;
		});
		flush();
		onEdt(() -> {
			viewport.setViewPosition(new java.awt.Point(0, grid.getHeight() - viewport.getHeight()));
			return null;
		});
		int target = lines(grid).indexOf("L1:");
		assertFalse(onEdt(() -> viewport.getViewRect().contains(0, target * grid.lineHeight)));
		// The double click on the row must scroll the listing to L1.
		doubleClick(issues, row, 1);
		assertTrue(onEdt(() -> viewport.getViewRect().contains(0, target * grid.lineHeight)));
	}

	@Test
	public void functionsFilterAndDecompile() throws Exception {
		start(true);
		assertTable("Functions", "F_00000121");
		JComponentHolder functions = panel("Functions");
		JTable table = find(functions, JTable.class, t -> true);
		// Seventeen columns; columns 10 to 16 hold the seven statistics compared below.
		assertEquals(17, (int) onEdt(() -> table.getColumnCount()));
		onEdt(() -> {
			// The filter leaves only the row of F_00000121.
			find(functions, JTextField.class, f -> true).setText("F_00000121");
			return null;
		});
		assertEquals(1, (int) onEdt(() -> table.getRowCount()));
		// The figures are those of the function's stats (as in Info).
		FunctionStats stats = main.program.getStats((AsmOwner) main.program.getSortedFunctions().last());
		// List equality compares the seven figures in column order, 10 through 16.
		assertEquals(java.util.Arrays.asList(stats.getMcCabe(), stats.getBlockCount(), stats.getExitBlockCount(), stats.getAsmCount(),
				stats.getUserCallCount(), stats.getBuiltinCallCount(), stats.getLibraryCallCount()), onEdt(() -> {
					List<Object> figures = new ArrayList<Object>();
					for (int c = 10; c < 17; c++)
						figures.add(table.getValueAt(0, c));
					return figures;
				}));
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		click(find(functions, JButton.class, b -> "Decompile selected".equals(b.getText())));
		waitFor("status", () -> onEdt(() -> !"--".equals(table.getValueAt(0, 3))));
		// The Decompile panel follows the decompiled function.
		@SuppressWarnings("unchecked")
		JComboBox<AsmOwner> selector = find(panel("Decompile"), JComboBox.class, c -> true);
		waitFor("decompile panel", () -> onEdt(() -> ((AsmOwner) selector.getSelectedItem()).getName().equals("F_00000121")));
		// A double click on the row shows the function in Info.
		doubleClick(table, 0, 2);
		waitFor("info", () -> find(panel("Info"), JTextField.class, f -> f.getText().contains("121")) != null);
	}

	// ---- helpers

	static void doubleClick(JTable table, int row, int column) throws Exception {
		// A single MOUSE_CLICKED with a click count of 2 is sent 2 pixels inside the cell's
		// corner; no press or release are sent.
		onEdt(() -> {
			java.awt.Rectangle cell = table.getCellRect(row, column, true);
			table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false, java.awt.event.MouseEvent.BUTTON1));
			return null;
		});
		flush();
	}

	static String read(File file) throws Exception {
		// Reads the whole file as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Presses and releases the key on the component, through its input and action maps. */
	static void keyOn(javax.swing.JComponent c, javax.swing.KeyStroke key) throws Exception {
		onEdt(() -> {
			// getInputMap() is the map used while the component has focus; a missing binding fails
			// at once instead of silently doing nothing.
			Object name = c.getInputMap().get(key);
			assertNotNull("no binding for " + key, name);
			// The bound action is run directly, so the component does not need focus.
			c.getActionMap().get(name).actionPerformed(new java.awt.event.ActionEvent(c, 0, String.valueOf(name)));
			return null;
		});
		flush();
	}

	/** The middle of a span of the grid, in pixels. */
	static java.awt.Point where(TextGridPanel grid, Predicate<Span> test) throws Exception {
		return onEdt(() -> {
			// Columns are counted in characters across the line's spans, so each span starts at
			// column times charWidth.
			for (int i = 0; i < grid.getLines().size(); i++) {
				int column = 0;
				for (Object o : ((TextLine) grid.getLines().get(i)).getSegments()) {
					Span span = (Span) o;
					if (test.test(span))
						return new java.awt.Point(column * grid.charWidth + grid.charWidth / 2, i * grid.lineHeight + grid.lineHeight / 2);
					column += span.getText().length();
				}
			}
			throw new AssertionError("no such span");
		});
	}

	static void mouse(TextGridPanel grid, int id, java.awt.Point p) throws Exception {
		onEdt(() -> {
			// Drag events carry the button-1-down mask as a real drag would; the others carry no
			// modifiers.
			grid.dispatchEvent(new java.awt.event.MouseEvent(grid, id, System.currentTimeMillis(), id == java.awt.event.MouseEvent.MOUSE_DRAGGED ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0,
					p.x, p.y, 1, false, java.awt.event.MouseEvent.BUTTON1));
			return null;
		});
	}

	static void clickSpan(TextGridPanel grid, Predicate<Span> test) throws Exception {
		java.awt.Point p = where(grid, test);
		// Sends the full press, release and click sequence so that listeners on any of the three
		// fire.
		mouse(grid, java.awt.event.MouseEvent.MOUSE_PRESSED, p);
		mouse(grid, java.awt.event.MouseEvent.MOUSE_RELEASED, p);
		mouse(grid, java.awt.event.MouseEvent.MOUSE_CLICKED, p);
		flush();
	}

	/** Drags over the hex bytes from the first byte of one row to the last byte of another. */
	static void selectBytes(TextGridPanel grid, String fromRow, String toRow) throws Exception {
		List<String> lines = lines(grid);
		int from = -1, to = -1;
		// from keeps the first matching row and to the last one; if a row never matches, the index
		// stays -1 and where fails with "no such span".
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).contains("| " + fromRow) && from == -1)
				from = i;
			if (lines.get(i).contains("| " + toRow))
				to = i;
		}
		// Copied into final locals so the lambdas below can use them.
		int first = from, last = to;
		java.awt.Point start = where(grid, s -> s instanceof NamedLongValue && lineOf(grid, s) == first);
		// The end point is the row's last byte span, with no byte span after it on that line.
		java.awt.Point end = where(grid, s -> s instanceof NamedLongValue && lineOf(grid, s) == last && isLastByte(grid, s));
		mouse(grid, java.awt.event.MouseEvent.MOUSE_PRESSED, start);
		mouse(grid, java.awt.event.MouseEvent.MOUSE_DRAGGED, end);
		mouse(grid, java.awt.event.MouseEvent.MOUSE_RELEASED, end);
	}

	static int lineOf(TextGridPanel grid, Span span) {
		// Linear search for the line holding this exact span; -1 if none does.
		for (int i = 0; i < grid.getLines().size(); i++)
			if (((TextLine) grid.getLines().get(i)).getSegments().contains(span))
				return i;
		return -1;
	}

	static boolean isLastByte(TextGridPanel grid, Span span) {
		// True when no byte span follows this one on its line.
		List<?> segments = ((TextLine) grid.getLines().get(lineOf(grid, span))).getSegments();
		for (int i = segments.indexOf(span) + 1; i < segments.size(); i++)
			if (segments.get(i) instanceof NamedLongValue)
				return false;
		return true;
	}

	private TextGridPanel listing() throws Exception {
		JComponentHolder holder = panel("Global asm");
		// The listing is built after loading, so it is polled for.
		return waitFor("listing", () -> find(holder, TextGridPanel.class, c -> true));
	}

	static List<String> lines(TextGridPanel grid) throws Exception {
		return onEdt(() -> {
			List<String> result = new ArrayList<String>();
			// One string per grid line, made by joining its spans, so a list index is also the
			// line's row in the grid.
			for (Object line : grid.getLines()) {
				StringBuilder text = new StringBuilder();
				for (Object span : ((TextLine) line).getSegments())
					text.append(((Span) span).getText());
				result.add(text.toString());
			}
			return result;
		});
	}

	private void start(boolean withProgram) throws Exception {
		// A home under the temporary folder keeps recent files and preferences away from the real
		// user's.
		String home = new File(tmp.getRoot(), "home").getPath();
		AppPaths.parseArguments(withProgram ? new String[] { "--home", home, "-e", prog.getPath() } : new String[] { "--home", home });
		// Every throwable the bus reports is printed and collected for the check in tearDown.
		MyEventBus bus = new MyEventBus("test", new ErrorLogger() {
			@Override
			protected void report(Thread thread, Throwable throwable) {
				throwable.printStackTrace();
				errors.add(throwable);
			}
		});
		// Started before the frame, because building it with a program raises the COM question.
		Answer ok = withProgram ? answer("OK", null) : null;
		// As in DecompilerMain: built off the event dispatch thread.
		main = new MainFrame(bus);
		if (withProgram) {
			ok.get();
			waitForLoad();
		}
	}

	private void waitForLoad() throws Exception {
		// The title names the program only once it has loaded; flush then lets the work still
		// queued run.
		waitFor("loaded", () -> main.frame.getTitle().equals("obrilia 'prog.com'"));
		flush();
	}

	JComponentHolder panel(String label) throws Exception {
		return onEdt(() -> {
			// Shown as the user would, so that the panel is inside the frame.
			ToolWindow window = findNow(main.frame, MyDoggyToolWindowManager.class, c -> true).getToolWindow(label);
			window.setActive(true);
			// Wraps the first tab's component so findNow searches it even while the tool window is
			// detached from the frame.
			return new JComponentHolder((Container) window.getToolWindowTabs()[0].getComponent());
		});
	}

	/** A panel's content (tool windows may not be in the frame while hidden). */
	static class JComponentHolder extends Container {
		/**
		 * The holder itself has no children; findNow searches from this instead.
		 */
		final Container content;

		JComponentHolder(Container content) {
			this.content = content;
		}
	}

	private void assertTable(String label, String text) throws Exception {
		JComponentHolder holder = panel(label);
		waitFor(label + " shows " + text, () -> {
			// The table can appear after the panel, so a missing one just keeps waiting.
			JTable table = find(holder, JTable.class, t -> true);
			if (table == null)
				return false;
			// Every cell is matched by substring on its String.valueOf, so null cells read as
			// "null".
			for (int r = 0; r < table.getRowCount(); r++)
				for (int c = 0; c < table.getColumnCount(); c++)
					if (String.valueOf(table.getValueAt(r, c)).contains(text))
						return true;
			return false;
		});
	}

	private JMenuItem menuItem(String text) throws Exception {
		return onEdt(() -> {
			// Searches each menu in the bar, submenus included, and fails rather than returning
			// null when nothing matches.
			for (int i = 0; i < main.frame.getJMenuBar().getMenuCount(); i++) {
				JMenuItem item = findItem(main.frame.getJMenuBar().getMenu(i), text);
				if (item != null)
					return item;
			}
			throw new AssertionError("no menu item " + text);
		});
	}

	private static JMenuItem findItem(JMenu menu, String text) {
		// JMenu is itself a JMenuItem, so a submenu whose text matches is returned as is, which is
		// how "Reopen" comes back as a JMenu.
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
			if (c instanceof JMenu) {
				JMenuItem item = findItem((JMenu) c, text);
				if (item != null)
					return item;
			}
		}
		return null;
	}

	private void click(AbstractButton button) throws Exception {
		// doClick runs on the event thread, then flush lets the work it queued run before the
		// caller checks anything.
		onEdt(() -> {
			button.doClick();
			return null;
		});
		flush();
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) throws Exception {
		// Walks the tree on the event thread and returns the first match, or null.
		return onEdt(() -> findNow(root, type, test));
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T findNow(Container root, Class<T> type, Predicate<T> test) {
		// Only the starting root is unwrapped; the recursion below passes plain containers.
		Container start = root instanceof JComponentHolder ? ((JComponentHolder) root).content : root;
		// Depth-first in component order, checking the root before its children.
		if (type.isInstance(start) && test.test((T) start))
			return (T) start;
		for (Component c : start.getComponents()) {
			if (type.isInstance(c) && test.test((T) c))
				return (T) c;
			if (c instanceof Container) {
				T found = findNow((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static <T extends Component> T findInWindows(Class<T> type) throws Exception {
		// Only showing dialogs are searched, which covers option panes and the file chooser.
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					T found = findNow(w, type, c -> true);
					if (found != null)
						return found;
				}
			}
			return null;
		});
	}

	/** Answers the next option pane (typing text first when given); get() returns its message. */
	private Answer answer(String button, String text) {
		// Runs on its own thread: waits for a pane, reads its message, types the text into the
		// pane's first text field when given, then presses the button with this text.
		Answer answer = new Answer(() -> {
			JOptionPane pane = waitFor("dialog for " + button, () -> findInWindows(JOptionPane.class));
			return onEdt(() -> {
				String message = messageText(pane.getMessage());
				JTextField field = findNow(pane, JTextField.class, f -> true);
				if (text != null)
					field.setText(text);
				findNow(pane, JButton.class, b -> button.equals(b.getText())).doClick();
				return message;
			});
		});
		Thread thread = new Thread(answer, "answer " + button);
		// A daemon thread, so one still waiting for a pane that never appears cannot keep the JVM
		// running.
		thread.setDaemon(true);
		thread.start();
		return answer;
	}

	static String messageText(Object message) {
		// A label message gives its text; any other message is turned into a string.
		return message instanceof JLabel ? ((JLabel) message).getText() : String.valueOf(message);
	}

	static class Answer extends FutureTask<String> {
		Answer(Callable<String> callable) {
			super(callable);
		}

		@Override
		public String get() {
			try {
				// Waits at most 30 seconds and turns a timeout or a failure inside the answer into
				// an AssertionError carrying the cause.
				return super.get(30, java.util.concurrent.TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Polls every 50 ms for up to 30 seconds; any result that is neither null nor Boolean.FALSE
	 * ends the wait, so a condition may return a boolean or the object it found.
	 */
	static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets queued Swing work and the bus handlers it starts run. */
	static void flush() throws Exception {
		// Three round trips to the event thread, each followed by 50 ms, give work that other
		// queued work posts a turn as well.
		for (int i = 0; i < 3; i++) {
			onEdt(() -> null);
			Thread.sleep(50);
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		return onEdt(task, true);
	}

	static <T> T onEdt(Callable<T> task, boolean wait) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		// Without waiting, the task is only queued and null is returned at once.
		if (!wait) {
			SwingUtilities.invokeLater(future);
			return null;
		}
		// Run inline when already on the event thread, since invokeAndWait throws there.
		if (SwingUtilities.isEventDispatchThread())
			future.run();
		else
			SwingUtilities.invokeAndWait(future);
		try {
			return future.get();
		} catch (java.util.concurrent.ExecutionException e) {
			// Checked causes are rethrown as they are; an Error such as a failed assertion is
			// wrapped in a RuntimeException.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
		}
	}
}
