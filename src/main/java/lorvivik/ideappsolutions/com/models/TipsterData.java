package lorvivik.ideappsolutions.com.models;

import com.google.firebase.database.DataSnapshot;

import lorvivik.ideappsolutions.com.framework.FbDb;

/**
 * Esta clase contiene datos referentes a un Tipster que son propios de la aplicación.
 */
public class TipsterData {
    public int id;
    public boolean isPremium;

    public TipsterData() { }

    /**
     * Missing children fall back to id 0 and isPremium false instead of failing.
     */
    public TipsterData(DataSnapshot snapshot) {
        id = FbDb.getChildValueOrDefaultInt(snapshot, "id", 0);
        isPremium = FbDb.getChildValueOrDefaultBoolean(snapshot, "isPremium", false);
    }
}
