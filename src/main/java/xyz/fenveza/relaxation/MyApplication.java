/*
 * Process-wide holder. onCreate publishes the instance for static access and initialises Hawk
 * storage and the Facebook SDK. The object also keeps the logged-in user and one lazily created
 * Google billing helper. A call to getInstance before onCreate returns null.
 */
package xyz.fenveza.relaxation;

import android.app.Application;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;

import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.purchase.GoogleBillingClientLifecycle;

public class MyApplication extends Application {

    /**
     * Set in onCreate. Static helpers such as DeviceData reach a Context through it.
     */
    private static MyApplication instance;
    private User user;
    private GoogleBillingClientLifecycle billingClientLifecycle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
        FacebookSdk.sdkInitialize(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Amazon devices (Fire TV, Fire tablets) buy through Amazon's store instead of Google Play.
     */
    public static boolean isFire() {
        // The comparison ignores case, so "amazon" or "AMAZON" also count.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public GoogleBillingClientLifecycle getBillingClientLifecycle() {
        // Created on first use and reused afterwards, so every caller shares one purchases
        // LiveData.
        if (billingClientLifecycle == null) {
            billingClientLifecycle = new GoogleBillingClientLifecycle(this);
        }
        return billingClientLifecycle;
    }
}
