package it.norsatix.mobile.lov017;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils {

    /**
     * Extracts a preference value from the default shared preferences
     * @param context Current context
     * @param setting Name of the shared preference
     * @param defaultValue Default value
     * @return Shared preferences if founded, default value otherwise
     */
    public static String getPreference(Context context, String setting, String defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(setting, defaultValue);
    }

    /**
     * Updates a preference inside the default shared preferences
     * @param context Current context
     * @param setting Name of the shared preference
     * @param value Value to set
     */
    public static void setPreference(Context context, String setting, Object value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Every value is stored as its String.valueOf text, so a null value is stored as "null"
        // and numbers must be parsed back after getPreference. apply() writes asynchronously.
        editor.putString(setting, String.valueOf(value));
        editor.apply();
    }

    /**
     * Utility function to convert an array of bytes into an UNSIGNED long
     * @param offset Index of the first byte to read
     * @param b Array of bytes
     * @param n Number of bytes to read from the first index
     * @return Number built from merging of the bytes
     */
    private static long convertToLong(int offset, byte[] b, int n) {
        long ret = 0;

        // Big-endian: b[offset] is the most significant byte and b[offset + n - 1] the least. For
        // example, offset = 2, n = 2 and bytes 0x01, 0x02 give 258. A non-positive n reads
        // nothing and returns 0.
        for(int i  = offset + n - 1, j = 0; i >= offset; i--, j++)
            ret += (b[i] & 0xFF) * Math.pow(256, j);

        return ret;
    }

    /**
     * Convert a Byte array into his View String
     * @param bytesLetti The Byte Array
     * @return String that when viewed in a Textview display byte in hex with one blank space each
     */
    public static String dataToString(byte[] bytesLetti){

        try {
            StringBuilder output = new StringBuilder();

            for (int i = 0, len = bytesLetti.length; i < len; i++) {
                // For example, {0x0A, 0xFF} gives "0a ff ", with a trailing space after every
                // byte. A null array returns null.
                output.append(String.format("%02x", bytesLetti[i] & 0xFF));
                output.append(" ");
            }
            return output.toString();
        }catch (Exception e){
            return null;
        }
    }


    public static void copyFile(File src, File dst) throws IOException {
        // The input is closed even if the copy fails. A failed copy (copyToFile returns false)
        // throws like a src that cannot be opened.
        InputStream in = new FileInputStream(src);
        try {
            if (!Utils.copyToFile(in, dst))
                throw new IOException("Copy failed: " + dst);
        } finally {
            in.close();
        }
    }

    /**
     * Returns a byte of the lowest 16 bits of a long
     * @param x Number from which to extract the byte
     * @param n Position of the byte inside the number (1 for the least significant one, 2 for the next one)
     * @return The byte of the long, -1 if the position is not valid
     */
    public static short getByte(long x, int n) {

        // Only the last four hex digits are kept, so only n = 1 or 2 are valid. Any other n goes
        // out of range and returns -1. For example, 0x1234 gives 0x34 = 52 for n = 1 and 0x12 = 18
        // for n = 2.
        String hex = "00000000000000000000000000000000000000000000000000000000" + Long.toHexString(x);
        hex = hex.substring(hex.length() - 4);

        try {
            int elemOffset = hex.length();
            return Short.parseShort(hex.substring(elemOffset - (n * 2), elemOffset - (n * 2) + 2), 16);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Extracts numbers from the bits of a long between the left-most one and the right-most one
     * Example: 1001101b -> from 3 to 1 = 110b
     * @param x The number to mask
     * @param left Right-start (left-most index) of the mask to apply
     * @param right Left-end (right-most) index of the mask to apply
     * @return The number obtained
     */
    public static long applyMask(long x, short left, short right){
        // Left-padding to 64 digits makes string position 63 - k match bit k. For example, 77
        // (1001101b) with left = 3 and right = 1 gives 110b = 6. If left < right, or either is
        // outside 0..63, substring throws.
        String binaryRepresentationString = "0000000000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString(x);
        binaryRepresentationString = binaryRepresentationString.substring(binaryRepresentationString.length() - 64);

        return Long.parseLong(binaryRepresentationString.substring(64 - left - 1, 64 - right), 2);
    }

    /**
     * Copy all data from an input stream to an output file
     * @param data InputStream that contains the data to write inside output file
     * @param outputFile Output file on which save the given data
     * @return is copy was performed successfully
     */
    public static boolean copyToFile(InputStream data, File outputFile) {
        try {
            // An existing file is deleted before the new one is written.
            if(outputFile.exists())
                outputFile.delete();

            FileOutputStream out = new FileOutputStream(outputFile);

            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = data.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.flush();
                // sync() forces the data to storage before true is returned. The input stream is
                // left open for the caller to close.
                out.getFD().sync();
                out.close();
            }
        } catch(IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Escape Javascript characters inside the string given and required on the JavaScript injection
     * @param in String to escape
     */
    public static String jsEncode(String in) {
        // The accented pairs must be replaced before the lone apostrophe. Otherwise "A'" would
        // become "A\x27" and never map to \xC0.
        return in
                .replace("A'", "\\xC0")
                .replace("E'", "\\xC8")
                .replace("I'", "\\xCC")
                .replace("O'", "\\xD2")
                .replace("U'", "\\xD9")
                .replace("'", "\\x27")
                .replace("\"", "\\x22")
                .replace(" ", "\\x20");
    }

    /**
     * Converts the special \x 3-byte escape sequences
     * to text values and then url-decodes them
     * @param encodedString String to decode
     * @return Decoded string with special characters
     */
    public static String decode(String encodedString) {

        // The codes are matched without their backslash, so any character before them is kept. URL
        // decoding runs afterwards, so '+' becomes a space and a malformed '%' sequence throws
        // IllegalArgumentException.
        return URLDecoder.decode(encodedString
                .replace("xC0", "A'")
                .replace("xC8", "E'")
                .replace("xCC", "I'")
                .replace("xD2", "O'")
                .replace("xD9", "U'")
                .replace("x27", "'")
                .replace("x22", "\"")
                .replace("x20", " ")
                .replace("x2F", "/")
                .replace("x5C", "\\"));
    }

    /**
     * Convert inverter parameter code into bytes
     * @param code String representing a parameter code to use with Modbus
     * @param isWrite Whether to append two extra zero bytes
     * @return the same parameter code in byte form
     */
    public static byte[] getParameterCode(String code, boolean isWrite) {
        byte[] ret = null;

        try {
            if(isWrite) {
                ret = new byte[8];
            } else {
                ret = new byte[6];
            }

            // For example, "P12.3" gives {0,12,0,0,0,3} and "P12.4.5" gives {0,12,0,4,0,5}. Each
            // part must fit in a signed byte (-128..127). On a parse error the exception is only
            // printed, and the array comes back with the fields not yet set left at zero.
            String[] tokens = code.split("[.]");
            ret[0] = 0;
            ret[1] = Byte.parseByte(tokens[0].replace("P", ""));

            if(tokens.length == 2) {
                ret[2] = 0;
                ret[3] = 0;
                ret[4] = 0;
                ret[5] = Byte.parseByte(tokens[1]);
            } else {
                ret[2] = 0;
                ret[3] = Byte.parseByte(tokens[1]);
                ret[4] = 0;
                ret[5] = Byte.parseByte(tokens[2]);
            }

            if(isWrite) {
                ret[6] = 0;
                ret[7] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Gets the number of registers that are needed to represent the given parameter
     * @param varType Data type of the parameter
     * @param varLength Length of data (in bytes)
     * @return Number of MODBUS registers occupied by the parameter
     */
    public static int getParameterLength(String varType, short varLength) {
        int ret = 0;

        switch (varType) {
            case "SL":  // Signed long
            case "UL":  // Unsigned long
                ret = 2;
                break;

            case "SI":  // Signed integer
            case "UI":  // Unsigned integer
                ret = 1;
                break;

            case "STROFF":  // String with special offset
            case "STR":     // Plain string
                // Registers are 16 bits wide, so the byte length is rounded up. For example, 5
                // bytes need 3 registers. An unknown type returns 0.
                ret = ((varLength % 2) == 0) ? (varLength / 2) : (varLength / 2) + 1;
                break;

            case "IP":  // IP address represented as a whole unsigned long
                ret = 2;
                break;
        }

        return ret;
    }

    /**
     * Checks whether the device screen is smaller than extra-large
     * @param context Context on which to perform checks
     * @return <code>true</code> if the screen size is below extra-large,
     * <code>false</code> otherwise
     */
    public static boolean isPhone(Context context) {
        // Large screens count as phones too; only extra-large and above return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Converts a long into an IP address
     * @param l Number representing an IP address in decimal form
     * @return An ip address in the form 0.0.0.0
     */
    public static String long2ip(long l) {
        return ((l >> 24) & 0xFF) + "." +
                ((l >> 16) & 0xFF) + "." +
                ((l >> 8) & 0xFF) + "." +
                (l & 0xFF);
    }

    /**
     * Converts an IPv4 string into a numerical form
     * @param ip IPv4 in the form 0.0.0.0
     * @return An decimal rappresentation of the number
     */
    public static long ip2long(String ip) {
        long result = 0;

        String[] nums = ip.split("\\.");
        for(int i = 0; i < nums.length; i++)
            result += (Integer.parseInt(nums[i]) % 256) * Math.pow(256, 3 - i);

        return result;
    }

    /**
     * Converts an UI in MODBUS form into an array of bytes
     * @param x A MODBUS value
     * @return The array of bytes of x
     */
    public static byte[] fromUIToBytes(long x) {
        byte[] ret = null;

        try {
            // Only the low 16 bits are kept, most significant first. For example, 0x12345 gives
            // {0x23, 0x45}.
            ret = new byte[] {
                    (byte)(x >>> 8),
                    (byte)(x)
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Converts an UL value into a MODBUS-compatible array of bytes
     *
     * @param x Number to convert
     * @return A MODBUS-compatible array of bytes
     */
    public static byte[] fromULToBytes(long x) {
        byte[] ret = null;

        try {
            // Only the low 32 bits are kept, most significant byte first.
            ret = new byte[] {
                    (byte)(x >>> 24),
                    (byte)(x >>> 16),
                    (byte)(x >>> 8),
                    (byte)(x)
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Padding utility method, *right* version
     * @param input String to pad
     * @param size New string size
     * @return A String long as specified, made interpolating the {@code input} string
     * with space characters
     */
    public static String padRight(String input, int size) {
        // The width is a minimum, so longer input is returned unchanged.
        return String.format("%1$-" + size + "s", input);
    }

    /**
     * Padding utility method, *left* version
     * @param input String to pad
     * @param size New string size
     * @param fill Character used for padding
     * @return A String long as specified, made interpolating the {@code input} string
     * with the fill character
     */
    public static String padLeft(String input, Integer size, char fill) {
        // The early return avoids a zero-width pattern "%0s", which Formatter rejects, and a
        // negative one, which would left-justify: an input as long as size or longer is kept.
        if(input.length() >= size)
            return input;

        String res = "";
        // This builds (size - length) spaces and turns them into the fill character. For example,
        // "7" with size 3 and fill '0' gives "007".
        res += String.format("%" + (size - input.length()) + "s", "").replace(" ", String.valueOf(fill));
        res += input;
        return res;
    }

    /**
     * Rounds a number to the given number of decimal places
     * @param value Starting value
     * @param places Number of decimal places
     * @return A rounded version of the number
     */
    public static double round(double value, int places) {
        try {
            // Math.round rounds halves up. For example, 1.25 with places = 1 gives 12.5, then 13,
            // then 1.3.
            double result = value * Math.pow(10, places);
            result = Math.round(result);
            return result / Math.pow(10, places);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Extracts the menu code from a parameter string
     * @param s String from the basic parameters list or parameters list
     * @return The menu code
     */
    public static String getCurrentMenu(String s) {
        String res = "";

        // A 6-character string takes characters 1-2 as the menu, so "P01.02" gives "01". Longer
        // strings take characters 1-5.
        if(s.length() == 6) {
            res = s.substring(1, 3);
        } else {
            res = s.substring(1, 6);
        }

        return res;
    }

    /**
     * Extracts the index of a parameter from a parameter string
     * @param s String from the basic parameters list or parameters list
     * @return The index in the menu
     */
    public static int getCurrentParameter(String s) {
        int res = 0;

        try {
            // "P01.02" gives 2. A non-numeric slice gives 0, but a string shorter than 9
            // characters that is not 6 long throws.
            if(s.length() == 6) {
                res = Integer.parseInt(s.substring(4, 6));
            } else {
                res = Integer.parseInt(s.substring(7 ,9));
            }
        } catch (NumberFormatException e) {
            res = 0;
        }

        return res;
    }

    /**
     * Loads and returns the contents of a file in a base-64 string
     * @param path File path to load
     * @return The file contents coded in base64
     */
    public static String convertFileToBase64(String path) {
        String res = "";

        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            // Any failure returns "" instead of throwing.
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);
            fis.close();

            res = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            res = "";
        }

        return res;
        
    }


    /**
     * Reads the first row of a Text File.
     * @param fileName path complete of the File
     * @throws Exception
     */
    public static String readFirstRowTextFile(String fileName) throws Exception {
        // An empty file yields an empty list, so get(0) throws IndexOutOfBoundsException.
        return readTextFile (fileName,true).get(0);
    }

    /**
     * Reads a Text File.
     * @param fileName path complete of the File
     * @throws Exception
     */
    public static List<String> readTextFile(String fileName) throws Exception {
        return readTextFile (fileName,false);
    }

    /**
     * Reads the first row or the whole file of a Text File.
     * @param fileName path complete of the File
     * @param justFirstRow true only for read the first row.
     * @throws IOException
     */
    private static List<String> readTextFile(String fileName, Boolean justFirstRow) throws IOException {
        List<String> result = new ArrayList<String>();
        InputStream is = new FileInputStream(fileName);
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));

        String line;
        do {
            line = buf.readLine();
            if (line != null) {
                // 65279 is U+FEFF, the byte order mark. It is stripped from the start of any line,
                // not only the first. Lines are decoded with the platform default charset.
                if(line.length() >0 && line.charAt(0) == 65279)
                    result.add(line.substring(1));
                else
                    result.add(line);
            }
        } while (!justFirstRow && line != null);

        is.close();

        return result;

    }


     /**
     * Write a text in a File
     * @param fileName path complete of the File
     * @param text row to write
     * @throws IOException
     */
    public static void writeToFile(String fileName, String text) throws IOException {
        File file = new File(fileName);
        // Uses the platform default charset and overwrites any existing file.
        byte [] b = text.getBytes();
        FileOutputStream fos = new FileOutputStream(file);

        fos.write(b);
        fos.flush();
        fos.close();
    }

   /**
     * Convert a received message part into a long number, taking into account variable length.
     * @param received The received panel message
     * @param varType Type SL, SI, UL, UI
     * @return The long number received from the device
     */
    public static long modbusMessageToLong(byte[] received, String varType) {
        long ret;
        byte varLength = received[1];

        if(varType.equals("SL")) {                     //LS
            // received[1] holds the byte count and the value starts at index 2. The int cast
            // sign-extends a 32-bit value, so FF FF FF FE gives -2 instead of 4294967294.
            ret = (int)convertToLong(2, received, varLength);
        } else if(varType.equals("SI")) {              //IS
            // The short cast keeps only 16 bits and sign-extends them, so FF FE gives -2.
            ret = (short)convertToLong(2, received, varLength);
        } else {
            // Unsigned types and any other type string stay zero-extended.
            ret = convertToLong(2, received, varLength); //IU and LU
        }
        return ret;
    }

    /**
     * Utility function to convert a bytes array into a string
     * @param offset The offset index into the array of bytes
     * @param b Array of bytes
     * @param n Amount of bytes to read from the offset position
     * @param encoding The encoding to use
     * @return String built from the bytes, with the encoding given
     */
    private static String convertToString(int offset, byte[] b, int n, Charset encoding) {
        byte[] temp = Arrays.copyOfRange(b, offset, offset+n);
        return new String(temp, encoding);
    }

    /**
     * Convert a received message part(MB) into a String
     * @param received The received panel message
     * @param encoding String encoding
     * @return The String received from the device
     */
    public static String modbusMessageToString(byte[] received, Charset encoding) {
        // received[1] is the byte count of the text starting at index 2. trim drops the padding
        // spaces and any control bytes at either end.
        return convertToString(2, received, received[1], encoding).trim();
    }

    /**
     * Convert a String parameter into a device String message
     * @param string The String to convert
     * @return The Byte Array String
     */
    public static byte[] fromStringToBytes(String string, short length, String varType, Charset encoding) {
        try {
            // The length is counted in characters, so with a multi-byte encoding the array can be
            // longer than length bytes.
            byte[] temp = Utils.padRight(string, length).getBytes(encoding);
            if(varType.equals("STR")) {
                return temp;
            } else {
                // For every type other than STR, each byte is shifted down by 0x20. Padding spaces
                // become 0 and 'A' (0x41) becomes 0x21.
                for(int i = 0; i < temp.length; i++) {
                    temp[i] = (byte)(temp[i] - 0x20);
                }
                return temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new byte[0];
    }
}
