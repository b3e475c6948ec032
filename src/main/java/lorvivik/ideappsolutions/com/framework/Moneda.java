/*
 * Formats an amount via Numero.format, then appends a euro sign.
 */
package lorvivik.ideappsolutions.com.framework;

public class Moneda {

    public static String format(double money) {
        return Numero.format(money, 2, false) + "€";
    }

}
