/*
 * Builds and shows the app's small modal dialogs, all in the CustomBlankDialog style. Each static
 * method inflates a layout, fills its text and wires its buttons. The choice comes back either
 * through OnClickListener as one of the int codes below, or as a side effect such as opening a URI
 * through BrowserUtil or finishing the activity. The upload-share and point popups do blocking
 * work on a new Thread and return to the main thread with runOnUiThread before touching views or
 * listeners. The class holds no state other than these public static codes.
 */
package com.telredex.app.themebot.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.pts.network.ServerList;
import com.telredex.app.pts.network.SessionHolder;
import com.telredex.app.themebot.FacebookSessnionActivity;
import com.telredex.app.themebot.MainActivity;
import com.telredex.app.themebot.R;
import com.telredex.app.util.BrowserUtil;
import com.telredex.app.util.ShareApps;

import java.net.URLEncoder;
import java.util.HashMap;

public class PopupHelper {
    
    /**
     * Choice codes for the image-select and delete popups; 4, 5 and 6 differ from the result codes
     * 0, -1 and -100, so a listener can never receive the same number for two meanings.
     */
    public static int UNSELECTED = 4;
    public static int SELECTED = 5;
    public static int DELETE = 6;

    /**
     * Result codes for the upload and point popups. CANCEL is sent only by the upload popup's
     * cancel listener.
     */
    public static int SUCESS = 0;
    public static int FAILD = -1;
    public static int CANCEL = -100;
    
    public static int REQUEST_FACEBOOK_SHARE = 130;
    
    /**
     * Receives one of the codes above. Most methods skip a null listener, but askUsePointOrLogin
     * calls it unchecked, so that method needs a non-null one.
     */
    public interface OnClickListener{
    	void OnClicked(int id);
    }
    
