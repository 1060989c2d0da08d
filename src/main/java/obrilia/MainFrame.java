/*
 * Builds and drives the main window: a MyDoggy tool-window manager fills the frame, with a status
 * label below and a File/Help menu. The constructor either queues the program named in the startup
 * paths for opening on the event thread, or shows an empty centered frame. Opening a program posts
 * a close for the current one, then restores the saved frame geometry and tool-window layout from
 * the new program's project file. It then posts a ProgramOpenedEvent and starts loading in the
 * background; saving writes the same state back. Menu enablement follows the posted open and close
 * events, and a persisted recent-files list feeds the Reopen menu.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;
import org.noos.xing.mydoggy.plaf.ui.cmp.ExtendedTableLayout;

import aldero.workbench.globalPreferences.RecentFiles;
import aldero.workbench.workspace.ObriliaWorkspace;
import aldero.workbench.workspace.MainFrameConfig;
import aldero.workbench.workspace.MydoggyConfig;
import aldero.workbench.workspace.WorkspaceSupport;

public class MainFrame
{

    @Nonnull
    private final EventBus eventBus;
    /**
     * Created by createMenuBar during construction and enabled only between open and close events,
     * like saveItem.
     */
    private JMenuItem closeItem;

    /**
     * Builds the frame, then opens the given program. The caller must be on the event thread,
     * because openProgram asserts it.
     */
    public MainFrame(@Nonnull EventBus eventBus, @Nonnull ProgramDecompiler initialProgram)
    {
        this(eventBus);

        openProgram(initialProgram);
    }
    private JMenuItem saveItem;
    private JMenu reopenMenu;

    private final RecentFilesStore recentFilesStore;
    /**
     * Currently open program, or null before the first open. It is assigned only after any format
     * prompt is accepted, and closeProgram does not clear it.
     */
    ProgramDecompiler program;
    /**
     * Assigned inside createFrame before the menu and layout are built. Workspace restore and save
     * both go through its persistence delegate.
     */
    private MyDoggyToolWindowManager toolWindowManager;

    final JFrame frame;

    public MainFrame(@Nonnull EventBus eventBus)
    {
        this.eventBus = eventBus;
        assert (eventBus != null);
        // Must exist before createFrame runs, because building the menu calls refreshReopenMenu,
        // which loads through this store.
        recentFilesStore = new RecentFilesStore();

        frame = createFrame(eventBus);

        // Installs the wait-dialog progress supplier for this frame, so every tracker created
        // afterwards through Progress.getFactory reports here.
        Progress.initialize(frame);

        UIManager.put("Table.alternateRowColor", Color.getHSBColor(0.1f, 0.15f, 1f));
        frame.setVisible(true);
        frame.toFront();
        // Registered only after the menu items exist, since the subscriber methods touch closeItem
        // and saveItem.
        eventBus.register(this);
        setWindowTitle("");

        if (AppPaths.current.executable != null)
        {
            addRecentFile(AppPaths.current.executable);
            // Opening is queued rather than called directly, so openProgram runs on the event
            // thread after the constructor returns.
            SwingUtilities.invokeLater(new ProgramOpenRunnable(this, new ProgramDecompiler(eventBus, AppPaths.current.executable, AppPaths.current.infoFile, new OutputFiles(AppPaths.current.executable))));
        }
        else
        {
            frame.setSize(800, 800);
            centerFrame();
            // The hint reaches the status area through the event bus.
            eventBus.post(new TimestampedName(Severity.INFO, "Please open a program ..."));
        }
    }

    /**
     * Closes any open program and loads the given one, restoring its workspace.
     *
     * THREAD: must be in UI thread.
     */
    private void openProgram(ProgramDecompiler program)
    {
        assert SwingUtilities.isEventDispatchThread();

        if (this.program != null)
        {
            closeProgram();
        }

        // A program without a cache file is opened only if the user accepts the COM-file prompt.
        // OK returns the same value as YES_OPTION. On cancel, the previous program's close event
        // has already been posted.
        if (!program.hasCacheFile())
        {
            if (JOptionPane.showConfirmDialog(frame, "The format of this program is unknown. Do you want to treat this file as an MS-DOS COM file?",
                    "Treat as MS-DOS COM file?", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
            program.enableCache();
        }

        // The field must be set before reloadWorkspace, which reads its project file. The open
        // event is posted before background loading starts.
        this.program = program;
        reloadWorkspace();
        eventBus.post(new ProgramOpenedEvent(program));
        // Loading runs off the event thread; ManagedProgressFactory asserts that trackers are
        // never created on it.
        new ProgramLoadWorker(this, program).execute();
    }

    private void reloadWorkspace()
    {
        // Loads the workspace from the program's project file, then applies the tool-window layout
        // before the frame geometry.
        ObriliaWorkspace workspace = new WorkspaceSupport().load(program.getProjectFile());

        restoreToolWindows(workspace.getMydoggyConfig());
        applyMainFrameConfig(workspace.getMainFrameConfig());
    }

    private void applyMainFrameConfig(MainFrameConfig config)
    {
        frame.setSize(config.getWidth(), config.getHeight());

        // An x of -1 stands for no stored position, so the frame is centered at its restored size.
        if (config.getX() == -1)
        {
            centerFrame();
        }
        else
        {
            frame.setLocation(config.getX(), config.getY());
        }
    }

    private void centerFrame()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int frameWidth = frame.getSize().width;
        int frameHeight = frame.getSize().height;
        // A 1920x1080 screen with an 800x800 frame gives location (560, 140). A frame larger than
        // the screen gets a negative offset.
        int frameX = (screenSize.width - frameWidth) / 2;
        int frameY = (screenSize.height - frameHeight) / 2;
        frame.setLocation(frameX, frameY);
    }

    private void setWindowTitle(String name)
    {
        frame.setTitle("obrilia " + name);
    }

    @Subscribe
    public void onRefreshRequested(@SuppressWarnings("unused") LoadingStartedEvent messageAtom)
    {
        // Guava's EventBus calls subscribers on the posting thread, which may not be the event
        // thread, so the UI work is queued with invokeLater.
        SwingUtilities.invokeLater(new ReloadStatusTask(this));
    }

    @Subscribe
    public void onWorkspaceChanged(@SuppressWarnings("unused") LoadingFinishedEvent messageAtom)
    {
        SwingUtilities.invokeLater(new StatusTask(this));
    }

    @Subscribe
    public void onProgramClosed(@SuppressWarnings("unused") ProgramClosedEvent atom)
    {
        // Runs on the posting thread; closeProgram posts this event synchronously from its
        // caller's thread.
        closeItem.setEnabled(false);
        saveItem.setEnabled(false);
    }

    @Subscribe
    public void onProgramOpened(@SuppressWarnings("unused") ProgramOpenedEvent obj)
    {
        closeItem.setEnabled(true);
        saveItem.setEnabled(true);
    }

    private JFrame createFrame(EventBus eventBus)
    {
        JFrame frame = new JFrame("obrilia");
        toolWindowManager = createToolWindowManager(eventBus, frame);
        frame.setJMenuBar(createMenuBar());

        double toolbarWidth = 0;
        // -1 makes the middle cell fill the remaining space
        double cellHeight = -1.0;
        double[] rows =
            {
                toolbarWidth, cellHeight, toolbarWidth
            };

        // Columns follow the same pattern as rows: zero-size borders around a centre cell that
        // fills the remaining space.
        double toolbarHeight = 0;
        double cellWidth = -1.0;
        double[] columns =
            {
                toolbarHeight, cellWidth, toolbarHeight
            };

        JPanel toolWindowPanel = new JPanel(new ExtendedTableLayout(new double[][]
                {
                    columns, rows
                }));

        // Cell "1,1" is the filling centre column and row, so the tool-window manager takes the
        // whole panel.
        toolWindowPanel.add(toolWindowManager, "1,1,");
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(toolWindowPanel, BorderLayout.CENTER);
        frame.getContentPane().add(new StatusLabel(eventBus).getComponent(), BorderLayout.SOUTH);
        frame.addWindowListener(new CloseWindowAdapter(this));

        WindowUtils.setWindowIcons((Window) frame);
        // Packing gives an initial size; the constructor or applyMainFrameConfig later overrides
        // it.
        frame.pack();
        return frame;
    }

    private MyDoggyToolWindowManager createToolWindowManager(EventBus eventBus, JFrame frame)
    {

        MyDoggyToolWindowManager twManager = new MyDoggyToolWindowManager();
        // Each panel is registered with its category label as both id and title; the anchor picks
        // the docking side.
        registerToolWindow(twManager, Category.GLOBAL_ASM, ToolWindowAnchor.LEFT, new ScriptPanel(eventBus, frame));
        registerToolWindow(twManager, Category.DECOMPILE, ToolWindowAnchor.RIGHT, new DecompilePanel(eventBus, frame));
        registerToolWindow(twManager, Category.GBA_PROBLEMS, ToolWindowAnchor.BOTTOM, new IssuesPanel(eventBus, frame));
        registerToolWindow(twManager, Category.FUNCTIONS, ToolWindowAnchor.LEFT, new FunctionListPanel(eventBus, frame));
        registerToolWindow(twManager, Category.CALL_REFERENCE, ToolWindowAnchor.RIGHT, new CallReferencesPanel(eventBus, frame));
        registerToolWindow(twManager, Category.GLOBAL_REFERENCE, ToolWindowAnchor.RIGHT, new ReferencesPanel(eventBus, frame));
        registerToolWindow(twManager, Category.ADDRESS_INFO, ToolWindowAnchor.RIGHT, new FunctionInfoPanel(eventBus, frame));
        registerToolWindow(twManager, Category.SYMBOLS, ToolWindowAnchor.RIGHT, new SymbolsPanel(eventBus, frame));
        registerToolWindow(twManager, Category.SECTIONS, ToolWindowAnchor.RIGHT, new SectionsPanel(eventBus, frame));
        registerToolWindow(twManager, Category.STATUS_EVENTS, ToolWindowAnchor.BOTTOM, new EventsPanel(eventBus, frame));

        ToolWindow[] toolWindows = twManager.getToolWindows();

        for (ToolWindow toolWindow : toolWindows)
        {
            // Marks every registered tool window as available so it shows up in the manager.
            toolWindow.setAvailable(true);
        }

        return twManager;
    }

    private void registerToolWindow(MyDoggyToolWindowManager twManager, Category category, ToolWindowAnchor toolWindowAnchor, BasePanel panel)
    {
        // Registers a placeholder label, then replaces the content of the window's first tab with
        // the panel's component.
        twManager.registerToolWindow(category.label, category.label, null, new JLabel("initializing ..."), toolWindowAnchor).getToolWindowTabs()[0].setComponent(panel.getPanel());
    }

    private JMenuBar createMenuBar()
    {
        JMenu fileMenu = new JMenu("File");
        JMenuItem openMenuItem = createMenuItem("Open Program ...", new OpenFileAction(this));
        JMenuItem quitMenuItem = createMenuItem("Quit", new QuitAction(this));
        closeItem = createMenuItem("Close Program", new CloseProgramAction(this));
        closeItem.setEnabled(false);
        saveItem = createMenuItem("Save Workspace", new SaveWorkspaceAction(this));
        saveItem.setEnabled(false);

        fileMenu.add(openMenuItem);
        fileMenu.add(closeItem);
        reopenMenu = new JMenu("Reopen");
        // Must run after reopenMenu is created, since it fills that menu from the stored list.
        refreshReopenMenu();
        fileMenu.add(reopenMenu);
        fileMenu.add(saveItem);
        fileMenu.add(quitMenuItem);

        JMenu helpMenu = new JMenu("Help");
        JMenuItem aboutMenuItem = createMenuItem("About", new AboutAction(this));
        helpMenu.add(aboutMenuItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        return menuBar;
    }

    /**
     * Reads the most-recently-used list, if available, and returns the directory of the
     * most-recently-used file; defaults to user.dir if not available.
     */
    final File getRecentDirectory()
    {
        // Loads through a new store instead of the field and returns the parent directory of the
        // first file in the sorted list.
        RecentFiles recentFiles = new RecentFilesStore().load(recentFilesFile());
        List recentFilesSorted = recentFiles.getRecentFilesSorted();
        if (!recentFilesSorted.isEmpty())
        {
            return ((File) recentFilesSorted.get(0)).getParentFile();
        }
        else
        {
            return new File(System.getProperty("user.dir"));
        }
    }

    private void refreshReopenMenu()
    {
        RecentFiles recentFiles = recentFilesStore.load(recentFilesFile());
        // Cleared first so repeated refreshes don't duplicate entries; the menu stays disabled
        // while the list is empty.
        reopenMenu.removeAll();
        List files = recentFiles.getRecentFilesSorted();
        reopenMenu.setEnabled(!files.isEmpty());
        for (Iterator iterator = files.iterator(); iterator.hasNext();)
        {
            File file = (File) iterator.next();
            reopenMenu.add(createMenuItem(file.getPath(), new ReopenFileAction(this, file)));
        }
    }

    private void addRecentFile(File file)
    {
        File storeFile = recentFilesFile();
        RecentFiles recentFiles = recentFilesStore.load(storeFile);
        recentFiles.add(file);
        // Saved before refreshing, because refreshReopenMenu reloads from the file rather than
        // reusing this in-memory list.
        recentFilesStore.save(recentFiles, storeFile);
        refreshReopenMenu();
    }

    final void openFile(File file)
    {
        // Recorded in the recent list before opening, so it stays there even if the format prompt
        // is cancelled.
        addRecentFile(file);
        ProgramDecompiler program = new ProgramDecompiler(eventBus, file, FileUtils.withSuffix(file, ".info"), new OutputFiles(file));
        openProgram(program);
    }

    final void closeProgram()
    {
        // Only posts the event: subscribers such as the menu handlers react, and the program field
        // keeps its value.
        eventBus.post(new ProgramClosedEvent());
    }

    final void reopenFile(File file)
    {
        openFile(file);
    }

    private JMenuItem createMenuItem(String text, ActionListener listener)
    {
        JMenuItem menuItem = new JMenuItem(text);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    private void restoreToolWindows(MydoggyConfig config)
    {
        // A workspace without stored XML leaves the current tool-window layout unchanged.
        if (config.getXmlConfig() != null)
        {
            ByteArrayInputStream mydoggyFile;
            try
            {
                // The stored XML string is turned back into UTF-8 bytes for the persistence
                // delegate; an encoding failure is rethrown unchecked.
                mydoggyFile = new ByteArrayInputStream(config.getXmlConfig().getBytes("utf8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new RuntimeException(ex);
            }

            try
            {
                toolWindowManager.getPersistenceDelegate().apply(mydoggyFile);
            }
            finally
            {
                FileUtils.closeQuietly((Closeable) mydoggyFile);
            }
        }
    }

    final void save()
    {
        // With no program open there is no project file to write to, so nothing is saved.
        if (program != null)
        {
            saveWorkspace();
        }
    }

    /**
     * Unlike save, this dereferences program without a null check, so callers must have a program
     * open.
     */
    final void saveWorkspace()
    {
        ObriliaWorkspace workspace = buildWorkspace();
        new WorkspaceSupport().save(workspace, program.getProjectFile());
    }

    private ObriliaWorkspace buildWorkspace()
    {
        MainFrameConfig mainFrameConfig = new MainFrameConfig(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
        MydoggyConfig mydoggyConfig = captureToolWindowConfig();

        return new ObriliaWorkspace(mainFrameConfig, mydoggyConfig);
    }

    private MydoggyConfig captureToolWindowConfig()
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            // The manager writes its layout into memory; the bytes are then decoded as UTF-8 into
            // the stored config string.
            toolWindowManager.getPersistenceDelegate().save(buffer);
        }
        finally
        {
            FileUtils.closeQuietly(buffer);
        }

        try
        {
            return new MydoggyConfig(buffer.toString("utf8"));
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    final void exit()
    {
        // Ends the JVM with status 1.
        System.exit(1);
    }

    private File recentFilesFile()
    {
        // The recent list is stored as recentFiles.xml in the application home directory.
        return new File(AppPaths.current.home, "recentFiles.xml");
    }

    // Accessors for the helper classes of this frame.
    static void openProgram(MainFrame mainFrame, ProgramDecompiler program)
    {
        // Lets helpers such as ProgramOpenRunnable reach the private openProgram.
        mainFrame.openProgram(program);
    }

    static void setWindowTitle(MainFrame mainFrame, String name)
    {
        mainFrame.setWindowTitle(name);
    }
}
