/*
 * Maps a user record between JSON field names and Java fields through Gson's SerializedName keys,
 * and saves it through PrefManager. storeUser writes the whole object as JSON under "pref_user"
 * plus several flat keys derived from it, but getFromPref reads back only the JSON. The flat keys
 * are therefore copies that other readers use directly. Subscription status is found by looking up
 * platformPay in the sub_statuses map.
 */
package xyz.fenveza.relaxation.entity.relax_app_model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import xyz.fenveza.relaxation.Provider.PrefManager;

public class User {

    public void setUhd(int uhd) {
        this.uhd = uhd;
    }

    public int getUhd()
    {
        return uhd;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public int getPaid()
    {
        return paid;
    }

    public void setLastName(String last_name) {
        this.lastName = last_name;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getDays()
    {
        return days;
    }



    public void setId(int id) {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }



    public void setStripeId(String stripe_id) {
        this.stripeId = stripe_id;
    }

    public String getStripeId()
    {
        return stripeId;
    }

    @SerializedName("uhd")
    private int uhd;

    @SerializedName("name")
    private String name = "";

    @SerializedName("paid")
    private int paid;

    @SerializedName("last_name")
    private String lastName = "";

    @SerializedName("days")
    private int days;

    @SerializedName("id")
    private int id;

    @SerializedName("email")
    private String email;

    @SerializedName("stripe_id")
    private String stripeId;

    @SerializedName("hash_id")
    private int hashId;

    /**
     * Formatted as a date by FireBillingActivity.showPaidInfo when the paid summary is shown.
     */
    @SerializedName("active_to")
    private long activeTo;

    @SerializedName("licence_period")
    private String licencePeriod;

    @SerializedName("platform_pay")
    private String platformPay;

    @SerializedName("canceled")
    private int canceled;

    /**
     * Keyed by payment platform name; getSubsStatus picks the entry whose key equals platformPay.
     */
    @SerializedName("sub_statuses")
    private Map<String, String> subscriptionStatus;



    /**
     * Rebuilds the user only from the JSON under "pref_user"; the flat keys written by storeUser
     * are not consulted.
     */
    public static User getFromPref(PrefManager prf) {
        String userdata = prf.getString("pref_user");
        return new Gson().fromJson(
                userdata,
                User.class);
    }

    public static void storeUser(PrefManager prf, User user) {
        // A null user clears only the "pref_user" JSON, so flat keys such as "LOGGED" and
        // "SUBSCRIBED" keep their earlier values.
        if (user == null) {
            prf.remove("pref_user");
            return;
        }
        prf.setString("pref_user", new Gson().toJson(user));
        prf.setString("ID_USER", String.valueOf(user.getId()));
        // "SALT_USER" and "USER_EMAIL" both receive the email.
        prf.setString("SALT_USER", user.getEmail());
        prf.setString("NAME_USER", user.getName());
        prf.setString("USERN_USER", user.getLastName());
        prf.setString("USER_EMAIL", user.getEmail());
        prf.setString("LOGGED", "TRUE");
        // Background play and "SUBSCRIBED" both follow paid > 0: paid 1 gives true and "TRUE",
        // while paid 0 or below gives false and "FALSE".
        prf.setBoolean("pref_bg_play", user.getPaid() > 0);
        prf.setInt("UHD", user.getUhd());
        prf.setString("SUBSCRIBED", user.getPaid() <= 0 ? "FALSE" : "TRUE");
    }

    @Override
    public String toString() {
        // Covers only the first eight fields; hashId, activeTo and the subscription fields are
        // left out.
        return
                "User{" +
                        "uhd = '" + uhd + '\'' +
                        ",name = '" + name + '\'' +
                        ",paid = '" + paid + '\'' +
                        ",last_name = '" + lastName + '\'' +
                        ",days = '" + days + '\'' +
                        ",id = '" + id + '\'' +
                        ",email = '" + email + '\'' +
                        ",stripe_id = '" + stripeId + '\'' +
                        "}";
    }

    public int getHashId() {
        return hashId;
    }

    public long getActiveTo() {
        return activeTo;
    }

    public void setActiveTo(long date) {
        activeTo = date;
    }

    public String getLicencePeriod() {
        return licencePeriod;
    }

    public String getPlatformPay() {
        return platformPay;
    }

    public int getCanceled() {
        return canceled;
    }

    public Map<String, String> getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public String getSubsStatus() {
        return getSubscriptionStatus().get(platformPay);
    }

    /**
     * True only for ON_HOLD, CANCELED or RECOVERED under the current platform. For example,
     * platformPay "Amazon" with a map of {"Amazon": "ON_HOLD"} gives true, while a platform with
     * no entry yields null and so false.
     */
    public boolean hasValidSubsStatus() {
        return getSubsStatus() != null && (ON_HOLD.equals(getSubsStatus()) || CANCELED.equals(getSubsStatus()) || RECOVERED.equals(getSubsStatus()));
    }

    public static final String ON_HOLD = "ON_HOLD";
    public static String CANCELED = "CANCELED";
    public static final String RECOVERED = "RECOVERED";
}
