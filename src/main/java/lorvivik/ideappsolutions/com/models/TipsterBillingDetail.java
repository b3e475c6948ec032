/*
 * Plain holder for a tipster's billing and bank details. provinceId and bankCountryId are boxed
 * Integers, so they can be null, unlike countryId.
 */
package lorvivik.ideappsolutions.com.models;

public class TipsterBillingDetail {
    public int id;
    public int tipsterId;
    public Integer provinceId;
    public Integer bankCountryId;
    public String provinceName;
    public int countryId;
    public String name;
    public String surname;
    public String address;
    public String address2;
    public String city;
    public String zipCode;
    public String nif;
    public String bankName;
    public String iban;
    public String bicSwift;
}
