package com.dorlavo.gpsonlineloc;

public class StringUtils
{
  /**
   * Turns each pair of hex digits into one byte: "0123" gives {0x01, 0x23}. An odd last digit is
   * dropped; null or an empty string gives an empty array.
   */
  public static byte[] hexStringToBytes(String hexString)
  {
    if (hexString == null)
    {
      return new byte[0];
    }
    byte[] bytes = new byte[hexString.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
