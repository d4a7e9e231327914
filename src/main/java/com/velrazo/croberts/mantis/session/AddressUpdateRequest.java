/*
 * Collects shipping fields through its setters, then `submit` builds a JSON body from them. The
 * body adds the current course key and either the signed-in account's credentials or the guest's
 * email, and is posted to the update-address/ endpoint. The reply's success flag decides whether
 * the listener gets `onSuccess` or `onError` with the reply's error text. The setters must be
 * called before `submit`, since the body is read from the fields at that moment.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;

import org.json.JSONObject;

/**
 * Send the current shipping info and serial number to the server to update for shipping.
 */
public class AddressUpdateRequest {

    /**
     * Used only as the log tag when building the body fails; the request itself goes out through
     * `ApiRequest.post`.
     */
    private String httpMethod = "PATCH";
    private String shipToName;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String email;
    private String serialNumber;

    public AddressUpdateRequest() {
    }


    /**
     * Submit the request and alert the listener with the result when complete.
     */
    public void submit(final AddressUpdateListener listener) {
        // With org.json, putting a null value removes the key, so any field whose setter was never
        // called is left out of the body.
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "android");
            json.put("ship_to_name", shipToName);
            json.put("address", address);
            json.put("city", city);
            json.put("state", state);
            json.put("zip_code", zipCode);
            json.put("serial_number", serialNumber);
            json.put("course_num",  Integer.toString(ChallengeManager.currentCourse().getKey()));

            Account account = Account.current();
            // Guests send -1 as user_pk and the email from `setEmail` in place of credentials; a
            // signed-in account never sends the email.
            if (!account.isGuest()) {
                json.put("user_pk", account.getUserPk());
                json.put("user_secret_key", account.getUserSecretKey());
            } else {
                json.put("user_pk", -1);
                json.put("email", email);
            }
        } catch (Exception e) {
            // A failure here is only logged, and the request is still posted with whatever keys
            // were added before the failure.
            Logger.logError(httpMethod, e.toString(), e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject json) {
                // A missing or non-boolean success key counts as failure, because `optBoolean`
                // defaults to false. `onError` then gets an empty string if the reply has no error
                // key.
                if (json.optBoolean("success")) {
                    // With a null listener the reply is read and dropped.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(json.optString("error"));
                    }
                }
            }
        };
        request.post("update-address/", json);
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setShipToName(String name) {
        this.shipToName = name;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Interface for alerting callers when the address update is complete.
     */
    public interface AddressUpdateListener {
        void onError(String message);

        void onSuccess();
    }

}
