/*
 * Spinner adapter that shows each Language as a row with an image loaded by Glide and the language
 * name. The same row layout serves both the closed spinner and its drop-down list. The list passed
 * in is held both by ArrayAdapter and in the languages field, so fillLanguages can append the API
 * result to that one list and then notify the spinner.
 */
package lorvivik.ideappsolutions.com.ui.languages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.LanguageApi;
import lorvivik.ideappsolutions.com.models.Language;

public class LanguageSpinnerAdapter extends ArrayAdapter<Language> {

    private ArrayList<Language> languages;
    private Context context;

    public LanguageSpinnerAdapter(Context context, ArrayList<Language> languages) {
        super(context, R.layout.language_spinner_item, languages);

        setDropDownViewResource(R.layout.language_spinner_item);

        this.context = context;
        this.languages = languages;
    }

    /**
     * Appends the languages returned by LanguageApi.index to the current list, so calling this
     * twice adds the entries twice. On failure the list is left as it was and a localized error
     * text goes to the listener, which may be null.
     */
    public void fillLanguages(CompletionListener listener) {
        LanguageApi.index((success, languages) -> {

            String errorMessage = null;
            if(success)
            {
                this.languages.addAll(languages);
                notifyDataSetChanged();
            }
            else
            {
                errorMessage = context.getString(R.string.language_spinner_adapter_load_error);
            }

            if(listener != null)
            {
                listener.onComplete(success, errorMessage);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView( position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    /**
     * Serves both the closed view and the drop-down rows. A row is inflated from the item layout
     * and then bound to the language at this position.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View row = inflater.inflate(R.layout.language_spinner_item, parent, false);

        // Position indexes the languages field, which is the same list the ArrayAdapter was built
        // on, so positions stay in step with the adapter count.
        Language language = languages.get(position);

        ImageView imageLanguage = row.findViewById(R.id.language_image);
        // Glide loads the image from the language's URL into the row's image view.
        Glide.with(context).load(language.image_url).into(imageLanguage);

        TextView languageText = row.findViewById(R.id.language_text);
        languageText.setText(language.name);

        return row;
    }
}
