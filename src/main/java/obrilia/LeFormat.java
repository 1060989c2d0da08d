/*
 * Probes for an LE executable without loading it. The 16-bit value at 0x18 must be at least 40,
 * and the 32-bit offset at 0x3C must point inside the file at an LE signature.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class LeFormat implements BinaryFormat {

  public LeFormat() {
  }

  @Override
  public boolean matches(FileChannel channel) throws IOException {
    if (channel.size() < 0x40) {
      return false;
    }
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);

    short e_signature = mim.getShort(0x18);
    if (e_signature < 40) {
      return false;
    }

    int e_lfanew = mim.getInt(0x3C);
    // Negative offsets and offsets in the last byte are refused, so the getShort below stays
    // within the mapping.
    if (e_lfanew < 0 || e_lfanew > mim.limit() - 2) {
      return false;
    }

    mim.position(e_lfanew);
    return LeImage.isLeSignature(mim.getShort());
  }


  @Override
  public BinaryImage load(File file) throws IOException {
    return new LeImage(file);
  }
}
