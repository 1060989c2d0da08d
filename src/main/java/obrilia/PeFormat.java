package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class PeFormat implements BinaryFormat {

  public PeFormat() {
  }

  @Override
  public boolean matches(FileChannel channel) throws IOException {
    if (channel.size() < 0x40) {
      return false;
    }
    MappedByteBuffer mim = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    mim.order(ByteOrder.LITTLE_ENDIAN);
    if (mim.getShort(0) != 0x5a4d) {
      return false;
    }
    int e_lfanew = mim.getInt(0x3C);
    // e_lfanew must leave four bytes for the signature read, or getInt would throw.
    if (e_lfanew < 0x40 || e_lfanew > mim.limit() - 4) {
      return false;
    }
    // The little-endian int holds the bytes 'P', 'E', 0, 0.
    return mim.getInt(e_lfanew) == 0x00004550; // "PE\\0\\0"
  }

  @Override
  public BinaryImage load(File file) throws IOException {
    return new PeImage(file);
  }
}
