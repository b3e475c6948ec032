package lorvivik.ideappsolutions.com.framework;

/**
 * A classe ObjectUtils fornece métodos estáticos para utilitários relacionados com objetos.
 */
public class ObjectUtils {

    /**
     * Retorna o valor fornecido ou o valor padrão se fornecido for null.
     * @param value O valor fornecido.
     * @param defaultValue O valor padrão.
     * @return value, ou defaultValue se value for null.
     */
    public static <T> T getValueOrDefault(T value, T defaultValue) {
        // Only null is replaced. An empty string or zero is returned as given.
        if (value == null)
            return defaultValue;
        return value;
    }
}
