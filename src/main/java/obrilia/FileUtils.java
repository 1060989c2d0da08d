/*
 * Static helpers for reading, writing, copying and syncing files, splitting text into lines and
 * sections, turning primitive arrays into collections, listing an object's field values and
 * formatting byte counts. Line-based reads all end in readLinesMapped, which trims each line and
 * drops blank ones, so readLines, readLinesWithoutComments, readTrimmedText and an existing file
 * in readOrCreateLines share that rule. Many methods wrap IOException in RuntimeException, while
 * readToByteBuffer, readFileToString and copyFile declare it. Helpers call one another: copyFile
 * syncs through syncFile, and string writes go through writeStringInternal.
 */
package obrilia;

import com.google.common.base.Function;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.WillClose;

public final class FileUtils {
  private static final Logger LOGGER = Logger.forClass(FileUtils.class);
  /**
   * Platform line separator that writeLines puts after every written line.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * Splits only on "\n" in writeLines; a "\r" left before it is then removed by trim.
   */
  private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");

  private FileUtils() {
  }

  /**
   * Opens the file for reading and calls sync on its descriptor so the system pushes the file's
   * buffered data to the device; any IOException, a missing file included, becomes a
   * RuntimeException.
   */
  public static void syncFile(File file) {
    try {
      FileInputStream fileInputStream = new FileInputStream(file);
      try {
        fileInputStream.getFD().sync();
      } finally {
        closeQuietly(fileInputStream);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * An IOException from close is rethrown wrapped in RuntimeException; a null argument fails with
   * NullPointerException.
   */
  public static void closeQuietly(Closeable c) {
    try {
      c.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static ByteBuffer readToByteBuffer(File file) throws IOException {
    // The buffer is sized from the length at this moment, so a file that yields more bytes makes
    // put throw BufferOverflowException. The buffer is returned unflipped, with its position after
    // the data, so a caller must flip it before reading.
    ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
    FileInputStream fileInputStream = new FileInputStream(file);
    try {
      InputStream inputStream = new BufferedInputStream(fileInputStream);
      try {
        byte[] buff = new byte[4096];
        int read;
        while ((read = inputStream.read(buff)) != -1) {
          buffer.put(buff, 0, read);
        }
      } finally {
        closeQuietly(inputStream);
      }
    } finally {
      closeQuietly(fileInputStream);
    }
    return buffer;
  }

  /**
   * FileReader decodes with the platform default charset; the text comes back unchanged, line
   * breaks included.
   */
  public static String readFileToString(File file) throws IOException {
    StringBuilder result = new StringBuilder();
    Reader reader = new FileReader(file);
    try {
      char[] chars = new char[4096];
      int read;
      while ((read = reader.read(chars)) != -1) {
        result.append(chars, 0, read);
      }
    } finally {
      closeQuietly(reader);
    }
    return result.toString();
  }

  /**
   * Sorts a new ArrayList and leaves the argument untouched; a null comparator means natural
   * order.
   */
  public static List sortedCopyWith(List list, Comparator comparator) {
    List copy = new ArrayList<>(list);
    Collections.sort(copy, comparator);
    return copy;
  }

  /**
   * Elements must be mutually Comparable, otherwise Collections.sort throws ClassCastException.
   */
  public static List naturalSortedCopy(List list) {
    List copy = new ArrayList<>(list);
    Collections.sort(copy);
    return copy;
  }

  /**
   * When src is not a regular file, exists=true makes this throw and exists=false makes it return
   * without copying. Otherwise src is synced first, then copied in 4096-byte chunks over dest,
   * replacing its content.
   */
  public static void copyFile(File src, File dest, boolean exists) throws IOException {
    if (!src.isFile()) {
      if (exists) {
        throw new RuntimeException("Can not find file '" + src + '\'');
      }
      return;
    }
    syncFile(src);
    InputStream reader = new FileInputStream(src);
    try {
      OutputStream writer = new FileOutputStream(dest);
      try {
        byte[] buff = new byte[4096];
        int read;
        while ((read = reader.read(buff)) != -1) {
          writer.write(buff, 0, read);
        }
      } finally {
        // The writer must be closed before dest is synced, so its bytes reach the file
        // first.
        writer.close();
        syncFile(dest);
      }
    } finally {
      closeQuietly(reader);
    }
  }

  /**
   * Blank lines are already gone after readLines; then lines whose trimmed text starts with "#"
   * are removed.
   */
  public static List readLinesWithoutComments(File file) {
    List result = readLines(file);
    removeCommentLines(result);
    return result;
  }

  /**
   * Groups lines under "[title]" headers into a map kept in header order. Example: "[a]", "x",
   * "[b]" gives {a=[x], b=[]}. A line before the first header throws IllegalStateException, and a
   * repeated title or a header not ending in "]" throws RuntimeException.
   */
  public static Map parseSections(List lines) {
    Map sections = new LinkedHashMap();
    List current = null;
    for (String line : (List<String>) lines) {
      if (line.startsWith("[")) {
        if (!line.endsWith("]")) {
          throw new RuntimeException("Line '" + line + "' doesn't end with ]");
        }
        String markTitle = line.substring(1, line.length() - 1);
        if (sections.containsKey(markTitle)) {
          throw new RuntimeException("Have " + markTitle + " already.");
        }
        current = new ArrayList();
        sections.put(markTitle, current);
      } else {
        if (current == null) {
          throw new IllegalStateException();
        }
        current.add(line);
      }
    }
    return sections;
  }

  /**
   * A missing file is created with content, but the returned list is empty rather than the lines
   * of that content; an existing file is read through readLines.
   */
  public static List readOrCreateLines(File file, String content) {
    if (!file.exists()) {
      LOGGER.info("File " + file + " doesn't exists. Creating it.");
      writeStringToFile(content, file);
      return new ArrayList();
    }
    return readLines(file);
  }

  /**
   * Leading whitespace before "#" still marks a comment because the test runs on the trimmed line;
   * the list must support Iterator.remove.
   */
  public static void removeCommentLines(List list) {
    Iterator iterator = list.iterator();
    while (iterator.hasNext()) {
      String line = (String) iterator.next();
      line = line.trim();
      if (line.startsWith("#")) {
        iterator.remove();
      }
    }
  }

  /**
   * Joins the surviving lines with "\n" after each one, whatever the platform separator;
   * file.length() only sets the builder's starting capacity.
   */
  public static String readTrimmedText(File file) {
    List lines = readLines(file);
    removeCommentLines(lines);
    StringBuilder result = new StringBuilder((int) file.length());
    for (String line1 : (List<String>) lines) {
      String line = line1.trim();
      if (!line.isEmpty()) {
        result.append(line).append("\n");
      }
    }
    return result.toString();
  }

  /**
   * Appends suffix to the whole name, e.g. "data.txt" with ".bak" gives "data.txt.bak" in the same
   * parent directory.
   */
  public static File withSuffix(@Nonnull File path, String suffix) {
    return new File(path.getParent(), path.getName() + suffix);
  }

  /**
   * Ensures that a directory exists, either by creating it or by
   * verifying that it already exists. Will fail if the path exists
   * but does not denote a directory, if it cannot be created.
   *
   * @param path is the file system path.
   */
  public static void ensureDirectory(File path) {
    if (path.exists() && !path.isDirectory()) {
      throw new RuntimeException("The path '" + path + "' exists but does not denote a directory.");
    }
    if (!path.isDirectory()) {
      // mkdir creates only the last path element, so a missing parent directory makes this throw.
      if (!path.mkdir() || !path.isDirectory()) {
        throw new RuntimeException("Failed to create directory '" + path + "'.");
      }
    }
    assert path.isDirectory();
  }

  /**
   * A missing file is a no-op; otherwise a failed delete or a file still present afterwards
   * throws.
   */
  public static void deleteFile(File file) {
    if (file.exists()) {
      if (!file.delete() || file.exists()) {
        throw new RuntimeException("Can not delete " + file);
      }
    }
  }

  /**
   * A missing file surfaces as a RuntimeException wrapping FileNotFoundException; the Reader
   * overload closes the reader.
   */
  public static List readLines(File file) {
    Reader reader;
    try {
      reader = new FileReader(file);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
    return readLines(reader);
  }

  public static List readLines(@WillClose InputStream stream) {
    return readLines(new InputStreamReader(stream));
  }

  public static List readLinesMapped(@WillClose InputStream stream, Function<String, ?> f) {
    return readLinesMapped(new InputStreamReader(stream), f);
  }

  public static List readLines(@WillClose Reader streamReader) {
    return readLinesMapped(streamReader, new IdentityStringFunction());
  }

  /**
   * BufferedReader.readLine treats "\n", "\r" and "\r\n" as line ends. Each line is trimmed and
   * blank ones are skipped before f runs, so f never sees surrounding whitespace or empty strings.
   * Both the buffered reader and the given reader are closed even when reading fails.
   */
  public static List readLinesMapped(@WillClose Reader streamReader, Function<String, ?> f) {
    try {
      BufferedReader lineNumberReader = new BufferedReader(streamReader);
      try {
        List result = new ArrayList();
        while (true) {
          String line = lineNumberReader.readLine();
          if (line == null) {
            break;
          }
          String trimmed = line.trim();
          if (trimmed.length() > 0) {
            Object mapped = f.apply(trimmed);
            result.add(mapped);
          }
        }
        return result;
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        closeQuietly(lineNumberReader);
      }
    } finally {
      closeQuietly(streamReader);
    }
  }

  public static void writeStringToFile(String s, File target) {
    writeStringInternal(s, target, false);
  }

  public static void appendStringToFile(String s, File target) {
    writeStringInternal(s, target, true);
  }


  /**
   * append=false truncates the target first; FileWriter encodes with the platform default charset.
   */
  private static void writeStringInternal(String s, File target, boolean append) {
    try {
      FileWriter fileWriter = new FileWriter(target, append);
      try {
        fileWriter.write(s);
      } finally {
        closeQuietly(fileWriter);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to write a string into file " + target, e);
    }
  }

  public static List intsToList(int... values) {
    List result = new ArrayList<>();
    for (int value : values) {
      result.add(value);
    }
    return result;
  }

  public static List longsToList(long[] values) {
    List result = new ArrayList();
    for (long value : values) {
      result.add(Long.valueOf(value));
    }
    return result;
  }

  /**
   * Every element must be a Long, else ClassCastException; order follows the set's iterator.
   */
  public static List longSetToList(Set s) {
    List result = new ArrayList();
    for (Object value : s) {
      result.add(Long.valueOf((Long) value));
    }
    return result;
  }

  /**
   * Each element is split on "\n", every piece trimmed and followed by the platform separator, and
   * the file is overwritten. Example: "a\n b" becomes "a", separator, "b", separator. Trailing
   * empty pieces vanish because Pattern.split drops them.
   */
  public static void writeLines(List list, File path) {
    StringBuilder result = new StringBuilder();
    for (String s : (List<String>) list) {
      for (String line : NEWLINE_PATTERN.split(s)) {
        result.append(line.trim()).append(LINE_SEPARATOR);
      }
    }
    writeStringToFile(result.toString(), path);
  }

  /**
   * Recurses into subdirectories first, then adds this directory's entries accepted by filter, so
   * deeper matches come before shallower ones and accepted directories are added too. path must be
   * a readable directory, since the listFiles result is iterated directly.
   */
  public static void collectFiles(List files, File path, FilenameFilter filter) {
    for (File file : path.listFiles()) {
      if (file.isDirectory()) {
        collectFiles(files, file, filter);
      }
    }
    files.addAll(Arrays.asList(path.listFiles(filter)));
  }

  /**
   * p2 must lie inside p1, and the +1 skips the separator. Example: "/base" and "/base/a/b.txt"
   * give "a/b.txt".
   */
  public static String relativePath(File p1, File p2) {
    String basePath = p1.getAbsolutePath();
    String path = p2.getAbsolutePath();
    assert path.startsWith(basePath);
    return path.substring(basePath.length() + 1);
  }

  /**
   * Method returns a map of name -> value for all non-static fields of current object.
   * This is an advanced case of introspection/reflection.
   *
   * @param o is the referenced object.
   * @return A map name -> value for all non-static fields of referenced object.
   */
  public static SortedMap getFieldValues(Object o) {
    try {
      return collectFieldValues(o);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Walks from the runtime class up through each superclass and puts every non-static field into a
   * TreeMap by name, so keys come out sorted. A name declared again in a superclass trips the
   * assertion when assertions are on; without them the superclass value replaces the subclass one.
   */
  private static SortedMap collectFieldValues(Object o) throws IllegalAccessException {
    SortedMap fields = new TreeMap();
    Class<?> c = o.getClass();
    do {
      Field[] declaredFields = c.getDeclaredFields();
      for (Field field : declaredFields) {
        if (!Modifier.isStatic(field.getModifiers())) {
          field.setAccessible(true);
          assert !fields.containsKey(field.getName());
          fields.put(field.getName(), field.get(o));
        }
      }
      c = c.getSuperclass();
    } while (c != null);
    return fields;
  }

  public static Set intsToHashSet(int... values) {
    Set result = new HashSet();
    for (int value : values) {
      result.add(value);
    }
    return result;
  }

  public static Set toHashSet(Register... regs) {
    return new HashSet(Arrays.asList(regs));
  }

  /**
   * TreeSet, so iteration is ascending and duplicate values collapse into one.
   */
  public static SortedSet intsToSortedSet(int... values) {
    SortedSet result = new TreeSet();
    for (int value : values) {
      result.add(value);
    }
    return result;
  }

  /**
   * Copies into a new ArrayList so the result can grow, unlike the fixed-size Arrays.asList view.
   */
  public static List listOf(Object... items) {
    return new ArrayList(Arrays.asList(items));
  }

  /**
   * Encodes as UTF-8 and writes in one call; os is neither flushed nor closed.
   */
  public static void writeUtf8(String s, OutputStream os) {
    try {
      os.write(s.getBytes("utf-8"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static String humanReadableSize(long size) {
    return formatSize(size, false);
  }

  /**
   * si selects 1000-based units with k/M/G prefixes, otherwise 1024-based ones with Ki/Mi/Gi; exp
   * is the floor of the logarithm in that base. Example for 1536 bytes with si false: exp is 1,
   * prefix "Ki", 1536/1024 = 1.5, result "1.5 KiB". Values below the unit print as plain bytes,
   * e.g. "512 B".
   */
  private static String formatSize(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    if (bytes < unit) {
      return bytes + " B";
    }
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }

  public static List concat(List thisList, List thatList) {
    List result = new ArrayList();
    result.addAll(thisList);
    result.addAll(thatList);
    return result;
  }

  /**
   * A RuntimeException is returned unchanged so it is not wrapped twice; any other throwable is
   * wrapped.
   */
  public static RuntimeException asRuntimeException(Throwable e) {
    if (e instanceof RuntimeException) return (RuntimeException) e;
    return new RuntimeException(e);
  }

  /**
   * An empty list throws IndexOutOfBoundsException from remove(-1).
   */
  public static void removeLast(List subList) {
    subList.remove(subList.size() - 1);
  }

  /**
   * The name resolves through Class.getResourceAsStream, relative to this class's package unless
   * it starts with "/". The target file is overwritten, and an I/O failure is rethrown with both
   * names in the message.
   */
  public static void copyResource(String fileUtilsMacrosTxt, File targetFile) {
    try {
      InputStream stream = FileUtils.class.getResourceAsStream(fileUtilsMacrosTxt);
      if (stream == null) {
        throw new RuntimeException("Failed to find resource '" + fileUtilsMacrosTxt + "'");
      }
      try {
        FileOutputStream fos = new FileOutputStream(targetFile);
        try {
          copyStream(stream, fos);
        } finally {
          closeQuietly(fos);
        }
      } finally {
        closeQuietly(stream);
      }
    } catch (IOException e) {
      throw new RuntimeException(
          "Failed to copy resource '" + fileUtilsMacrosTxt + "' to file '" + targetFile + "'.",
          e);
    }
  }

  private static void copyStream(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buffer = new byte[4096];
    int read;
    while ((read = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, read);
    }
  }

}
