package lorvivik.ideappsolutions.com.framework;

import android.widget.Spinner;

import java.util.List;

/**
 * A classe SpinnerUtils é uma utilidade que facilita as operações em componentes Spinner.
 */
public class SpinnerUtils {

    /**
     * Tenta selecionar um item na lista. Se não conseguir, seleciona a posição fornecida.
     * @param spinner O Spinner que se pretende manipular.
     * @param itemsList A lista onde será procurado o item.
     * @param value O item que se pretende selecionar.
     * @param defaultIndex A posição padrão para a qual se redireciona no caso de não ser possível efetuar a seleção do item.
     */
    public static <T> void selectItemOrDefault(Spinner spinner, List<T> itemsList, T value, Integer defaultIndex) {
        // The lookup uses equals, so T needs a value-based equals for a match. A null defaultIndex
        // leaves the current selection as it is when the item is not found.
        int valueIndex = itemsList.indexOf(value);
        if (valueIndex >= 0)
            spinner.setSelection(valueIndex);
        else if (defaultIndex != null)
            spinner.setSelection(defaultIndex);
    }
}