    /**
     * The title and both labels are string resource ids. Tapping either label reports its code and
     * then closes the dialog; tapping outside closes it with no callback.
     */
    public static void showImageSelectPopup(Context context, int titleRes, int unSelectText, int selectText, final OnClickListener listener){
    	
    	final Dialog dlg = new Dialog(context, R.style.CustomBlankDialog);
    	dlg.setContentView(R.layout.popup_menu_change_image);
    	
    	((TextView)dlg.findViewById(R.id.popupTitle)).setText(titleRes);
    	
    	((TextView)dlg.findViewById(R.id.txt_before)).setText(unSelectText);
    	dlg.findViewById(R.id.txt_before).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if(listener != null)
    				listener.OnClicked(UNSELECTED);
    			dlg.cancel();
    		}
    	});
    	
    	((TextView)dlg.findViewById(R.id.txt_after)).setText(selectText);
    	dlg.findViewById(R.id.txt_after).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				if(listener != null)
					listener.OnClicked(SELECTED);
    			dlg.cancel();
    		}
    	});

		// An outside touch cancels without reporting anything, so callers must treat silence as
		// "no choice".
		dlg.setCanceledOnTouchOutside(true);
    	dlg.show();
    }

    /**
     * Until the login check passes, the dialog stays up. Because cancel() also fires the cancel
     * listener below, the activity finishes both on a successful login and on a back press.
     */
    public static void showLoginCheckPopup(final MainActivity activity) {
        final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
        dlg.setContentView(R.layout.popup_login_from_pts);

        TextView titleEdit = (TextView)dlg.findViewById(R.id.txt_title);
        titleEdit.setText(R.string.title_for_popup_login);
        dlg.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false the dialog is left open, so the user can retry.
                if(activity.loginAndCheckPhoneThemeShop())
                    try{
                        dlg.cancel();
                    }catch(Exception e){

                    }
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        dlg.show();
    }

    /**
     * Only the right button reports DELETE; the left button closes the dialog silently.
     */
    public static void showDeleteIconPopup(Activity activity, String deletePackageName, final OnClickListener listener) {
        final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
        dlg.setContentView(R.layout.popup_base_two_button);

        TextView logoutTextView = (TextView)dlg.findViewById(R.id.popup_msg);
        logoutTextView.setText(R.string.delete_installed_icon);

        dlg.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }

        });

        dlg.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.OnClicked(DELETE);

                dlg.cancel();
            }
        });

        dlg.show();
    }

    public static void showMoveIAdPopup(final Context context) {
        final Dialog dlg = new Dialog(context, R.style.CustomBlankDialog);
        dlg.setContentView(R.layout.popup_base_two_button);

        TextView titleEdit = (TextView)dlg.findViewById(R.id.popup_msg);
        titleEdit.setText(R.string.not_enough_point);

        dlg.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "pts://fragment?clsName=com.telredex.app.iad.IadMainFragment";
                BrowserUtil.openBrowser(context, url);

                dlg.dismiss();
            }
        });

        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Both buttons finish the activity, so the user cannot stay on the current screen. The right
     * button first opens the store details URI built from pkgName.
     */
    public static void showMoveMarketPopup(final Activity activity, final String pkgName, final int messageRes) {
        final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
        dlg.setContentView(R.layout.popup_base_two_button);

        TextView titleEdit = (TextView)dlg.findViewById(R.id.popup_msg);
        titleEdit.setText(messageRes);

        dlg.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                activity.finish();
            }
        });

        dlg.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "market://details?id="+pkgName;
                BrowserUtil.openBrowser(activity, url);
                dlg.cancel();
                activity.finish();
            }
        });

        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Stores the share text in ShareApps before any button is shown, so each share target can read
     * it when tapped. Every button closes the dialog after starting its share.
     */
    public static void shareApps(final Activity activity, final String shareText) {
        final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
        dlg.setContentView(R.layout.popup_share_apps);
		ShareApps.shareText(shareText, 0);
        TextView popupTitle = (TextView) dlg.findViewById(R.id.txt_title);
        popupTitle.setText(R.string.text_for_theme_share);

        dlg.findViewById(R.id.btn_share_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(activity, FacebookSessnionActivity.class);
            	activity.startActivity(i);
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.btn_share_kakaotalk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ShareApps.shareKakaoTalk(activity);
                dlg.dismiss();
            }
        });
       
        dlg.findViewById(R.id.btn_share_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ShareApps.shareMessage(activity);
                dlg.dismiss();
            }
        });
        
        dlg.findViewById(R.id.btn_share_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ShareApps.shareTwitter(activity);
                dlg.dismiss();
            }
        });
        
        dlg.findViewById(R.id.btn_share_ks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ShareApps.shareKakaoStory(activity);
                dlg.dismiss();
            }
        });
        
        dlg.findViewById(R.id.btn_share_band).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ShareApps.shareBand(activity);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

	/**
	 * A single listener serves all five buttons and branches on the view id. OK reports SUCESS at
	 * once. A share button starts a thread that builds a short link, stores the formatted share
	 * text, and then, on the main thread, launches the chosen target, reports SUCESS and
	 * dismisses. dismiss() does not fire the cancel listener, so each way of closing sends at most
	 * one code; the failure path sends none.
	 */
	public static void showThemeUploadPopup(final Activity activity, final String themeName, final String themeIdx, final String themeCode, final OnClickListener onClickListener) {
        final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
        dlg.setContentView(R.layout.popup_theme_upload_complete);

        final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is captured as final so the runnables created later can still branch on
				// it.
				final int viewId = v.getId();
				if(viewId == R.id.btn_ok) {
					if(onClickListener != null)
						onClickListener.OnClicked(PopupHelper.SUCESS);
					dlg.dismiss();
					return;
				}
				// The short-link request is a blocking network call, so it runs off the main
				// thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						HashMap<String, String> pramMap = new HashMap<String, String>();
						pramMap.put("serverType", "themebot");
						pramMap.put("themeId", themeIdx);
						// Builds the link parameters from serverType=themebot and the theme's id.
						String param = ServerList.createLink("detail", pramMap);
						String shortUrl;
						
						try {
							// The inner encode turns spaces into "+" and then into "%20". The
							// whole redirect URL is then encoded again as the url query value, so
							// a space ends up as "%2520" in the request.
							shortUrl = ServerList.getServerText("http://shortener.example/getshortenurl.php?url="+ URLEncoder.encode("http://redirect.example:201/app/param_redirect.jsp?param="+URLEncoder.encode(param, "utf-8").replace("+", "%20"), "utf-8"));
							String desc = activity.getText(R.string.share_theme_desc).toString();
							// The description string is formatted with three arguments, in order:
							// the theme name, the theme code and the short URL.
							ShareApps.shareText(String.format(desc, themeName, themeCode, shortUrl), 1);
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// btn_ok never reaches this point, so any other id only
									// reports SUCESS and dismisses.
									if(viewId == R.id.btn_share_kakaotalk) {
										ShareApps.shareKakaoTalk(activity);
									} else if(viewId == R.id.btn_share_ks) {
										ShareApps.shareKakaoStory(activity);
									} else if(viewId == R.id.btn_share_fb) {
										Intent i = new Intent(activity, FacebookSessnionActivity.class);
										activity.startActivity(i);
									} else if(viewId == R.id.btn_share_twitter) {
										ShareApps.shareTwitter(activity);
									} 

									if(onClickListener != null)
										onClickListener.OnClicked(PopupHelper.SUCESS);
									dlg.dismiss();
								}
							});
						} catch (Exception e) {
							// Any exception from encoding, the request or formatting lands here:
							// the user gets a toast and the dialog closes without a callback.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(activity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
									dlg.dismiss();
								}
							});
						}

					}
				}).start();
			}
		}; 
		// The back key or an outside touch reports CANCEL.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onClickListener != null)
					onClickListener.OnClicked(CANCEL);
			}
		});
        dlg.findViewById(R.id.btn_ok).setOnClickListener(listener);
        dlg.findViewById(R.id.btn_share_kakaotalk).setOnClickListener(listener);
        dlg.findViewById(R.id.btn_share_ks).setOnClickListener(listener);
        dlg.findViewById(R.id.btn_share_fb).setOnClickListener(listener);
        dlg.findViewById(R.id.btn_share_twitter).setOnClickListener(listener);
        
        ((TextView)dlg.findViewById(R.id.txt_theme_code)).setText(themeCode);

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }
	
    public static void askMoveToPhoneThemeShopVipPage(final Activity activity) {
    	final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
    	dlg.setContentView(R.layout.popup_base_two_button);
    	
    	((TextView) dlg.findViewById(R.id.popup_msg)).setText(activity.getString(R.string.popup_move_to_vip_page));
    	dlg.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dlg.cancel();
            }
    	});
        dlg.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	BrowserUtil.openBrowser(activity, "pts://fragment?clsName=com.telredex.app.pts.vip.VipZoneMain");
            	dlg.cancel();
            }
        });
        
        dlg.show();
	}
	
	/**
	 * The message is the ask_spend_point string formatted with point. Only the right button
	 * reports, with SUCESS or FAILD.
	 */
	public static void askUsePointOrLogin(final Activity activity,int point, final OnClickListener onClickListener) {
		final Dialog dlg = new Dialog(activity, R.style.CustomBlankDialog);
		dlg.setContentView(R.layout.popup_base_two_button);
		
		((TextView) dlg.findViewById(R.id.popup_msg)).setText(activity.getString(R.string.ask_spend_point, point));
		dlg.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		dlg.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The auto-login step may block, so it runs on a new thread. The result is read
				// after login and then passed back on the main thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						SessionHolder.loginIfAutoChecked(activity);
						
						final boolean hasSession = SessionHolder.hasSession();
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(hasSession) {
									onClickListener.OnClicked(SUCESS);
								} else {
									onClickListener.OnClicked(FAILD);
								}
							}
						});
						
						
					}
				}).start();
				
				
				// The dialog closes right away, so the callback arrives after it is already gone.
				dlg.cancel();
				
			}
		});
		
		dlg.show();
	}
}
