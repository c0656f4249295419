/*
 * Encrypts and decrypts byte arrays with AES in CFB8 mode without padding, through a Cipher that
 * getCipher builds after fitting any key to 32 bytes and any IV to 16. The deprecated Context
 * overloads derive the key by applying SHA-256 a given number of times to the app's first signing
 * certificate. decrypt can also check a SHA-1 digest of the recovered plaintext. Helpers compute
 * iterated digests, format them as zero-padded hex or colon-separated fingerprints, and compute
 * CRC32 values. Checked exceptions are wrapped in RuntimeException.
 */
package d.jrae;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final
class JrAE {
    public static final String RELEASE_DATE = "April 2nd, 2020";
    public static final String LIB_NAME = "JR Android Encrypter";
    public static final String LIB_VERSION_NAME = "0.1.0";
    public static final String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";
    public static final String TAG = "JRAE_B5D107CF_0.1.0";

    public static final int BASE2 = 2;
    public static final int BASE8 = 8;
    public static final int BASE10 = 10;
    public static final int BASE16 = 16;
    public static final int BASE32 = 32;
    public static final int BASE36 = 36;
    public static final int BASE64 = 64;

    public static final String UTF8 = "UTF-8";

    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";
    public static final String SHA384 = "SHA-384";
    public static final String SHA512 = "SHA-512";

    public static final String SHA3_224 = "SHA3-224";
    public static final String SHA3_256 = "SHA3-256";
    public static final String SHA3_384 = "SHA3-384";
    public static final String SHA3_512 = "SHA3-512";

    /**
     * getCipher uses keys of exactly this length as they are and hashes any other key to it with
     * SHA-256.
     */
    public static final int SECRET_KEY_LEN = 32; // 256 bits
    /**
     * getCipher uses IVs of exactly this length as they are and replaces any other IV with its MD5
     * digest, which is 16 bytes.
     */
    public static final int IV_LEN = 16; // 128 bits

    /**
     * One iteration means a single plain hash of the input.
     */
    public static final int DEFAULT_ITERATION_COUNT = 1;

    /**
     * Chunk size decrypt uses when reading from the cipher stream.
     */
    private static final int IO_BUFFER_SIZE =  8 * 1024;

    /**
     * CFB8 works on the stream one byte at a time, so ciphertext has exactly the length of the
     * plaintext and needs no padding.
     */
    private static final String TRANSFORMATION = "AES/CFB8/NoPadding";
    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";



