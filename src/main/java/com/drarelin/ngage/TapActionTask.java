/*
 * Runnable that reports one tap on an action to the server off the calling thread. sendTapAsync
 * creates it, and run builds the path parameters and issues the tap request.
 */
package com.drarelin.ngage;

import org.json.JSONObject;

final class TapActionTask implements Runnable {
    
    final EngageClient client;
    private final int advertiserAppId;
    private final int campaignId;
    private final int achievementSetActionId;
    private final int actionTypeId;
    private final int actionId;
    private final int appExists;
    
    TapActionTask(EngageClient client, int advertiserAppId, int campaignId, int setActionId, int actionType, int actionId, int appExists) {
        this.client = client;
        this.advertiserAppId = advertiserAppId;
        this.campaignId = campaignId;
        this.achievementSetActionId = setActionId;
        this.actionTypeId = actionType;
        this.actionId = actionId;
        this.appExists = appExists;
    }
    
    @Override
    public final void run() {
        String extraParams=client.getDeviceIdentifiers() + "/advertiser_app_id/"+this.advertiserAppId+"/campaign_id/"+this.campaignId;
    	extraParams+= "/achievement_set_action_id/"+achievementSetActionId+"/action_type_id/"+actionTypeId+"/id/"+actionId+"/app_exists/"+appExists;
        try {
            // The reply is parsed only to check that it holds a result object; its content is
            // discarded, and a parse or network failure is only printed.
            new JSONObject(client.requestApi("tap", extraParams)).getJSONObject("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
