/*
 * Formats numbers as English-locale text with "." as the decimal separator, using a fixed or
 * capped count of fraction digits and optionally prefixing "+" to positive values. It also parses
 * strings or objects into Integer or Double, returning null for null or empty input. The long
 * overloads funnel into the double formatter with zero fraction digits, and parseInt(Object, int)
 * substitutes the default when parsing yields null.
 */
package lorvivik.ideappsolutions.com.framework;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A classe Numero fornece métodos para formatar números de acordo com a convenção inglesa utilizando o ponto "."
 * como separador decimal.
 */
public class Numero {

    public static String format(long value) {
        return format(value, false);
    }

    public static String format(long value, boolean signed) {
        return format(value, 0, signed);
    }

    public static String format(double value) {
        return format(value, 2);
    }

    public static String format(double value, int fractionDigits) {
        return format(value, fractionDigits, false);
    }

    /**
     * Minimum and maximum fraction digits are set equal, so 1234.5 with 2 digits becomes
     * "1,234.50".
     */
    public static String format(double value, int fractionDigits, boolean signed) {
        NumberFormat formatter = DecimalFormat.getInstance(Locale.ENGLISH);
        formatter.setMinimumFractionDigits(fractionDigits);
        formatter.setMaximumFractionDigits(fractionDigits);
        String textValue = formatter.format(value);
        // Zero and negatives get no plus sign; negatives already carry "-".
        if (signed && value > 0)
            textValue = "+" + textValue;
        return textValue;
    }

    public static String formatMaxDecimals(double value, int maxDecimals) {
        return formatMaxDecimals(value, maxDecimals, false);
    }

    public static String formatMaxDecimals(double value, int maxDecimals, boolean signed) {
        NumberFormat formatter = DecimalFormat.getInstance(Locale.ENGLISH);
        formatter.setMinimumFractionDigits(0);
        // Trailing zeros are dropped, so 1.50 with maxDecimals 2 gives "1.5".
        formatter.setMaximumFractionDigits(maxDecimals);
        String textValue = formatter.format(value);
        if (signed && value > 0)
            textValue = "+" + textValue;
        return textValue;
    }

    public static Integer parseInt(String value) {
        try {
            if (!StringUtils.isNullOrEmpty(value)) {
                // Text like "12a" throws here and is caught, so the method returns null.
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }

    public static Integer parseInt(Object value) {
        if (value instanceof Integer)
            return ((Integer) value);
        if (value instanceof String)
            return parseInt((String)value);
        return null;
    }

    public static int parseInt(Object value, int defaultValue) {
        Integer r = parseInt(value);
        return r == null ? defaultValue : r;
    }

    public static Double parseDouble(String value) {
        // A comma is turned into a dot, so "3,5" parses as 3.5; malformed text is not caught and
        // throws NumberFormatException.
        if (value != null) value = value.replace(',', '.');
        if (!StringUtils.isNullOrEmpty(value)) {
            return Double.parseDouble(value);
        }

        return null;
    }
}
