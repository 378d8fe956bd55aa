/*
 * Gson target for a campaign reply: the SerializedName annotations map the JSON keys onto the
 * public fields.
 */
package com.soldelia.ebokus.model;

import com.google.gson.annotations.SerializedName;

public class CampaignResponse {

    @SerializedName("notification_text")
    public String notificationText;

    @SerializedName("notification_link")
    public String notificationUrl;

    @SuppressWarnings("unused")
    @SerializedName("exhibition")
    public boolean exhibitionDeprecated;

}
