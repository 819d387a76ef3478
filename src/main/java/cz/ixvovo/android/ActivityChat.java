package cz.ixvovo.android;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ChatMessage;
import cz.ixvovo.android.model.ChatUser;
import cz.ixvovo.android.provider.ChatMeta;
import cz.ixvovo.android.service.ChatService;
import cz.ixvovo.android.view.FragHeader;

import java.util.ArrayList;
import java.util.Arrays;

import eu.erikw.PullToRefreshListView;

/**
 * Chat with the other users. The messages come from the local table that the bound ChatService
 * fills; shown messages are marked read. Pulling the list down asks the service for older
 * messages. New messages go to all users or to those picked in ChatUserSelectFragment.
 */
public class ActivityChat extends ActivityRoot implements ChatService.ChatListener, LoaderManager.LoaderCallbacks<Cursor>,
		PullToRefreshListView.OnRefreshListener, View.OnClickListener {

	private static final String TAG = "ActivityChat";

	private PullToRefreshListView list;
	private MessageAdapter adapter;
	private EditText input;
	private TextView recipients;
	/** Users with their selection as last picked; null until the picker was used (= all users). */
	private ArrayList<ChatUser> users;
	private boolean scrollToEnd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Fragment header = getSupportFragmentManager().findFragmentById(R.id.header);
		if (header instanceof FragHeader) {
			((FragHeader) header).setupDefault();
		}

		list = findViewById(R.id.chat_list);
		list.setTextPullToRefresh(getString(R.string.chat_pull_older));
		list.setTextReleaseToRefresh(getString(R.string.chat_release_older));
		list.setTextRefreshing(getString(R.string.chat_loading_older));
		list.setOnRefreshListener(this);
		adapter = new MessageAdapter();
		list.setAdapter(adapter);

		input = findViewById(R.id.chat_input);
		recipients = findViewById(R.id.chat_recipients);
		recipients.setOnClickListener(this);
		findViewById(R.id.chat_send).setOnClickListener(this);
		showRecipients();

		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.Chat.toString(), null);
		Log.d("FAScreen", "Chat");
		ChatMeta.resetChatUnreadPushCount(getContentResolver());
	}

	@Override
	protected void onStop() {
		// The service may outlive this screen while the main screen stays bound to it.
		if (chatService != null) {
			chatService.setListener(null);
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back (or a tap beside the picker) closes the recipient picker and keeps its choice.
		Fragment picker = getSupportFragmentManager().findFragmentById(R.id.chat_users_container);
		if (picker instanceof ChatUserSelectFragment) {
			ArrayList<ChatUser> picked = ((ChatUserSelectFragment) picker).getUsers();
			if (picked != null) users = picked;
			getSupportFragmentManager().beginTransaction().remove(picker).commit();
			showRecipients();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_recipients) {
			showPicker();
		} else if (v.getId() == R.id.chat_send) {
			send();
		}
	}

	private void showPicker() {
		// Users come fresh from the table; a user not picked before starts selected only while
		// the message goes to all.
		ArrayList<ChatUser> data = ChatMeta.getUsers(getContentResolver());
		boolean all = isToAll();
		for (ChatUser user : data) {
			user.selected = all || isSelected(user.apiId);
		}
		ChatUserSelectFragment picker = new ChatUserSelectFragment();
		picker.setData(data);
		getSupportFragmentManager().beginTransaction().replace(R.id.chat_users_container, picker).commit();
	}

	private boolean isSelected(String apiId) {
		for (ChatUser user : users) {
			if (user.apiId != null && user.apiId.equals(apiId)) return Boolean.TRUE.equals(user.selected);
		}
		return false;
	}

	/** True when no user is left out of the selection. */
	private boolean isToAll() {
		if (users == null) return true;
		for (ChatUser user : users) {
			if (!Boolean.TRUE.equals(user.selected)) return false;
		}
		return true;
	}

	private String[] getRecipientIds() {
		ArrayList<String> ids = new ArrayList<>();
		for (ChatUser user : users) {
			if (Boolean.TRUE.equals(user.selected)) ids.add(user.apiId);
		}
		return ids.toArray(new String[0]);
	}

	private void showRecipients() {
		String names;
		if (isToAll()) {
			names = getString(R.string.chat_to_all);
		} else {
			StringBuilder sb = new StringBuilder();
			for (ChatUser user : users) {
				if (!Boolean.TRUE.equals(user.selected)) continue;
				if (sb.length() > 0) sb.append(", ");
				sb.append(user.name);
			}
			names = sb.length() > 0 ? sb.toString() : getString(R.string.chat_recipients_none);
		}
		recipients.setText(getString(R.string.chat_recipients, names));
	}

	private void send() {
		String text = input.getText().toString().trim();
		if (text.isEmpty()) return;
		if (chatService == null) {
			Rtns.ShowAlertDialog(R.string.error, R.string.chat_not_connected, this);
			return;
		}
		boolean toAll = isToAll();
		String[] ids = toAll ? new String[0] : getRecipientIds();
		if (!toAll && ids.length == 0) {
			Rtns.ShowAlertDialog(R.string.error, R.string.chat_no_recipients, this);
			return;
		}
		DialogHelper.INSTANCE.showProgressDialog(R.string.chat_sending, getSupportFragmentManager());
		chatService.sendMessage(text, toAll, getOwnId(), ids);
	}

	/** The user's id in the chat, as ChatService stored it. */
	private static String getOwnId() {
		return String.valueOf(SharedSettingsHelper.INSTANCE.getValueInt("UzivatelID"));
	}

	@Override
	public void onRefresh() {
		if (chatService != null) {
			chatService.getOlderMessages();
		} else {
			list.onRefreshComplete();
		}
	}

	@Override
	public void onGetMessagesRequestFinished() {
		runOnUiThread(() -> list.onRefreshComplete());
	}

	@Override
	public void onMessageSendError() {
		runOnUiThread(() -> {
			DialogHelper.INSTANCE.dismissProgressDialog();
			Rtns.ShowAlertDialog(R.string.error, R.string.chat_send_error, this);
		});
	}

	@Override
	public void onMessageSent() {
		runOnUiThread(() -> {
			DialogHelper.INSTANCE.dismissProgressDialog();
			input.setText("");
			// The service fetches at once; the list goes to the end when the message arrives.
			scrollToEnd = true;
		});
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ChatMeta.getMessagesLoader(this);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
		ArrayList<ChatMessage> messages = ChatMeta.getMessages(cursor);
		adapter.setMessages(messages);
		if (scrollToEnd && !messages.isEmpty()) {
			scrollToEnd = false;
			list.setSelection(list.getCount() - 1);
		}

		ArrayList<String> unread = new ArrayList<>();
		for (ChatMessage message : messages) {
			if (message.unread) unread.add(message.time);
		}
		if (!unread.isEmpty()) {
			Log.d(TAG, "marking read: " + unread.size());
			ChatMeta.updateUnreadMessages(getContentResolver(), unread.toArray(new String[0]));
			ChatMeta.resetChatUnreadPushCount(getContentResolver());
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		adapter.setMessages(new ArrayList<>());
	}

	/** Sent messages on the right, received ones on the left, oldest first. */
	private class MessageAdapter extends BaseAdapter {
		private ArrayList<ChatMessage> messages = new ArrayList<>();

		void setMessages(ArrayList<ChatMessage> messages) {
			this.messages = messages;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public ChatMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.item_chat_message, parent, false);
			ChatMessage message = getItem(position);
			// The table has no direction; a message is ours when we are its sender.
			boolean own = getOwnId().equals(message.senderId);
			((LinearLayout) v).setGravity(own ? Gravity.END : Gravity.START);

			String from = own ? getString(R.string.chat_me) : message.senderName;
			String to = message.toAllUsers ? getString(R.string.chat_to_all) : message.recipientNames;
			// The user is not among the chat users the server lists, so the names leave the user out.
			if (!message.toAllUsers && Arrays.asList(message.recipientIds).contains(getOwnId()))
				to = to.isEmpty() ? getString(R.string.chat_me) : getString(R.string.chat_me) + ", " + to;
			((TextView) v.findViewById(R.id.chat_message_info)).setText(getString(R.string.chat_message_info,
					from, to, Utils.getCorrectTime("d.M. HH:mm", message.time)));

			TextView text = v.findViewById(R.id.chat_message_text);
			text.setText(message.text);
			text.setBackgroundResource(own ? R.drawable.chat_bubble_out : R.drawable.chat_bubble_in);
			return v;
		}
	}
}