    @Deprecated
    public static final byte[] encrypt(
        Context    context,
        int        digestIterations,
        byte[]     iv,
        byte[]     input) throws RuntimeException {

        try {
            // The key is SHA-256 applied digestIterations times to the certificate bytes. With 0
            // iterations the raw certificate is passed on, and getCipher then hashes it once
            // unless it is exactly 32 bytes long.
            return encrypt(
                digest(SHA256, getFirstSignature(context)
                , digestIterations), iv, input);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final byte[] encrypt(
        byte[]     secretKey,
        byte[]     iv,
        byte[]     input) throws RuntimeException {

        // Both streams start as null so the finally block can tell which ones were opened.
        ByteArrayOutputStream output = null;
        CipherOutputStream encrypterOutput = null;

        try {
            output = new ByteArrayOutputStream();

            encrypterOutput = new CipherOutputStream(output, getCipher(Cipher.ENCRYPT_MODE, secretKey, iv));
            encrypterOutput.write(input);

            // Closing the cipher stream runs the cipher's final step and flushes it into output,
            // so it must happen before toByteArray. Setting the field to null afterwards stops the
            // finally block from closing it a second time.
            encrypterOutput.close();
            encrypterOutput = null;

            output.close();

            return output.toByteArray();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            if (encrypterOutput != null)
                try { encrypterOutput.close(); } catch (IOException e) {}

            if (output != null)
                try { output.close(); } catch (IOException e) {}
        }
    }

    @Deprecated
    public static final byte[] decrypt(
        Context    context,
        int        digestIterations,
        byte[]     iv,
        byte[]     input,
        byte[]     verificationDigest) throws RuntimeException {

        try {
            return decrypt(digest(SHA256, getFirstSignature(context), digestIterations), iv, input, verificationDigest);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final byte[] decrypt(
        byte[]     secretKey,
        byte[]     iv,
        byte[]     input,
        byte[]     verificationDigest) throws RuntimeException {

        // The cipher is built before the try block, so a key or IV failure is thrown straight from
        // getCipher and no stream is left to close.
        CipherInputStream decrypterInput = new CipherInputStream(new ByteArrayInputStream(input), getCipher(Cipher.DECRYPT_MODE, secretKey, iv));

        try {
            MessageDigest digest = null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                digest = MessageDigest.getInstance(SHA1);
                byte[] buffer = new byte[IO_BUFFER_SIZE];

                // Reads until the stream returns -1; each chunk is both kept and fed to the SHA-1
                // digest, so the digest covers the whole plaintext.
                for (int count; (count = decrypterInput.read(buffer)) >= 0; ) {
                    output.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                }

                // A null verificationDigest skips the check. Otherwise the expected value must be
                // the SHA-1 of the plaintext, for example digest(SHA1, original), and a mismatch
                // returns null rather than throwing.
                return verificationDigest == null
                    ? output.toByteArray()
                    :
                    Arrays.equals(digest.digest(), verificationDigest)
                        ? output          .toByteArray()
                        : null;
            } finally {
                output.close();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            // A failure while closing is also rethrown as a RuntimeException.
            try { decrypterInput.close(); } catch (IOException e) { throw new RuntimeException(e); }
        }
    }


    /**
     * Derives the key from the app signature in the same way as the deprecated encrypt and
     * decrypt.
     */
    public static final Cipher getCipher(Context sigContext, int mode, int digestIterations, byte[] iv) throws RuntimeException {
        try {
            return getCipher(mode, digest(SHA256, getFirstSignature(sigContext), digestIterations), iv);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final Cipher getCipher(int mode, byte[] secretKey, byte[] iv) throws RuntimeException {
        Cipher cipher = null;

        try { cipher = Cipher.getInstance(TRANSFORMATION); }
        catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
        catch (NoSuchPaddingException  e) { throw new RuntimeException(e); }

        SecretKeySpec keySpec = null;
        try {
            // A 32-byte key is used as it is. Any other length, such as a 16-byte key, becomes its
            // 32-byte SHA-256 digest, so AES always runs with a 256-bit key.
            keySpec = new SecretKeySpec(secretKey.length == SECRET_KEY_LEN ? secretKey : digest(SHA256, secretKey) , SECRET_KEY_SPEC_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        try {
            // A 16-byte IV is used as it is. Any other length, an empty array included, becomes
            // its MD5 digest.
            cipher.init(mode, keySpec, new IvParameterSpec(iv.length == IV_LEN ? iv : digest(MD5, iv)));
        } catch (InvalidKeyException                e) { throw new RuntimeException(e); }
        catch     (InvalidAlgorithmParameterException e) { throw new RuntimeException(e); }
        catch     (NoSuchAlgorithmException           e) { throw new RuntimeException(e); }

        return cipher;
    }


    /**
     * Reads the signing certificates of the calling package and returns the encoded bytes of the
     * first one only. A missing package is rethrown as a RuntimeException.
     */
    public static final byte[] getFirstSignature(Context context) throws RuntimeException {
        PackageInfo info = null;

        try {
            info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        return info.signatures[0].toByteArray();
    }

    // helper functions

    public static final Object digest(String digestAlgorithm, byte[] input, int digestIterations, boolean hexDigest) throws NoSuchAlgorithmException {
        // Every round hashes the output of the previous round, and digest() resets the
        // MessageDigest between rounds. With zero or negative iterations the loop never runs and
        // the input array itself is returned.
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        byte[] output = input;

        for (int i = 0; i < digestIterations; i++) {
            digest.update(output);
            output = digest.digest();
        }

        // BigInteger(1, output) reads the bytes as a positive number, and the width digestLength*2
        // pads leading zeros, so a SHA-256 result that starts with 0x00 still gives 64 hex
        // characters.
        return hexDigest ? String.format("%0" + (digest.getDigestLength()*2) + "x", new BigInteger(1, output)) : output;
    }

    public static final byte[] digest(String digestAlgorithm, byte[] input, int digestIterations) throws NoSuchAlgorithmException {
        return (byte[]) digest(digestAlgorithm, input, digestIterations, false);
    }

    public static final byte[] digest(String digestAlgorithm, byte[] input) throws NoSuchAlgorithmException {
        return digest(digestAlgorithm, input, DEFAULT_ITERATION_COUNT);
    }

    public static final String hexDigest(String digestAlgorithm, byte[] input, int digestIterations) throws NoSuchAlgorithmException {
        return (String) digest(digestAlgorithm, input, digestIterations, true);
    }

    public static final String hexDigest(String digestAlgorithm, byte[] input) throws NoSuchAlgorithmException {
        return hexDigest(digestAlgorithm, input, DEFAULT_ITERATION_COUNT);
    }

    /**
     * digest() completes and resets the MessageDigest passed in, so it cannot be read a second
     * time.
     */
    public static final String hexDigest(MessageDigest digest) {
        return String.format("%0" + (digest.getDigestLength()*2) + "x", new BigInteger(1, digest.digest()));
    }

    public static final String formatHexDigestAsFingerprint(CharSequence hexDigest) {
        StringBuilder digest = new StringBuilder(hexDigest);

        // For "a1b2c3" groupCount is 2: i=1 inserts at 2, giving "a1:b2c3", and i=2 inserts at 5,
        // giving "a1:b2:c3". With an odd length the last character stays unpaired at the end.
        int groupCount = digest.length()/2 - 1; // -1 because no ':' follows the last byte
        for (int i = 1; i <= groupCount; i++)
            digest.insert(3*i - 1, ':');

        return digest.toString();
    }
    public static final String hexDigestAsFingerprint(String digestAlgorithm, byte[] digestInput, int digestIterations) throws NoSuchAlgorithmException {
        return formatHexDigestAsFingerprint(hexDigest(digestAlgorithm, digestInput, digestIterations));
    }

    public static final String hexDigestAsFingerprint(String digestAlgorithm, byte[] digestInput) throws NoSuchAlgorithmException {
        return hexDigestAsFingerprint(digestAlgorithm, digestInput, DEFAULT_ITERATION_COUNT);
    }

    public static final String hexDigestAsFingerprint(MessageDigest hexDigest) {
        return formatHexDigestAsFingerprint(hexDigest(hexDigest));
    }

    /**
     * The 32-bit unsigned CRC is returned in a long, so it is never negative.
     */
    public static final long crc32(byte[] input) {
        CRC32 crc32 = new CRC32();
        crc32.update(input);
        return crc32.getValue();
    }

    public static final String hexCrc32(byte[] input) {
        // %08x pads to eight hex digits, so a CRC of 0x1f prints as "0000001f".
        return String.format("%08x", crc32(input));
    }

    private
    JrAE() {}
}
