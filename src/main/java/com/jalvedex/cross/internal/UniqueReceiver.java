/*
 * Forwards a received broadcast's extras: when either Config.reportUrl or Config.uniqueIdUrl is
 * empty it does nothing; otherwise it copies each extra into a JSON object, encodes the JSON text
 * with NetUtils.encode as the "data" parameter and hands it to UniqueSender, which sends it on its
 * own thread.
 */
package com.jalvedex.cross.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.NetUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UniqueReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(CommonUtils.isEmpty(Config.reportUrl) || CommonUtils.isEmpty(Config.uniqueIdUrl))
			return;
		HashMap params = new HashMap();
		JSONObject json = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
	        for (String key : bundle.keySet()) {
	             final Object value = bundle.get(key);
	             try {
	            	 // A key the JSON object rejects is logged and skipped; the other keys are
	            	 // still added.
	            	 json.put(key,value);
	             } catch (JSONException e) {
	            	 CommonUtils.logError(e,"json add error in unique receiver");
	             }
	        }
        }
        params.put("data", NetUtils.encode(json.toString()));
        (new UniqueSender(params)).start();
}
}
