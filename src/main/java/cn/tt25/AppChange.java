/*
 * Mirrors package install, removal and replacement broadcasts into the shared download table,
 * matching rows by package name. Removal sets the row's button status back to install. Addition
 * sets it to open and, if a matching row exists, pushes that row to the UI with percent 0 and
 * speed -2. Replacement is only logged.
 */
package cn.tt25;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AppChange extends BroadcastReceiver
{
	
	public final String Tag = "AppChange";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every broadcast is ignored until global.bInit is set, because the branches below use
		// global.db.
		if(false ==  global.bInit)
		{
			return;
		}
		
		String Text = null;
		String  packageName = intent.getData().getSchemeSpecificPart();
		ContentValues contentValue = new ContentValues();
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
		{
            Text = "PACKAGE_REMOVED: " + packageName;
			contentValue.put("buttonstatus", global.downloadstatus.install+"");
			global.db.UpdataEntry("tt", contentValue, "packageName=?", new String[]{packageName});
		}
        else if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
		{
            Text = "PACKAGE_ADDED: " + packageName;
			contentValue.put("buttonstatus", global.downloadstatus.open+"");
			global.db.UpdataEntry("tt", contentValue, "packageName=?", new String[]{packageName});
			JSONObject jsonSend = global.db.queryEntry("SELECT product_id,progress,totalsize,user_id,channel_id FROM tt WHERE packageName= ?", new String[]{packageName});
			Logger.d(Tag, "jsonSend"+jsonSend);
			// Only the first result row, under key "0", is used. If it is absent, the package has
			// no download row and no UI message is sent.
			if(false == jsonSend.isNull("0"))
			{
				UpdataUI(jsonSend, -2);
			}
			
		}
		else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
		{
            Text = "PACKAGE_REPLACED: " + packageName;
		}
        
		Logger.d(Tag, "onReceive called " + Text);

        
        
		
	}
	private void UpdataUI(JSONObject jsondata, int nSpeed)
	{
		
		try
		{
			JSONObject jsonSend = jsondata.getJSONObject("0");
			jsonSend.put("percent", "0");
			jsonSend.put("Speed", "" + nSpeed);
			Logger.d(Tag, "UpdataUI " +  jsonSend.toString());
			global.SendMessageToUI(3, jsonSend);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
}
