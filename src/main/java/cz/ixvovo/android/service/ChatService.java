/*
 * Keeps a local chat store in sync with the server while the service runs. On each start it
 * fetches the user's instance and user IDs and saves them to shared settings, then calls
 * `start()`. `start()` polls the user list every two minutes and new messages every 30 seconds on
 * daemon timers. The first user-list response also triggers one fetch of older messages. Network
 * results come back through the `KJPDAListener` callbacks, which store data via `ChatMeta` and
 * notify an optional bound `ChatListener`. Sending a message posts it and, on success, restarts
 * message polling at once.
 */
package cz.ixvovo.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.ChatMessage;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.ChatMeta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service implements KJPDAListener {
	private static final String TAG = "ChatService";
	
	/**
	 * One day is 86,400,000 ms, so a week is 604,800,000 ms, the step used when requesting older
	 * messages.
	 */
	private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
	private static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7L;
	
	private static final long UPDATE_INTERVAL_MESSAGES = 30 * 1000L; // 30 sec
	private static final long UPDATE_INTERVAL_USERS = 120 * 1000L; // 2 min
	
	/**
	 * Both timers are created in `start()`, replaced on each restart and set to null in
	 * `onDestroy`.
	 */
	private Timer usersTimer, messagesTimer;

	/**
	 * Holds the message being sent. Every failure path clears it; a successful send leaves it in
	 * place.
	 */
	private ChatMessage outgoingMessage;
	
	/**
	 * Set by `start()`. The first user-list response clears it and requests older messages. A
	 * failed user-list request also clears it, so no older-message fetch is triggered.
	 */
	private boolean firstRun;
	
	/**
	 * Guards against starting polling when the user-ID response arrives after the service has been
	 * destroyed.
	 */
	private boolean destroyed;
	
	/**
	 * Returned on bind so a client can call `setListener`, `sendMessage` and `getOlderMessages` on
	 * this instance directly.
	 */
	public class LocalBinder extends Binder {
		public ChatService getService() {
			return ChatService.this;
		}
	}

	public interface ChatInitiator {
	}
	
	public interface ChatListener extends ChatInitiator {
		void onGetMessagesRequestFinished();

		void onMessageSendError();
		
		void onMessageSent();
	}

	protected ChatListener chatListener;

	
	public void setListener(ChatListener listener) {
		chatListener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "starting ChatService");
		
		// Each start request refetches the IDs; polling begins only after they arrive and both are
		// present.
		fetchUserId(new KJPDAListener() {
			
			@Override
			public void onVolleyError(VolleyError error, KJPDARequestType requestType) {
				Log.e(TAG, "failed to fetch user ID", error);
			}
			
			@Override
			public void onResponse(JSONObject response, KJPDARequestType requestType) {
				if (response != null) {
					// -1 marks a missing or non-numeric field, and either one missing aborts the
					// start.
					int instanceId = response.optInt("InstanceID", -1);
					int uzivatelId = response.optInt("UzivatelID", -1);
					if (instanceId != -1 && uzivatelId != -1) {
						SharedSettingsHelper.INSTANCE.saveValueInt("InstanceID", instanceId);
						SharedSettingsHelper.INSTANCE.saveValueInt("UzivatelID", uzivatelId);
						if (!destroyed) {
							start();
						}
					} else {
						Log.e(TAG, "failed to fetch user ID (wrong user ID)");
					}
				} else {
					Log.e(TAG, "failed to fetch user ID (response == null)");
				}
			}
			
			@Override
			public void onReauthenticateError(KJPDARequestType requestType) {
				Log.e(TAG, "failed to fetch user ID (authentication error)");
			}
		});


		return super.onStartCommand(intent, flags, startId);
	}

	private void fetchUserId(final KJPDAListener listener) {

		try {
			JSONObject json = new JSONObject();
			NetworkUtils.INSTANCE.makeRequest(json, listener, KJPDARequestType.nastaveniUzivatele);
		} catch (JSONException e) {
			Log.e(TAG, "failed to fetch user ID");
		}
	}

	private void start() {
		firstRun = true;
		
		// Users are fetched immediately, while the timers below first fire only after a full
		// interval.
		fetchUsers();
		
		// Cancelling existing timers first keeps repeated starts from stacking pollers.
		if (usersTimer != null) {
			usersTimer.cancel();
		}
		if (messagesTimer != null) {
			messagesTimer.cancel();
		}
		
		// Daemon timers run their tasks on background threads, so the fetches are issued off the
		// main thread.
		usersTimer = new Timer(true);
		TimerTask fetchUsers = new TimerTask() {
			
			@Override
			public void run() {
				fetchUsers();
			}
		};
		usersTimer.schedule(fetchUsers, UPDATE_INTERVAL_USERS, UPDATE_INTERVAL_USERS);
		
		messagesTimer = new Timer(true);
		TimerTask fetchMessages = new TimerTask() {
			
			@Override
			public void run() {
				fetchMessages(false);
			}
		};
		messagesTimer.schedule(fetchMessages, UPDATE_INTERVAL_MESSAGES, UPDATE_INTERVAL_MESSAGES);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before the timers are cancelled so a pending user-ID response will not restart them.
		destroyed = true;
		
		if (usersTimer != null) {
			usersTimer.cancel();
			usersTimer = null;
		}
		if (messagesTimer != null) {
			messagesTimer.cancel();
			messagesTimer = null;
		}
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequestType requestType) {
		switch (requestType) {
			case chatSeznamUzivatelu:
				// The older-message fetch waits for the first user list, presumably so message
				// senders can be resolved against stored users.
				if (firstRun) {
					firstRun = false;
					fetchMessages(true);
				}
				
				ChatMeta.insertOrUpdateUsers(getContentResolver(), response);
				break;

			case chatZpravy:
				ChatMeta.insertOrUpdateMessages(getContentResolver(), response);
				
				if (chatListener != null) {
					chatListener.onGetMessagesRequestFinished();
				}
				break;

			case chatOdeslat:
				if (chatListener != null) {
					// A send counts as successful only when the response carries `Status` 0; a
					// null response or a missing status, read as -1, is an error. With no listener
					// attached the response is ignored and polling is not restarted.
					if (response == null || response.optInt("Status", -1) != 0) {
						outgoingMessage = null;
						chatListener.onMessageSendError();
						
						Log.e(TAG, "message send error " + response);
					} else {
						// Fetches new messages right away so the sent message shows up without
						// waiting up to 30 seconds.
						restartMessagesTimer();
						chatListener.onMessageSent();
						
						Log.d(TAG, "message sent");
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequestType requestType) {
		switch (requestType) {
			case chatSeznamUzivatelu:
				firstRun = false;
				
				Log.e(TAG, "failed to fetch users", error);
				break;
				
			case chatZpravy:
				Log.e(TAG, "failed to fetch messages", error);
				
				if (chatListener != null) {
					chatListener.onGetMessagesRequestFinished();
				}
				break;

			case chatOdeslat:
				Log.e(TAG, "failed to send message", error);
				
				outgoingMessage = null;
				
				if (chatListener != null) {
					chatListener.onMessageSendError();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onReauthenticateError(KJPDARequestType requestType) {
		switch (requestType) {
			case chatSeznamUzivatelu:
				firstRun = false;
				
				Log.e(TAG, "failed to fetch users (authentication error)");
				break;
				
			case chatZpravy:
				Log.e(TAG, "failed to fetch messages (authentication error)");
				
				if (chatListener != null) {
					chatListener.onGetMessagesRequestFinished();
				}
				break;

			case chatOdeslat:
				Log.e(TAG, "failed to send message (authentication error)");
				
				outgoingMessage = null;
				
				if (chatListener != null) {
					chatListener.onMessageSendError();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Builds the request from `outgoingMessage`. When `toAll` is true the recipients array is sent
	 * empty and `recipientIds` is not read. The result arrives through `onResponse` or one of the
	 * error callbacks, which call the listener.
	 */
	public void sendMessage(String text, boolean toAll, String senderId, String[] recipientIds) {
		outgoingMessage = new ChatMessage(1, toAll, text, senderId, null, recipientIds, null, null, false);

		try {
			JSONObject json = new JSONObject();
			json.put("text", outgoingMessage.text);
			json.put("vsem", outgoingMessage.toAllUsers);
			
			JSONArray recipients = new JSONArray();
			if (!outgoingMessage.toAllUsers) {
				for (String userId : outgoingMessage.recipientIds) {
					recipients.put(userId);
				}
			}
			json.put("prijemci", recipients);

			NetworkUtils.INSTANCE.makeRequest(json, this, KJPDARequestType.chatOdeslat);
		} catch (JSONException e) {
			Log.e(TAG, "failed to send message", e);

			outgoingMessage = null;

			if (chatListener != null) {
				chatListener.onMessageSendError();
			}
		}
	}
	
	/**
	 * Only acts while polling is active. Before `start()` or after `onDestroy` the timer is null
	 * and nothing is scheduled.
	 */
	private void restartMessagesTimer() {
		if (messagesTimer != null) {
			messagesTimer.cancel();
			
			messagesTimer = new Timer(true);
			TimerTask fetchMessages = new TimerTask() {
				
				@Override
				public void run() {
					fetchMessages(false);
				}
			};
			// A zero delay fetches at once, then every 30 seconds.
			messagesTimer.schedule(fetchMessages, 0, UPDATE_INTERVAL_MESSAGES);
		}
	}
	
	public void getOlderMessages() {
		fetchMessages(true);
	}
	
	private void fetchUsers() {
		try {
			JSONObject json = new JSONObject();
			NetworkUtils.INSTANCE.makeRequest(json, this, KJPDARequestType.chatSeznamUzivatelu);
		} catch (JSONException e) {
			Log.e(TAG, "failed to fetch users", e);
		}
	}

	/**
	 * With `older` set, the request asks for messages from a week before the oldest stored one.
	 * Otherwise it asks from the newest stored message time, or from a week ago when none is
	 * stored.
	 */
	private void fetchMessages(boolean older) {
		try {
			JSONObject json = new JSONObject();
			json.put("datum", older ? getDateForOlderMsgs(ChatMeta.getFirstMessageTime()) : getDateForNewerMsgs());

			NetworkUtils.INSTANCE.makeRequest(json, this, KJPDARequestType.chatZpravy);
		} catch (JSONException e) {
			Log.e(TAG, "failed to fetch messages", e);
		}
	}

	/**
	 * Example: if the oldest stored message parses to T ms, the request uses T − 604,800,000 ms,
	 * formatted back in the same pattern. With no stored time, the base is the current time.
	 */
	private String getDateForOlderMsgs(String time) {
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Calendar calendar = Calendar.getInstance();
		if (time == null) {
			calendar.setTimeInMillis(calendar.getTimeInMillis() - WEEK_IN_MILLIS);
			return parser.format(calendar.getTime());
		}
		try {
			calendar.setTimeInMillis(parser.parse(time).getTime() - WEEK_IN_MILLIS);
			return parser.format(calendar.getTime());
		} catch (ParseException e) {
			Log.e(TAG, "error parsing date: " + time);
			// An unparseable stored time sends an empty date string rather than aborting the
			// fetch.
			return "";
		}
	}

	private String getDateForNewerMsgs() {
		String messageTime = ChatMeta.getLastMessageTime();
		return messageTime == null ? getDateForOlderMsgs(null) : messageTime;
	}
	
	@SuppressWarnings("unused")
	private String getCurrentTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Calendar calendar = Calendar.getInstance();
		
		return dateFormat.format(calendar.getTime());
	}

}
