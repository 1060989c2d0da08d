/*
 * Base for a parsed executable image. The constructor opens the file, hands the stream to the
 * subclass's parseImage, keeps the returned BinaryReader for getImage, and closes the stream even
 * if parsing fails. parseImage runs inside this constructor, after the collections declared here
 * are initialised but before any subclass field is assigned. It can therefore fill relocations,
 * segments, symbols, labels and entryPoint, but must not rely on subclass fields such as
 * addressWidth. Subclasses expose this state through the abstract getters and build code maps and
 * method emitters from the image.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class BinaryImage {

  protected final File file;
  private final BinaryReader image;

  protected final SortedMap relocations = new TreeMap();
  protected final List segments = new ArrayList();
  protected final List symbols = new ArrayList();
  protected final Set labels = new HashSet();
  protected int entryPoint;

  protected BinaryImage(File file) throws IOException {
    this.file = file;
    this.image = loadImage();
  }

  /**
   * Load and parse the content of the binary file.
   */
  private BinaryReader loadImage() throws IOException {
    FileInputStream fi = new FileInputStream(file);
    try {
      return parseImage(fi);
    } finally {
      FileUtils.closeQuietly(fi);
    }
  }

  public BinaryReader getImage() {
    assert image != null;
    return image;
  }

  protected abstract BinaryReader parseImage(FileInputStream fi) throws IOException;

  public abstract List getSegments();

  public abstract List getSymbols();

  public abstract Address getEntryAddress();

  public abstract OperandSize getDefaultAddressType();

  public abstract OperandSize getAddressWidth();

  public abstract Set getLabels();

  public abstract MethodEmitter createView(AsmProgram program,
                                           Context ctx,
                                           BuiltinRegistry builtins);

  public abstract CodeMap createRelocator();

  public abstract String getFormatName();

  public abstract List getImports();

  public abstract boolean hasOption(String key);

  /**
   * Whether the function of this name is left out of the batch decompilation; none of the formats
   * names any.
   */
  public boolean isExcluded(String functionName) {
    return false;
  }
}
