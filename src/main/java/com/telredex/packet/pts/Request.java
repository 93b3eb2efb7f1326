/*
 * Builds a request from a server type plus string parameters and sends it off the calling thread.
 * request() starts a new thread that wraps the Request in a Packet and posts it to the URL
 * ServerList gives for serverType. It then hands the reply's data to the Handler in a Message
 * tagged with the caller's what code.
 */
package com.telredex.packet.pts;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.telredex.app.pts.network.PTSSession;
import com.telredex.app.pts.network.ServerList;

import java.util.HashMap;

public class Request {

	public static final String REQ_CATEGORY_ITEM_LIST_RECENT = "category_item_list_recent";
	public static final String REQ_DOWNLOAD_ITEM = "download_item";

	public static final String REQ_ITEM_DETAIL_INFO = "item_detail_info";
	public static final String REQ_UPDATE_DOWNLOAD_COUNT = "update_download_count";

	public String serverType;
	/**
	 * Callers fill this map before calling request(), since the worker thread reads it.
	 */
	public HashMap<String, String> params = new HashMap<String, String>();

	public Request(String sSvrType) {
		serverType = sSvrType;
	}

	public static void request(final Activity activity, final Request req, final int what, final Handler handler) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Packet<?> pkt = null;
				// On any exception PTSSession.handleException runs and pkt stays null, so the
				// Handler still gets a message with obj left null.
				try {
					pkt = PTSSession.sendPacket(ServerList.getUrlByServerType(req.serverType), new Packet<Request>(req));

				} catch (Exception e) {
					PTSSession.handleException(activity, e);
				}
				// With a null handler the request is still sent, but nothing is reported back.
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = what;
					if (pkt != null) {
						msg.obj = pkt.getData();
					}
					handler.sendMessage(msg);
				}
			}
		})).start();
	}
}
