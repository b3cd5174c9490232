/*
 * Provides AES in CBC mode with PKCS5 padding to JavaScript, with ciphertext carried as Base64
 * text. The encrypt methods build cipher bytes with aesEncryptToBytes and then Base64-encode them.
 * aesDecrypt reverses this by Base64-decoding and passing the bytes to aesDecryptByBytes. Every
 * public method shares one built-in key string, and only the IV differs: it is built in for
 * aesEncrypt and aesDecrypt and supplied by the caller for aesEncryptWithIv and encryptUDID. Any
 * exception is delivered as a promise rejection.
 */
package com.dorlavo.gpsonlineloc.endecrypt;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RCTEnDecryptModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RCTEnDecrypt";
    public RCTEnDecryptModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * 将字节数组转换为64进制字符串
     */
    private String base64Encode(byte[] bytes) {
        // The DEFAULT flag wraps output every 76 characters and adds a trailing newline; removing
        // the newlines yields one continuous line.
        return new String(Base64.encode(bytes, Base64.DEFAULT)).replace("\n", "");
    }

    /**
     * 将64进制字符串转换为字节数组
     */
    private byte[] base64Decode(String base64Code) throws Exception {
        return Base64.decode(base64Code, Base64.DEFAULT);
    }

    /**
     * Key and IV come straight from getBytes, so the key must give 16, 24 or 32 bytes and the IV
     * exactly 16, or init throws. The plaintext is encoded as UTF-8.
     */
    private byte[] aesEncryptToBytes(String encryptStr, String encryptKey, String encryptIv)
            throws Exception{
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] raw = encryptKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv = new IvParameterSpec(encryptIv.getBytes());//使用CBC模式，需要一个向量iv，可增加加密算法的强度
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(encryptStr.getBytes("utf-8"));
    }

    @ReactMethod
    public void aesEncrypt(String encryptStr, Promise promise) {
        try {
            byte[] bytes = aesEncryptToBytes(encryptStr, "AES_KEY_16_BYTES", "IV_PLACEHOLDER16");
            promise.resolve(base64Encode(bytes));
        }catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void aesEncryptWithIv(String encryptStr, String iv, Promise promise) {
        try {
            byte[] bytes = aesEncryptToBytes(encryptStr, "AES_KEY_16_BYTES", iv);
            promise.resolve(base64Encode(bytes));
        }catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Corrupt, truncated or wrongly keyed input usually fails the padding check in doFinal and
     * throws, which the caller sees as a rejection.
     */
    private String aesDecryptByBytes(byte[] decryptBytes, String decryptKey, String decryptIv) throws Exception{
        byte[] raw = decryptKey.getBytes("ASCII");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(decryptIv.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        return new String(cipher.doFinal(decryptBytes));
    }

    @ReactMethod
    public void aesDecrypt(String decryptStr, Promise promise){
            try {
                byte[] decryptBytes = base64Decode(decryptStr);
                promise.resolve(aesDecryptByBytes(decryptBytes, "AES_KEY_16_BYTES", "IV_PLACEHOLDER16"));
            }catch (Exception e) {
                promise.reject(e);
            }
    }

    @ReactMethod
    public void encryptUDID(ReadableMap values, Promise promise) {
        try {
            String udid = base64Encode(aesEncryptToBytes(values.getString("id"), "AES_KEY_16_BYTES", values.getString("key")));

            promise.resolve(udid);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
