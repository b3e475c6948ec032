/*
 * Holds a user's profile and tipster data and can be built from Firebase Realtime Database
 * snapshots. The DataSnapshot constructor fills only basic profile fields (name, email, images,
 * alias and flags), while FromTipsterData fills only tipsterId and isPremium. Every other field
 * keeps its Java default until it is set elsewhere, and missing children fall back to the defaults
 * passed to the FbDb helpers.
 */
package lorvivik.ideappsolutions.com.models;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;

import lorvivik.ideappsolutions.com.framework.FbDb;

/**
 * Implements Serializable, so any field added here needs a serializable type or must be transient.
 */
public class UserData implements Serializable {
    public enum TipsterType {
        UNKNOWN,
        FREE,
        PREMIUM,
        MASTER,
    }

    public String uid;
    public int tipsterId;

    public TipsterType tipsterTypeId;
    /**
     * Boxed, so the premium type can be null when none is set.
     */
    public Integer tipsterPremiumTypeId;
    public String tipsterPremiumTypeDescription;
    public String tipsterPremiumTypeImage;
    /**
     * Kept separate from tipsterPremiumTypeId and tipsterPremiumTypeDescription above. Neither
     * construction path here sets either pair.
     */
    public String computedTipsterPremiumTypeDescription;
    public Integer computedTipsterPremiumTypeId;
    public boolean isPendingTipsterPremiumPromotion;
    public boolean showToastPromotedToPremium;
    public boolean showToastCanApplyToPremium;

    public int totalPicks;

    public int country_id;
    public boolean hasPublicProfile;
    public boolean isPremium;
    public boolean isPublishPastPicksEnabled;
    public String datetime_zone;
    public String translations_locale;

    public String telegramUrl;
    public String facebookUrl;
    public String twitterUrl;
    public String instagramUrl;

    public String serviceDescriptionPublishingTime;
    public String serviceDescriptionPicks;
    public String serviceDescriptionStake;
    public String serviceDescriptionMarket;
    public String serviceDescriptionService;
    public boolean communicationsConsent;
    public String biography;

    public String name;
    public String email;
    public String bannerImage;
    public String bannerColor;
    public double rating;
    public String image;
    public String alias;
    public double score;
    public double totalProfit;
    public double yield;
    public double winRate;
    public int sportId;
    public String sportName;
    public String sportImage;
    public String sportColor;

    public Pick.PickStatus[] pick_status;
    public boolean isTipster;
    public boolean isActive;
    public boolean isPublic;

    /**
     * Leaves every field at its default; FromTipsterData starts from this.
     */
    public UserData() {}

    /**
     * Missing strings become null and missing flags become false, which matches the field
     * defaults, so absent children look the same as unset fields.
     */
    public UserData(DataSnapshot userSnapshot) {
        this.bannerColor = FbDb.getChildValueOrDefaultString(userSnapshot, "bannerColor", null);
        this.bannerImage = FbDb.getChildValueOrDefaultString(userSnapshot, "bannerImage", null);
        this.email = FbDb.getChildValueOrDefaultString(userSnapshot, "email", null);
        this.image = FbDb.getChildValueOrDefaultString(userSnapshot, "image", null);
        this.name = FbDb.getChildValueOrDefaultString(userSnapshot, "name", null);
        this.isTipster = FbDb.getChildValueOrDefaultBoolean(userSnapshot, "isTipster", false);
        this.alias = FbDb.getChildValueOrDefaultString(userSnapshot, "alias", null);
        this.isActive = FbDb.getChildValueOrDefaultBoolean(userSnapshot, "isActive", false);
        this.isPublic = FbDb.getChildValueOrDefaultBoolean(userSnapshot, "isPublic", false);
    }

    /**
     * Reads the snapshot's "id" child into tipsterId, not uid. The result carries no profile
     * fields, so it is not interchangeable with an object built by the snapshot constructor.
     */
    public static UserData FromTipsterData(DataSnapshot userSnapshot) {
        UserData tipsterData = new UserData();
        tipsterData.tipsterId = FbDb.getChildValueOrDefaultInt(userSnapshot, "id", 0);
        tipsterData.isPremium = FbDb.getChildValueOrDefaultBoolean(userSnapshot, "isPremium", false);
        return tipsterData;
    }
}
