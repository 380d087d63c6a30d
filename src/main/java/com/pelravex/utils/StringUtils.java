package com.pelravex.utils;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.logging.Level;

/**
 * Utilities methods for string manipulation
 */
public class StringUtils {

    /** Character definitions used in validation methods */
    private static final char DOT       = '.';
    private static final char UPPER_A   = 'A';
    private static final char UPPER_Z   = 'Z';
    private static final char LOWER_A   = 'a';
    private static final char LOWER_Z   = 'z';
    private static final char DIGIT_0   = '0';
    private static final char DIGIT_9   = '9';

    /////////////////////////////////////////
    // Important constants for methods from this class
    /////////////////////////////////////////

    /** Algorithm used to digest messages using {@link MessageDigest} */
    private static final String SHA1_ALGORITHM = "SHA1";

    /** UTF8 Encoding constant*/
    private static final String UTF8_ENCODING = "UTF-8";

    /**
     * Converts a primitive data type <code>double</code> to a standard
     * <code>java.lang.String</code> formatted with the given pattern,
     * always using '.' as decimal separator.
     *
     * @param number the double to convert
     * @param pattern to format the number
     * @return a <code>String</code> representing the formatted number
     */
    public static String convertDoubleToString(double number, String pattern) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        DecimalFormatSymbols DFS = new DecimalFormatSymbols();
        // Only the decimal separator is fixed. The grouping separator and other symbols still
        // follow the default locale, except that a '.' grouping separator becomes ','.
        DFS.setDecimalSeparator(DOT);
        if (DFS.getGroupingSeparator() == DOT) {
            DFS.setGroupingSeparator(',');
        }
        myFormatter.setDecimalFormatSymbols(DFS);
        return myFormatter.format(number);
    }

    /**
     * @param stringToDigest string to digest
     * @return the corresponding SHA1 digested version of the input String
     */
    public static byte[] digest(String stringToDigest){
        try {
            // A null input raises NullPointerException inside the try, so the result is null with
            // a warning logged.
            return digest(stringToDigest.getBytes(UTF8_ENCODING));
        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "Error digesting message", ex);
        }
        return null;
    }

    /**
     * @param bytes to digest
     * @return the corresponding SHA1 digested version of the input bytes
     */
    public static byte[] digest(byte[] bytesToDigest){
        try {
            // A new MessageDigest per call, since instances are not thread-safe. The result is 20
            // bytes.
            MessageDigest messageDigest = MessageDigest.getInstance(SHA1_ALGORITHM);
            messageDigest.update(bytesToDigest);
            return messageDigest.digest();
        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "Error digesting message", ex);
        }
        return null;
    }

    /**
     * Replaces a String bit for another one
     *
     * @param original string
     * @param oldBit old string bit to be replaced
     * @param newBit new string bit to replace the old one
     * @return the original string but properly replacing the oldBit by the newBit
     */
    public static String replace(String original, String oldBit, String newBit){
        return org.apache.commons.lang.StringUtils.replace(original, oldBit, newBit);
    }

    /**
     * Patterns to replace.
     * <ol>
     * <li>&(amp) is converted to <code>&amp;</code></li>
     * <li>The less-than sign is converted to <code>&lt;</code></li>
     * <li>The greater-than sign is converted to <code>&gt;</code></li>
     * <li>[{@link #escapeXML(String)}]</li>
     * <li>The newline is converted to <code>&lt;br/&gt;</code></li>
     * </ol>
     *
     * @return the text in HTML format
     */
    public static String escapeHTML(String original){
        original = escapeXML(original);
        // Run after escapeXML so the inserted "<br/>" is not itself escaped.
        original = replace(original, "\n", "<br/>");
        return original;
    }

    /**
     * Patterns to replace.
     * <ol>
     * <li>&(amp) is converted to <code>&amp;</code></li>
     * <li>The less-than sign is converted to <code>&lt;</code></li>
     * <li>The greater-than sign is converted to <code>&gt;</code></li>
     * </ol>
     *
     * @return the text in XML format
     */
    public static String escapeXML(String original){
        // & must be replaced first
        original = replace(original, "&", "&amp;");
        // Runs after "&" so the "&" in "&lt;" is not turned into "&amp;lt;". For example, "a<b&c"
        // becomes "a&lt;b&amp;c".
        original = replace(original, "<", "&lt;");
        original = replace(original, ">", "&gt;");
        return original;
    }

    /**
     * @param elements entre las que colocar el separador
     * @param separator definido para unir las diferentes partes de la cadena (ejemplo ",")
     * @return separator-separated String corresponding to the elements provided
     */
    public static String getAsSeparatedString(List elements, String separator) {
        // Throws NullPointerException on a null list. An empty list gives "".
        return org.apache.commons.lang.StringUtils.join(elements.iterator(), separator);
    }

    /////////////////////////////////////////
    // Methods to manage HTTP responses and file downloads
    /////////////////////////////////////////

    /**
     * @return the name of the HTTP response header parameter that indicates
     *         the content disposition to apply
     */
    public static String getContentDispositionHttpResponseHeaderName() {
        return "Content-Disposition";
    }

    /**
     * @param filename name of the file to download to the client (provided as it
     * will appear in files download/save dialogs)
     * @return the value for the "Content-Disposition" HTTP Response header parameter,
     * marking the content as an attachment with the given file name. This
     * way the browser will have a suggestion about the name to apply when the
     * user is asked to save the file content to the local disk.<br>For example: for
     * "myfile.pdf" the method will return the string "attachment; filename=myfile.pdf"
     */
    public static String getContentDispositionHttpResponseHeaderValue(String filename) {
        return new StringBuffer(100)
            .append("attachment; filename=")
            .append(filename)
            .toString();
    } // end-method: getContentDispositionHttpResponseHeaderValue

    /////////////////////////////////////////
    // Validation methods
    /////////////////////////////////////////
    /**
     * Determines if the input character corresponds to a letter inside the standard ISO Latin 1 character set ([a-zA-Z]).
     *
     * @param ch character to validate
     * @return <code>true</code> if the input character is a letter inside the standard ISO Latin 1 character set ([a-zA-Z])
     */
    public  static boolean isAlpha(char ch) {
        return (( UPPER_A <= ch && ch <= UPPER_Z) || ( LOWER_A <= ch && ch <= LOWER_Z));
    }

    /**
     * Determines if the input character corresponds to a digit ([0-9]).
     *
     * @param ch character to validate
     * @return <code>true</code> if the input character corresponds to a digit ([0-9])
     */
    public  static boolean isNum(char ch) {
        return (DIGIT_0 <= ch && ch <= DIGIT_9);
    }

    /**
     * Determines if the input character corresponds to a alphanumeric character ([0-9a-zA-Z] or "_" or "-").
     *
     * @param ch character to validate
     * @return <code>true</code> if the input character corresponds to a alphanumeric character  ([0-9a-zA-Z] or "_" or "-")
     */
    public  static boolean isAlphaNum(char ch) {
        return (StringUtils.isAlpha(ch) || StringUtils.isNum(ch) || ch =='-' || ch =='_');
    }

    /**
     * Determina si el String recibido contiene exclusivamente caracteres [a-z0-9], [A-Z] si
     * 'acceptCapitals' es <code>true</code>, y los recibidos en 'additionalChars'
     *
     * @param candidate the string to validate
     * @param acceptCapitals whether uppercase letters ([A-Z]) are accepted
     * @param additionalChars additional accepted characters (may be <code>null</code>)
     * @return <code>true</code> if the candidate is not empty and contains only valid characters
     */
    public static boolean containsOnlyValidChars(String candidate, boolean acceptCapitals, String additionalChars) {
        // Only lowercase [a-z] and digits are always accepted; "-" and "_" pass only when given in
        // additionalChars.
        if (candidate == null || candidate.equals("")) {
            return false;
        }
        if (additionalChars == null) {
            additionalChars = "";
        }
        for (int i = 0; i < candidate.length(); i++) {
            char current = candidate.charAt(i);
            if (!((LOWER_A <= current && current <= LOWER_Z)
                    || StringUtils.isNum(current)
                    || (acceptCapitals && UPPER_A <= current && current <= UPPER_Z)
                    || additionalChars.indexOf("" + current) >= 0)) {
                return false;
            }
        }
        return true;
    } // end-method: containsOnlyValidChars

    /**
     * Method to validate, only from a standard/syntactical point of view , national identifiers
     * (national identification numbers) consisting each of them in a combination of digits
     * followed by an alphabetic control character.<br>
     * Note: validates national identification codes corresponding to Spain (NIF)
     *
     * @param nif the national identifier to validate
     * @return <code>true</code> if the argument is a correct national identifier code for spain
     */
    public static boolean validateNIF(String nif) {
        try {
            // Character to validate
            int lastPos = nif.length() - 1;
            // The last character is the control letter and everything before it is the number. For
            // example, "12345678Z" splits into 12345678 and "Z".
            String numberPart = nif.substring(0,lastPos);
            String letterPart = nif.substring(lastPos);

            // Only NumberFormatException is caught. A null or empty nif throws
            // NullPointerException or StringIndexOutOfBoundsException to the caller.
            int numberNIF = Integer.parseInt(numberPart);
            return (letterPart.equalsIgnoreCase(StringUtils.getNIFLetter(numberNIF)));
        } catch (NumberFormatException NFE) {
            return false;
        }
    }

    /**
     * Method to obtain, from a national identification number, the corresponding
     * alphabetic control character (Spanish NIF).
     *
     * @param dni national identification number
     * @return an alphabetic character (uppercase) representing the control
     * letter associated to the national identification number
     */
    public static String getNIFLetter(int dni) {
        String lettersNIF = "TRWAGMYFPDXBNJZSQVHLCKE";
        // A negative dni gives a negative remainder, and substring then throws.
        int modulo = dni % 23;
        // For example, 12345678 % 23 = 14, which selects "Z".
        return lettersNIF.substring(modulo, modulo + 1);
    } // end-method: getNIFLetter

    /**
     * Method to check the validity of companies identifiers (at least) in spain.
     *
     * @param cif the identifier to validate
     * @return <code>true</code> if the argument is a correct CIF identifier
     */
    public static boolean validateCIF(String cif){
        boolean respuesta = false;
        char[] tabla = {'J','A','B','C','D','E','F','G','H','I'};
        int sumap = 0 , sumai = 0;
        // Any exception, including a string shorter than nine characters, makes the result false.
        cif = cif.toUpperCase();

        try{
            // Digits at indexes 2, 4 and 6 are summed as they are.
            sumap  = Integer.parseInt(cif.substring(2,3)) +
                     Integer.parseInt(cif.substring(4,5)) +
                     Integer.parseInt(cif.substring(6,7));

            for (int i = 1; i <= 8; i++, i++){
                // The odd indexes 1, 3, 5 and 7 are doubled, and the digits of the product are
                // added. For example, 7 becomes 14, which adds 1 + 4 = 5.
                int p = 2 * Integer.parseInt(cif.substring(i,i+1)) ;

                if (p > 9){
                    sumai += (p/10) + (p%10);
                } else {
                    sumai += p;
                } // end-if
            } // end-for

            int R = sumap + sumai;
            int dc  = R % 10;
            // The control value is (10 - R % 10) % 10. For example, R = 23 gives 7.
            dc  = 10 - dc;
            if (dc == 10) dc  = 0;

            if (Character.isLetter(cif.charAt(8))){
                // tabla maps control values 0–9 to letters, with 0 mapping to 'J'.
                if (tabla[dc] == cif.charAt(8)) respuesta = true;
            } else {
                if (dc == Integer.parseInt(cif.substring(8,9))) respuesta = true;
            } // end-if
        } catch(Throwable t){
            respuesta = false;
        } // end-try

        return respuesta;
    } // end-method: validateCIF

} // end-class: StringUtils
