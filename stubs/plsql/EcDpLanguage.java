/* Stand-in for the database's PL/SQL package ECDP_LANGUAGE. */
package plsql;

public class EcDpLanguage {
    /**
     * TRANSLATE (called as EC_TRANSLATE, H2 reserves the name): the text in the language. The stand-in database
     * holds the base language only, so a text translates to itself, as in TextResourceHelper.
     */
    public static String ecTranslate(String text, String language) {
        return text;
    }
}
