/*
 * On a Firebase token refresh, and only once a UID has been saved, sends the new tokens to the hub
 * right away if the network is up, otherwise flags them for a later update.
 */
package com.velravan.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velravan.model.Utils;
import com.velravan.utils.HubIntegrationClient;

public class FirebaseIDService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		final String appUID = HubIntegrationClient.getInstance().getSavedUID();
		if (!appUID.isEmpty())
		{
			if (Utils.isNetworkAvailable(getApplicationContext()))
			{
				HubIntegrationClient.getInstance().updateTokens();
			}
			else
			{
				HubIntegrationClient.getInstance().setShouldUpdateToken();
			}
		}
	}
}
