import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Images are PNGs stored without their palette; the shared palette resource holds
// the whole PLTE chunk, which goes back in right after the PNG's header chunk.
public final class ResourceLoader
{
  // PNG signature (8 bytes) and IHDR chunk (length, type, 13 data bytes, CRC)
  private static final int HEADER_LENGTH = 8 + 4 + 4 + 13 + 4;

  private byte[] palette;

  public ResourceLoader(String paletteName)
  {
    this.palette = read(paletteName);
  }

  public final Image loadImage(String name)
  {
    byte[] data = read(name);
    byte[] png = new byte[data.length + this.palette.length];
    System.arraycopy(data, 0, png, 0, HEADER_LENGTH);
    System.arraycopy(this.palette, 0, png, HEADER_LENGTH, this.palette.length);
    System.arraycopy(data, HEADER_LENGTH, png, HEADER_LENGTH + this.palette.length, data.length - HEADER_LENGTH);
    return Image.createImage(png, 0, png.length);
  }

  private final byte[] read(String name)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      InputStream input = getClass().getResourceAsStream(name);
      int ch;
      while ((ch = input.read()) != -1) {
        bytes.write(ch);
      }
      input.close();
    } catch (IOException e) {
    }
    return bytes.toByteArray();
  }
}
