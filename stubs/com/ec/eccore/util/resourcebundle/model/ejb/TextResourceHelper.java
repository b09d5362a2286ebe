/* Stand-in for the EC framework's text translation: the base language, so a text translates to itself. */
package com.ec.eccore.util.resourcebundle.model.ejb;

public class TextResourceHelper {

    public String doTranslation(String text) {
        return text;
    }

    /** Translates the template, then puts args[i] in place of $i+1$. */
    public String doTranslation(String template, Object[] args) {
        String result = doTranslation(template);
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("$" + (i + 1) + "$", String.valueOf(args[i]));
        }
        return result;
    }
}
