/*
 * Encodes bytes as standard Base64 with '=' padding. The array form appends a CRLF pair, and the
 * String form strips it again, so the returned string never ends in a line break.
 */
package es.bralera.signatura.custodia;

public class Base64
{
  private static byte[] base64Array =
                       "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

  public static String toBase64(byte[] source)
  {
    byte[] temp = toBase64(source, 0, source.length);
    return new String(temp, 0, temp.length - 2); // se quita el CRLF
  } // toBase64

  public static byte[] toBase64(byte[] source, int src, int len)
  {
    int max = src + len;
    int j = 0;
    // Each 3 input bytes, or a final partial group, give 4 characters. For example, len 4 gives 8
    // characters plus 2 for CRLF, and len 0 gives only the CRLF.
    int resultLength = ((len + 2) / 3) * 4;
    byte[] result = new byte[resultLength + 2];

    for (int i = src; i < max; i += 3)
    {
       int c1 = (int)source[i];
       int c2 = 0;
       int c3 = 0;
       if (i + 1 < max) c2 = (char)source[i + 1];
       if (i + 2 < max) c3 = (char)source[i + 2];
       // The 24 bits of a group split into four 6-bit indices. For 'M','a','n' they are 19, 22, 5
       // and 46, giving "TWFu".
       int index = (c1 & 0xfc) >> 2;
       result[j++] = base64Array[index];
       index = ((c1 & 0x3) << 4) | ((c2 & 0xf0) >> 4);
       result[j++] = base64Array[index];
       if (i + 1 >= max)
       {
          result[j++] = (byte) '=';
       }
       else
       {
       index = ((c2 & 0xf) << 2) | ((c3 & 0xc0) >> 6);
       result[j++] = base64Array[index];
        }
       if (i + 2 >= max)
       {
          result[j++] = (byte) '=';
       }
       else
       {
       index = c3 & 0x3f;
       result[j++] = base64Array[index];
       } // if
    } // for

    result[j++] = (byte) 13;
    result[j++] = (byte) 10;

    return result;
  } // toBase64
} // class Base64
