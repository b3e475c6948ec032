/*
 * Models a price offer as a plan, a quantity, an amount and an id, and turns the quantity and plan
 * into display text. Each of the four static builders maps every plan except UNKNOWN to a
 * localized string from the given Resources, one builder per grammatical form: general, singular,
 * plural, and a plural for five or more. quantityAndPlanDescription picks one of those maps from
 * the quantity and puts the number in front when it applies.
 */
package lorvivik.ideappsolutions.com.models;

import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;

public class Price {
    public PricePlan plan;
    public int quantity;
    public double price;
    public int id;

    /**
     * Gson reads and writes each plan as the string in its SerializedName, so a JSON value "4"
     * becomes MENSUAL.
     */
    public enum PricePlan {
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") PAGO_UNICO,
        @SerializedName("2") DIARIO,
        @SerializedName("3") SEMANAL,
        @SerializedName("4") MENSUAL,
        @SerializedName("5") ANUAL,
        @SerializedName("6") PACK_APUESTAS,
    }

    /**
     * Builds a new map on every call, reading each string from resources. UNKNOWN has no entry, so
     * get returns null for it. quantityAndPlanDescription does not use this map.
     */
    public static HashMap<PricePlan, String> planDescriptions(Resources resources) {
        HashMap<PricePlan, String> planDescriptions = new HashMap<>();
        planDescriptions.put(PricePlan.PAGO_UNICO,
                resources.getString(R.string.price_plan_description_unique));
        planDescriptions.put(PricePlan.DIARIO,
                resources.getString(R.string.price_plan_description_daily));
        planDescriptions.put(PricePlan.SEMANAL,
                resources.getString(R.string.price_plan_description_weekly));
        planDescriptions.put(PricePlan.MENSUAL,
                resources.getString(R.string.price_plan_description_monthly));
        planDescriptions.put(PricePlan.ANUAL,
                resources.getString(R.string.price_plan_description_annual));
        planDescriptions.put(PricePlan.PACK_APUESTAS,
                resources.getString(R.string.price_plan_description_picks_pack));
        return planDescriptions;
    }

    /**
     * Singular forms, which quantityAndPlanDescription chooses when quantity is exactly 1.
     */
    public static HashMap<PricePlan, String> planDescriptionsSingular(Resources resources) {
        HashMap<PricePlan, String> planDescriptions = new HashMap<>();
        planDescriptions.put(PricePlan.PAGO_UNICO,
                resources.getString(R.string.price_plan_description_singular_unique));
        planDescriptions.put(PricePlan.DIARIO,
                resources.getString(R.string.price_plan_description_singular_daily));
        planDescriptions.put(PricePlan.SEMANAL,
                resources.getString(R.string.price_plan_description_singular_weekly));
        planDescriptions.put(PricePlan.MENSUAL,
                resources.getString(R.string.price_plan_description_singular_monthly));
        planDescriptions.put(PricePlan.ANUAL,
                resources.getString(R.string.price_plan_description_singular_annual));
        planDescriptions.put(PricePlan.PACK_APUESTAS,
                resources.getString(R.string.price_plan_description_singular_picks_pack));
        return planDescriptions;
    }

    /**
     * Plural forms. These are used for quantities other than 1 that are below 5, including 0 and
     * negatives, and for any pack quantity other than 1.
     */
    public static HashMap<PricePlan, String> planDescriptionsPlural(Resources resources) {
        HashMap<PricePlan, String> planDescriptions = new HashMap<>();
        planDescriptions.put(PricePlan.PAGO_UNICO,
                resources.getString(R.string.price_plan_description_plural_unique));
        planDescriptions.put(PricePlan.DIARIO,
                resources.getString(R.string.price_plan_description_plural_daily));
        planDescriptions.put(PricePlan.SEMANAL,
                resources.getString(R.string.price_plan_description_plural_weekly));
        planDescriptions.put(PricePlan.MENSUAL,
                resources.getString(R.string.price_plan_description_plural_monthly));
        planDescriptions.put(PricePlan.ANUAL,
                resources.getString(R.string.price_plan_description_plural_annual));
        planDescriptions.put(PricePlan.PACK_APUESTAS,
                resources.getString(R.string.price_plan_description_plural_picks_pack));
        return planDescriptions;
    }

    /**
     * Forms for quantities of 5 or more. PACK_APUESTAS never reaches this map.
     */
    public static HashMap<PricePlan, String> planDescriptionsPlural5(Resources resources) {
        HashMap<PricePlan, String> planDescriptions = new HashMap<>();
        planDescriptions.put(PricePlan.PAGO_UNICO,
                resources.getString(R.string.price_plan_description_plural_5_unique));
        planDescriptions.put(PricePlan.DIARIO,
                resources.getString(R.string.price_plan_description_plural_5_daily));
        planDescriptions.put(PricePlan.SEMANAL,
                resources.getString(R.string.price_plan_description_plural_5_weekly));
        planDescriptions.put(PricePlan.MENSUAL,
                resources.getString(R.string.price_plan_description_plural_5_monthly));
        planDescriptions.put(PricePlan.ANUAL,
                resources.getString(R.string.price_plan_description_plural_5_annual));
        planDescriptions.put(PricePlan.PACK_APUESTAS,
                resources.getString(R.string.price_plan_description_plural_5_picks_pack));
        return planDescriptions;
    }

    /**
     * Returns the plan text with the quantity in front where it applies, and rebuilds the chosen
     * map from resources on each call.
     */
    public String quantityAndPlanDescription(Resources resources) {
        // Packs always show the number and only use the singular and plural forms. Quantity 1
        // gives "1 " plus the singular text, and quantity 10 gives "10 " plus the plural text.
        if (this.plan == PricePlan.PACK_APUESTAS) {
            String result = this.quantity + " ";
            if (this.quantity == 1) {
                return result + planDescriptionsSingular(resources).get(this.plan);
            }
            return result + planDescriptionsPlural(resources).get(this.plan);
        }

        String result = "";
        // Other plans show the number only above 1, and never for PAGO_UNICO. A monthly plan with
        // quantity 1 is just the singular text, and PAGO_UNICO with quantity 3 is the plural text
        // alone.
        if (this.plan != PricePlan.PAGO_UNICO && this.quantity > 1) {
            result = this.quantity + " ";
        }
        if (this.quantity == 1) {
            return result + planDescriptionsSingular(resources).get(this.plan);
        } else if (this.quantity < 5) {
            return result + planDescriptionsPlural(resources).get(this.plan);
        } else {
            return result + planDescriptionsPlural5(resources).get(this.plan);
        }
    }
}
