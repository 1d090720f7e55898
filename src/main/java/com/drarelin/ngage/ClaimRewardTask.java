/*
 * Claims one reward as a Runnable: it sends a hashed claimreward request for the reward id, and on
 * success marks that reward slot claimed and shows a confirmation dialog through the engagement
 * UI. Any exception is only logged.
 */
package com.drarelin.ngage;

import org.json.JSONObject;

final class ClaimRewardTask implements Runnable {
   final EngageClient owner;
   private final int rewardId;
   private final int slotIndex;

   ClaimRewardTask(EngageClient owner, int rewardId, int slotIndex) {
      this.owner = owner;
      this.rewardId = rewardId;
      this.slotIndex = slotIndex;
   }

   @Override
   public final void run() {
      try {
         // The server checks this hash of app id, device id and reward id
         String authHash = EngageClient.sha1Hex(String.valueOf(this.owner.sdk.appId) + this.owner.sdk.openUdid + this.rewardId + "enGageToNum1");
         String query = this.owner.getDeviceIdentifiers() + "/reward_id/" + this.rewardId + "/auth_hash/" + authHash;
         String response = this.owner.requestApi("claimreward", query);
         JSONObject result = (new JSONObject(response)).getJSONObject("result");
         // Any value other than 1 leaves the slot unclaimed and shows nothing.
         if (result.getInt("success") != 1) {
            return;
         }

         // slotIndex must lie within owner.rewards; an out-of-range index throws and is caught
         // below, so no dialog appears.
         this.owner.rewards[this.slotIndex].claimed = 1;
         Engagement engagement = this.owner.sdk.engagement;
         engagement.dialogMode = 3;
         // The text is wrapped before the state change so the dialog has its lines when it is
         // shown.
         engagement.wrapText(engagement.dialogTextPaint, "Claim successful.\n\n Return to the app to receive your reward.");
         engagement.setState(engagement.STATE_DIALOG);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
