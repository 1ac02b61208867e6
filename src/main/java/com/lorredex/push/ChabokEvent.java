/*
 * Holds an event's optional revenue, currency and custom JSON data. Constructors and setters check
 * their input before storing it. A negative revenue is logged and leaves the fields as they were,
 * and so is a null or empty currency in the two-argument form. Revenue therefore stays null when a
 * constructor's values fail.
 */
package com.lorredex.push;

import android.os.Bundle;

import org.json.JSONObject;

public class ChabokEvent {
    protected Double revenue;
    protected String currency;
    protected JSONObject data;

    public ChabokEvent(double revenue) {
        setRevenue(revenue);
    }

    public ChabokEvent(double revenue, String currency) {
        setRevenue(revenue, currency);
    }

    public void setRevenue (double revenue) {
        if (!checkRevenue(revenue))
            return;

        this.revenue = revenue;
    }

    /**
     * Revenue and currency are stored together only when both pass. A valid amount with an empty
     * currency keeps neither.
     */
    public void setRevenue (double revenue, String currency) {
        if (!checkRevenue(revenue))
            return;
        if (!checkCurrency(currency))
            return;

        this.revenue = revenue;
        this.currency = currency;
    }

    /* Use this to add any custom data along with event
    * In order to have a pre-defined JSON data you can safely pass a Bundle object to convert it to Json
    * */
    public void setData(JSONObject data) {
        this.data = data;
    }
    public void setData(Bundle data) {
        // A null Bundle sets data to null.
        this.data = BundleConverter.toJson(data);
    }

    private boolean checkRevenue(Double revenue) {
        if (revenue == null) {
            AdpLogger.e(AdpLogger.TAG, "Amount is null");
            return false;
        } else if (revenue < 0) {
            AdpLogger.e(AdpLogger.TAG, "Invalid amount " + revenue);
            return false;
        }
        return true;
    }

    private boolean checkCurrency(String currency) {
        if (currency == null) {
            AdpLogger.e(AdpLogger.TAG, "Currency must be set with revenue");
            return false;
        } else if (currency.equals("")) {
            AdpLogger.e(AdpLogger.TAG, "Currency is empty");
            return false;
        }
        return true;
    }
}
