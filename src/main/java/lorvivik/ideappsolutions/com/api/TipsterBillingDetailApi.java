/*
 * Loads and saves a tipster's billing details through the tipster-billing-detail endpoint, using
 * the authenticated HTTP helper for both calls. index sends a GET and turns the body's countries,
 * provinces and billing record into an IndexResult, which gives callers the lookup lists and the
 * current values together. invoke posts a TipsterBillingDetail back to the same URL as form
 * parameters. Both methods return at once and report later through their listener, and no state is
 * kept between calls. Which province and bank fields invoke sends depends on whether the country
 * ids equal Country.SPAIN_COUNTRY_ID.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Country;
import lorvivik.ideappsolutions.com.models.Province;
import lorvivik.ideappsolutions.com.models.TipsterBillingDetail;

public class TipsterBillingDetailApi {
    /**
     * Receives the outcome of index: success is false when the request fails or the body cannot be
     * parsed, and result is null in those cases and also when the body is an empty object.
     */
    public interface IndexListener {
        void onComplete(boolean success, IndexResult result);
    }

    /**
     * Holder filled by index: the two lookup lists plus the billing record, each built field by
     * field from the response JSON.
     */
    public static class IndexResult {
        public ArrayList<Country> countries;
        public ArrayList<Province> provinces;
        public TipsterBillingDetail tipsterBillingDetail;
    }

    /**
     * Requests the billing data and parses it in the callback; listener is called exactly once and
     * must not be null, since it is invoked without a check.
     */
    public static void index(IndexListener listener) {
        String url = App.buildApiUrl("tipster-billing-detail", null);
        HttpAuth.get(url, new Http.HttpListener() {
            @Override
            public void onCompleted(boolean success, JSONObject response) {
                // Stays null unless parsing runs to the end, so failed or empty responses deliver
                // null.
                IndexResult result = null;
                if (success) {
                    try {
                        // An empty JSON object skips parsing entirely, and the listener then gets
                        // success true with a null result.
                        if (response.length() > 0) {
                            JSONArray countries = response.getJSONArray("countries");
                            JSONArray provinces = response.getJSONArray("provinces");
                            // A JSON null for the record is mapped to Java null rather than read
                            // with getJSONObject.
                            JSONObject tipsterBillingDetail = response.isNull("tipster_billing_detail") ? null : response.getJSONObject("tipster_billing_detail");

                            result = new IndexResult();

                            result.countries = new ArrayList<Country>();
                            for (int i = 0; i < countries.length(); i++) {
                                JSONObject countryJson = countries.getJSONObject(i);
                                Country country = new Country();
                                country.id = countryJson.getInt("id");
                                country.name = countryJson.getString("name");
                                result.countries.add(country);
                            }

                            result.provinces = new ArrayList<Province>();
                            for (int i = 0; i < provinces.length(); i++) {
                                JSONObject provinceJson = provinces.getJSONObject(i);
                                Province province = new Province();
                                province.id = provinceJson.getInt("id");
                                province.name = provinceJson.getString("name");
                                result.provinces.add(province);
                            }

                            // The presence of id picks the branch: with id the full stored record
                            // is read, optional fields going through JsonUtils while the rest use
                            // get calls that throw when absent; without id only tipster_id, name,
                            // country_id and bank_country_id are read.
                            if (tipsterBillingDetail.has("id")) {
                                result.tipsterBillingDetail = new TipsterBillingDetail();
                                result.tipsterBillingDetail.id = tipsterBillingDetail.getInt("id");
                                result.tipsterBillingDetail.tipsterId = tipsterBillingDetail.getInt("tipster_id");
                                result.tipsterBillingDetail.name = tipsterBillingDetail.getString("name");
                                result.tipsterBillingDetail.surname = tipsterBillingDetail.getString("surname");
                                result.tipsterBillingDetail.nif = tipsterBillingDetail.getString("nif");
                                result.tipsterBillingDetail.countryId = tipsterBillingDetail.getInt("country_id");
                                result.tipsterBillingDetail.provinceId = JsonUtils.optInt(tipsterBillingDetail, "province_id");
                                result.tipsterBillingDetail.provinceName = tipsterBillingDetail.getString("province_name");
                                result.tipsterBillingDetail.zipCode = tipsterBillingDetail.getString("zip_code");
                                result.tipsterBillingDetail.city = tipsterBillingDetail.getString("city");
                                result.tipsterBillingDetail.address = tipsterBillingDetail.getString("address");
                                result.tipsterBillingDetail.address2 = JsonUtils.optString(tipsterBillingDetail, "address2");
                                result.tipsterBillingDetail.iban = tipsterBillingDetail.getString("iban");
                                result.tipsterBillingDetail.bicSwift = JsonUtils.optString(tipsterBillingDetail, "bic_swift");
                                result.tipsterBillingDetail.bankName = JsonUtils.optString(tipsterBillingDetail, "bank_name");
                                result.tipsterBillingDetail.bankCountryId = JsonUtils.optInt(tipsterBillingDetail, "bank_country_id");
                            } else {
                                // The id and every other field keep whatever a new
                                // TipsterBillingDetail starts with.
                                result.tipsterBillingDetail = new TipsterBillingDetail();
                                result.tipsterBillingDetail.tipsterId = tipsterBillingDetail.getInt("tipster_id");
                                result.tipsterBillingDetail.name = tipsterBillingDetail.getString("name");
                                result.tipsterBillingDetail.countryId = tipsterBillingDetail.getInt("country_id");
                                result.tipsterBillingDetail.bankCountryId = JsonUtils.optInt(tipsterBillingDetail, "bank_country_id");
                            }
                        }
                    } catch (JSONException e) {
                        // Any missing or mistyped required key lands here; the result is dropped
                        // and success forced to false, so callers never receive a partly built
                        // result.
                        e.printStackTrace();
                        result = null;
                        success = false;
                    }
                }
                listener.onComplete(success, result);
            }
        });
    }

    /**
     * Posts the record as form fields to the same URL index reads from; numeric ids are sent as
     * decimal strings, e.g. a countryId of 7 becomes "7".
     */
    public static void invoke(TipsterBillingDetail tipsterBillingDetail, CompletionListener listener) {
        String url = App.buildApiUrl("tipster-billing-detail", null);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", tipsterBillingDetail.name);
        params.put("surname", tipsterBillingDetail.surname);
        params.put("nif", tipsterBillingDetail.nif);
        params.put("country_id", String.valueOf(tipsterBillingDetail.countryId));
        params.put("zip_code", tipsterBillingDetail.zipCode);
        params.put("city", tipsterBillingDetail.city);
        params.put("address", tipsterBillingDetail.address);
        params.put("address2", tipsterBillingDetail.address2);
        params.put("iban", tipsterBillingDetail.iban);
        params.put("bank_country_id", String.valueOf(tipsterBillingDetail.bankCountryId));

        // A country equal to SPAIN_COUNTRY_ID sends a province id from the province list, any
        // other country sends the free-text province name; only one of the two keys is ever sent.
        if (tipsterBillingDetail.countryId == Country.SPAIN_COUNTRY_ID) {
            params.put("province_id", String.valueOf(tipsterBillingDetail.provinceId));
        } else {
            params.put("province_name", tipsterBillingDetail.provinceName);
        }
        // bic_swift and bank_name go only with a bank country other than SPAIN_COUNTRY_ID: a
        // bankCountryId equal to it sends neither, any other value sends both.
        if (tipsterBillingDetail.bankCountryId != Country.SPAIN_COUNTRY_ID) {
            params.put("bic_swift", tipsterBillingDetail.bicSwift);
            params.put("bank_name", tipsterBillingDetail.bankName);
        }
        // When the body has a success flag it replaces the transport result, so an HTTP success
        // whose body says {"success":false} reports false with its errorMessage; a null listener
        // drops the outcome.
        HttpAuth.post(url, params, (success, response) -> {
            if (listener != null) {
                String errorMessage = null;
                if (response != null) {
                    errorMessage = JsonUtils.optString(response, "errorMessage");
                    success = response.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }
}
