/*
 * Recognises ELF files by four magic bytes at offset 0 and loads them as ElfImage.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ElfFormat implements BinaryFormat {

  public ElfFormat() {
  }

  @Override
  public boolean matches(FileChannel channel) throws IOException {
    // Files under four bytes are rejected before mapping, so the four-byte get below cannot run
    // past the end.
    if (channel.size() < 4) {
      return false;
    }
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    // check if the first four bytes are the ELF magic "\x7fELF"
    byte[] sz = new byte[4];
    mim.get(sz);
    return sz[0] == 0x7f && sz[1] == 0x45 && sz[2] == 0x4c && sz[3] == 0x46;
  }


  @Override
  public BinaryImage load(File file) throws IOException {
    return new ElfImage(file);
  }
}
