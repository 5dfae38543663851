/*
 * Computes MD5 digests as hexadecimal strings, either of a string's bytes or of a file's contents
 * read in 8 KB chunks. checkFileMd5 compares a file's digest with an expected value.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    private static String computeMd5(final String filePath) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // Hashes the characters of the argument itself, not the contents of a file at that path.
        digest.update(filePath.getBytes(),0, filePath.length());
        BigInteger md5sum = new BigInteger(1,digest.digest());
        // The hex string is not zero-padded, so a digest whose leading bits are zero yields fewer
        // than 32 characters.
        return md5sum.toString(16);
    }

    private static String computeFileMd5(final File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // Both a missing MD5 algorithm and a file that cannot be opened give null rather than
            // an exception.
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);

            // Left-pads to 32 hex digits. For example, a 31-digit result becomes "0" followed by
            // those 31 digits.
            output = String.format("%32s", output).replace(' ', '0');

            return output;
        }
        catch (IOException e) {
            // Read failures surface as an unchecked exception, and the finally block still closes
            // the stream.
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private static boolean checkFileMd5(final String expectedMd5, final File file) {
        // The comparison ignores case, so an uppercase expected digest still matches. A null
        // computed digest gives false.
        if (ValueChecks.isEmptyText(expectedMd5) || file == null) return false;
        final String cmd5 = computeFileMd5(file);
        return cmd5 != null && cmd5.equalsIgnoreCase(expectedMd5);
    }


}
