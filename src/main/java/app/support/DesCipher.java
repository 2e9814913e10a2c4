/*
 * Decrypts Base64 text with DES. The constructor only picks the algorithm name and leaves the key
 * null; createCipher then turns the UTF-8 bytes of the key string into a DES key, which makes
 * createCipher the way to get a usable instance. decrypt decodes the Base64 input, runs a fresh
 * Cipher in decrypt mode with that key and reads the bytes back as UTF-8. Security failures are
 * rewrapped as GeneralSecurityException, and a missing UTF-8 charset surfaces as
 * NullPointerException.
 */
package app.support;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES cipher for decrypting Base64-encoded strings.
 */
public class DesCipher
{
    /**
     * Stays null unless createCipher sets it.
     */
    public SecretKey key;

    /**
     * Used by both the key factory and Cipher.getInstance, so the provider's default mode and
     * padding for "DES" apply.
     */
    public String algorithm;

    /**
     * Construct with an encryption method.
     *
     * @param method
     *            Encryption method.
     * @param keyValue
     *            Encryption key value.
     */
    public DesCipher(final EncryptionMethod method, final String keyValue)
    {
        // getAlgorithmName throws InvalidParameterException for EM_UNKNOWN here, before any key
        // work, and a null method throws NullPointerException.
        this.algorithm = this.getAlgorithmName(method);
        this.key = null;
    }

    /**
     * Factory to create a new Cipher.
     *
     * @param method
     *            Encryption method.
     * @param keyValue
     *            key to use for encryption.
     */
    public static DesCipher createCipher(final EncryptionMethod method, final String keyValue) throws GeneralSecurityException
    {
        DesCipher newCipher = new DesCipher(method, keyValue);

        try
        {
            SecretKeyFactory keyFactory;
            byte[] keySourceBytes;

            switch (method)
            {
                case EM_DES:
                    keySourceBytes = keyValue.getBytes("UTF8");
                    // DESKeySpec takes the first 8 bytes and throws InvalidKeyException for fewer.
                    // A 10-character ASCII key therefore uses only its first 8 characters.
                    DESKeySpec keySpec = new DESKeySpec(keySourceBytes);
                    keyFactory = SecretKeyFactory.getInstance(newCipher.getAlgorithmName(method));
                    newCipher.key = keyFactory.generateSecret(keySpec);
                    break;

                default:
                    // Unchecked, so it would escape both catch blocks.
                    throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", method.toString()));
            }
        }
        catch (GeneralSecurityException e)
        {
            // Pass the exception up
            throw new GeneralSecurityException(e.getLocalizedMessage(), e);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF8 is always supported, but just in case.
            throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
        }

        return newCipher;
    }

    /**
     * Decrypt a Base64-encoded string.
     *
     * @param encryptedString
     *            The string to decrypt.
     * @return The decrypted data.
     * @throws GeneralSecurityException
     *             Encryption exception.
     */
    public String decrypt(String encryptedString) throws GeneralSecurityException
    {
        try
        {
            // Malformed Base64 makes decode throw IllegalArgumentException, which neither catch
            // handles.
            byte[] encryptedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(this.algorithm);
            cipher.init(Cipher.DECRYPT_MODE, this.key);
            // A wrong key or bad padding fails in doFinal with a GeneralSecurityException, which
            // is rewrapped below.
            return new String(cipher.doFinal(encryptedBytes), "UTF8");
        }
        catch (GeneralSecurityException e)
        {
            // Pass the exception up
            throw new GeneralSecurityException(e.getLocalizedMessage(), e);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF8 is always supported, but just in case.
            throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
        }
    }

    public final String getAlgorithmName(final EncryptionMethod method)
    {
        switch (method)
        {
            case EM_DES:
                return "DES";

            default:
                throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", method.toString()));
        }

    }

    /**
     * Supported encryption method.
     */
    public enum EncryptionMethod
    {
        /**
         * Unknown encryption method.
         */
        EM_UNKNOWN,

        /**
         * DES Encryption.
         */
        EM_DES
    }

}
