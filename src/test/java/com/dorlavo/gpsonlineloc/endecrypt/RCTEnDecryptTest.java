/*
 * Round-trips text through RCTEnDecrypt and checks failure handling. AES output decrypts back to
 * the input, and encrypting with an explicit IV gives different output from the default.
 * encryptUDID with the same id and key must match aesEncryptWithIv. A short second argument or
 * non-Base64 input must reject.
 */
package com.dorlavo.gpsonlineloc.endecrypt;

import com.dorlavo.gpsonlineloc.TestHost;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RCTEnDecryptTest
{
  private TestHost t = TestHost.start(new RCTEnDecryptPackage());

  private TestHost.Result call(String method, Object... args) throws Exception
  {
    TestHost.Result result = new TestHost.Result();
    // The promise is appended after the method's own arguments, as the last one.
    Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
    all[args.length] = result;
    t.host.invoke("RCTEnDecrypt", method, all);
    return result;
  }

  @Test public void encryptedTextDecryptsBack() throws Exception
  {
    String cipher = (String) call("aesEncrypt", "定位 123").value;
    assertEquals("定位 123", call("aesDecrypt", cipher).value);

    String withIv = (String) call("aesEncryptWithIv", "定位 123", "0123456789abcdef").value;
    assertNotEquals(cipher, withIv);
    String udid = (String) call("encryptUDID",
        JavaOnlyMap.of("id", "定位 123", "key", "0123456789abcdef")).value;
    // Equal output for the same text and key also shows that encrypting with a given IV is
    // repeatable.
    assertEquals(withIv, udid);
  }

  @Test public void badInputRejects() throws Exception
  {
    assertTrue(call("aesEncryptWithIv", "text", "short").rejected);
    assertTrue(call("aesDecrypt", "not*base64").rejected);
  }
}
