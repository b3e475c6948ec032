/*
 * Represents a betting pick with its event, odds, stake, result status and tipster. It is built
 * either from a JSON object or from a Firebase snapshot, and the two constructors read different
 * keys. JSON supplies the created and event dates as ISO strings parsed in the app timezone, while
 * the snapshot holds them as milliseconds. Status is stored as a PickStatus ordinal and read back
 * through getPickStatusEnum.
 */
package lorvivik.ideappsolutions.com.models;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.FbDb;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class Pick implements Serializable {

    public enum PickStatus {
        UNKNOWN,
        PENDING,
        WON,
        LOST,
        NULL,
    }

    public String argument;
    public String locale;

    public String bookie;
    public Integer bookieId;
    public String bookieAffiliationLink;
    public String bookieImage;

    public String competition;
    public long date; // date pick was created
    public long eventDate; // date of the event attached to the pick

    public String event;
    public int id;
    public String image;
    public String odds;
    public String pick;
    public String profit;
    public String stake;
    /**
     * Ordinal of PickStatus; both constructors read it from the state key.
     */
    public Integer status;

    /**
     * Only the snapshot constructor sets this and bookieId; each stays null when the source has no
     * value.
     */
    public Boolean isLive;

    public UserData tipster;

    /**
     * Neither constructor sets this, so it starts false.
     */
    public boolean isUnlocked;


    public Pick() {}

    /**
     * Absent string keys read as empty strings, and locale falls back to es. bookieId, bookieImage
     * and isLive stay null.
     */
    public Pick(JSONObject o) {
        // id and status arrive as strings and go through Numero.parseInt, with 0 and the PENDING
        // ordinal as their fallbacks.
        id = Numero.parseInt(o.optString("id"), 0);
        argument = o.optString("argument");
        locale = o.optString("locale", "es");
        bookie = o.optString("bookie");
        competition = o.optString("competition");
        event = o.optString("event");
        image = o.optString("image");
        odds = o.optString("odds", StringUtils.empty());
        pick = o.optString("pick");
        profit = o.optString("profit", StringUtils.empty());
        stake = o.optString("stake", StringUtils.empty());
        status = Numero.parseInt(o.optString("state"), PickStatus.PENDING.ordinal());
        bookieAffiliationLink = o.optString("bookieAffiliationLink");

        String timezone = App.getTimezoneId();

        // The JSON key createdDate fills date, and the key date fills eventDate. A date that fails
        // to parse leaves its field at 0.
        Date createdDate = Fecha.parseDateTimeISOString(o.optString("createdDate"), timezone);
        if (createdDate != null) {
            this.date = Fecha.toMilliseconds(createdDate);
        }
        Date eventDate = Fecha.parseDateTimeISOString(o.optString("date"), timezone);
        if (eventDate != null) {
            this.eventDate = Fecha.toMilliseconds(eventDate);
        }

        // Only sport color, sport id, sport image and uid come from JSON; the tipster's name,
        // alias and image stay unset.
        UserData tipster = new UserData();
        tipster.sportColor = o.optString("tipsterSportColor", StringUtils.empty());
        tipster.sportId = o.optInt("tipsterSportId", 0);
        tipster.sportImage = o.optString("tipsterSportImage");
        tipster.uid = o.optString("tipsterUID");
        this.tipster = tipster;

    }

    /**
     * A null status or an ordinal past the last constant gives PENDING, so 2 gives WON and 7 gives
     * PENDING.
     */
    public PickStatus getPickStatusEnum() {
        PickStatus[] values = PickStatus.values();
        return status != null && status.intValue() < values.length ? values[status.intValue()] : PickStatus.PENDING;
    }



    /**
     * Here date and eventDate are read as milliseconds under their own keys. Missing strings stay
     * null, and a missing state becomes the PENDING ordinal.
     */
    public Pick(DataSnapshot snapshot) {
        argument = FbDb.getChildValueOrDefaultString(snapshot, "argument", null);
        locale = FbDb.getChildValueOrDefaultString(snapshot, "locale", "es");
        bookie = FbDb.getChildValueOrDefaultString(snapshot, "bookie", null);
        competition = FbDb.getChildValueOrDefaultString(snapshot, "competition", null);
        date = FbDb.getChildValueOrDefaultLong(snapshot, "date", 0L);
        event = FbDb.getChildValueOrDefaultString(snapshot, "event", null);
        eventDate = FbDb.getChildValueOrDefaultLong(snapshot, "eventDate", 0L);
        id = FbDb.getChildValueOrDefaultInt(snapshot, "id", 0);
        image = FbDb.getChildValueOrDefaultString(snapshot, "image", null);
        odds = FbDb.getChildValueOrDefaultString(snapshot, "odds", null);
        pick = FbDb.getChildValueOrDefaultString(snapshot, "pick", null);
        profit = FbDb.getChildValueOrDefaultString(snapshot, "profit", null);
        stake = FbDb.getChildValueOrDefaultString(snapshot, "stake", null);
        status = FbDb.getChildValueOrDefaultInt(snapshot, "state", PickStatus.PENDING.ordinal());

        isLive = FbDb.getChildValueOrDefaultBoolean(snapshot, "isLive", null);
        bookieId = FbDb.getChildValueOrDefaultInt(snapshot, "bookieId", null);

        UserData tipster = new UserData();
        // The snapshot carries fuller tipster data than JSON does, including alias, image and
        // name.
        tipster.alias = FbDb.getChildValueOrDefaultString(snapshot,"tipsterAlias",null);
        tipster.image = FbDb.getChildValueOrDefaultString(snapshot,"tipsterImage",null);
        tipster.name = FbDb.getChildValueOrDefaultString(snapshot,"tipsterName",null);
        tipster.sportColor = FbDb.getChildValueOrDefaultString(snapshot,"tipsterSportColor",null);
        tipster.sportId = FbDb.getChildValueOrDefaultInt(snapshot,"tipsterSportId",0);
        tipster.sportImage = FbDb.getChildValueOrDefaultString(snapshot,"tipsterSportImage",null);
        tipster.uid = FbDb.getChildValueOrDefaultString(snapshot,"tipsterUID",null);
        this.tipster = tipster;
    }
}
