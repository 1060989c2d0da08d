/*
 * Recognises DOS MZ executables and loads them as MzImage. A file passes when it is at least 0x1c
 * bytes long and its first little-endian word is the MZ signature, which NE and PE files carry
 * too.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MzFormat implements BinaryFormat {

  public MzFormat() {
  }

  @Override
  public boolean matches(FileChannel channel) throws IOException {
    if (channel.size() < 0x1c) {
      return false;
    }
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);
    return mim.getShort(0) == 0x5a4d; // "MZ"
  }

  @Override
  public BinaryImage load(File file) throws IOException {
    return new MzImage(file);
  }
}
