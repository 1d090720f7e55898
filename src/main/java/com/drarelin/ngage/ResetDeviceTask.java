/*
 * Runnable that sends the resetdevice request with the device identifiers and, once the reply
 * parses as JSON with a result object, ends the whole process through System.exit.
 */
package com.drarelin.ngage;

import org.json.JSONObject;

final class ResetDeviceTask implements Runnable {
    
    final EngageClient client;
    
    ResetDeviceTask(EngageClient client) {
        this.client = client;
    }
    
    @Override
    public final void run() {
        String extraParams=client.getDeviceIdentifiers();
        try {
            new JSONObject(client.requestApi("resetdevice", extraParams)).getJSONObject("result");
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
