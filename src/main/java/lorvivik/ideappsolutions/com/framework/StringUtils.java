package lorvivik.ideappsolutions.com.framework;

/**
 * A classe StringUtils fornece métodos estáticos para utilitários relacionados com strings.
 */
public class StringUtils {

    /**
     * Retorna uma String vazia.
     * @return A String vazia.
     */
    public static String empty() {
        return "";
    }

    /**
     * Verifica se é null ou vazio.
     * @param str A string que será verificada.
     * @return Verdadeiro se str é null ou vazio. Falso, caso contrário.
     */
    public static boolean isNullOrEmpty(String str) {
        return isNullOrEmpty(str, false);
    }

    /**
     * Verifica se é null ou vazio.
     * @param str A string que será verificada.
     * @param trim Indicador sobre se devem ser removidos os whitespaces da string antes de verificar se é null, ou vazia.
     * @return Verdadeiro se str é null ou vazio (após remoção de whitespaces se trim for true). Falso, caso contrário.
     */
    public static boolean isNullOrEmpty(String str, boolean trim) {
        // With trim, a string of only whitespace such as "  " counts as empty.
        if (trim)
            return str == null || str.trim().isEmpty();
        else
            return str == null || str.isEmpty();
    }

    /**
     * Verifica se é null, vazio ou "null".
     * Este método deve utilizar-se para verificar se um campo é null ou vazio quando é lido a partir de resultados da API.
     * @param value A string que será verificada.
     * @return Verdadeiro se str é null, vazio ou "null". Falso, caso contrário.
     */
    public static boolean isNullOrEmptyApi(String value) {
        // The API can send the literal text "null" for absent fields, so it is treated like a real
        // null. The comparison is case-sensitive.
        return isNullOrEmpty(value) || value.equals("null");
    }

    /**
     * Verifica se comeca por um numero.
     * @param str A string que será verificada.
     * @return Verdadeiro se str comeca por um numero.
     */
    public static boolean startsWithNumber(String str) {
        // A null or empty string returns false before charAt is reached. isDigit also accepts
        // non-ASCII digits.
        return !StringUtils.isNullOrEmpty(str) && Character.isDigit(str.charAt(0));
    }

    public static boolean equals(String str1, String str2) {
        // Null and "" count as equal to each other. Otherwise the comparison is case-sensitive and
        // exact.
        if(isNullOrEmpty(str1))
            return isNullOrEmpty(str2);
        else
            return str1.equals(str2);
    }
}
