/*
 * Extends the Nordic DFU service so its progress notifications open NotificationActivity when
 * tapped.
 */
package com.velravan.services;

import android.app.Activity;

import com.velravan.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService
{
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return NotificationActivity.class;
	}

}
