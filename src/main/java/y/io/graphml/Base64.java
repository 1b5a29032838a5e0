package y.io.graphml;

/**
 * Base64 encoding of binary data embedded in GraphML text.
 */
public final class Base64 {
  private Base64() {
  }

  /** Encodes the bytes as Base64 text in lines of 76 characters. */
  public static String encode(byte[] data) {
    return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
  }

  /** Decodes Base64 text; white space and line breaks are ignored. */
  public static byte[] decode(String text) {
    return java.util.Base64.getMimeDecoder().decode(text);
  }
}
