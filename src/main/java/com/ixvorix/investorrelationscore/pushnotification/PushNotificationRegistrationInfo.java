/*
 * Immutable pair of a push registration id and the app version code it was stored under. Comparing
 * that version with the current one tells the caller when to register again.
 */
package com.ixvorix.investorrelationscore.pushnotification;

public class PushNotificationRegistrationInfo {

    private final String registrationId;
    private final int registeredVersion;

    public PushNotificationRegistrationInfo(String registrationId, int registeredVersion) {
        this.registrationId = registrationId;
        this.registeredVersion = registeredVersion;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public int getRegisteredVersion() {
        return registeredVersion;
    }

}
