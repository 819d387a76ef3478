package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.model.ChatMessage;
import cz.ixvovo.android.model.ChatUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMeta implements BaseColumns {
	private static final String TAG = "ChatMeta";
	public static final Uri CONTENT_URI_ZPRAVY = Uri.parse("content://"+ DatabaseProvider.AUTHORITY + "/chatzpravy");
	public static final String CONTENT_TYPE_ZPRAVY = "vnd.android.cursor.dir/vnd.kaktus.chatzpravy";
	private static final String ZPRAVY_TYPE = "type";
	private static final String ZPRAVY_TO_ALL_USERS = "to_all_users";
	private static final String ZPRAVY_TEXT = "text";
	private static final String ZPRAVY_SENDER_ID = "sender";
	private static final String ZPRAVY_SENDER_NAME = "sender_name";
	private static final String ZPRAVY_RECIPIENT_IDS = "recipients";
	private static final String ZPRAVY_RECIPIENT_NAMES = "recipient_names";
	private static final String ZPRAVY_TIME = "time";
    private static final String ZPRAVY_UNREAD = "unread";
	
	public static final Uri CONTENT_URI_UZIVATELE = Uri.parse("content://"+ DatabaseProvider.AUTHORITY + "/chatuzivatele");
	public static final String CONTENT_TYPE_UZIVATELE = "vnd.android.cursor.dir/vnd.kaktus.chatuzivatele";
	private static final String UZIVATELE_NAME = "name";
	private static final String UZIVATELE_API_ID = "api_id";
	private static final String UZIVATELE_SELECTED = "selected";

    public static final Uri CONTENT_URI_NEPRECTENE_ZPRAVY = Uri.parse("content://"+ DatabaseProvider.AUTHORITY + "/chatneprectenezpravy");
    public static final String CONTENT_TYPE_NEPRECTENE_ZPRAVY = "vnd.android.cursor.dir/vnd.kaktus.chatneprectenezpravy";
    private static final String NEPRECTENE_ZPRAVY_ID = "_id";
    public static final String NEPRECTENE_ZPRAVY_POCET = "pocet_neprectenych";
	
	// Zpravy
	/**
	 * Insert / update messages.
	 * @return Number of inserted and updated messages
	 */
	public static int insertOrUpdateMessages(ContentResolver resolver, JSONObject jsonResponse) {
		if (jsonResponse == null) return 0;
		
		JSONArray messages = jsonResponse.optJSONArray("Zpravy");	
		if (messages == null) return 0;
		if (messages.length() == 0) return 0;
		
		List<ContentValues> messagesToInsert = new ArrayList<ContentValues>();
		int numberOfUpdated = 0;
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.optJSONObject(i);
			ContentValues values = new ContentValues();		
			String senderId = message.optString("Odesilatel");
			JSONArray recipientsJson = message.optJSONArray("Prijemci");
			// Messages without a "Prijemci" array are treated as having no recipients rather than
			// failing.
			if (recipientsJson == null) recipientsJson = new JSONArray();
			values.put(ZPRAVY_SENDER_ID, senderId);
			// Recipient ids are stored as JSON array text, for example ["3","7"]. A missing list
			// is stored as "[]".
			values.put(ZPRAVY_RECIPIENT_IDS, recipientsJson.toString());
			String[] recipientIds = convertRecipients(recipientsJson);
			
			putUserNames(values, senderId, recipientIds);
			
			// toAllUsers
			boolean toAllUsers = false;
			// A first recipient id of "-1" marks a message sent to all users.
			if (recipientIds != null && recipientIds.length > 0 && recipientIds[0] != null && "-1".equals(recipientIds[0])) {
				toAllUsers = true;
			}			
            
            values.put(ZPRAVY_TO_ALL_USERS, toAllUsers);
            
            values.put(ZPRAVY_TEXT, message.optString("Text"));
            
            String time = message.optString("Datum");
			
			// try update
			int updated = resolver.update(ChatMeta.CONTENT_URI_ZPRAVY, values, ChatMeta.ZPRAVY_TIME + "=?", new String[]{ time });
			// Any count other than exactly one matched row queues these values for the bulk insert
			// below.
			if (updated != 1) {
				// not updated
				values.put(ZPRAVY_TIME, time);
                // The unread flag is set only for new rows, so a message that is updated again
                // keeps its current read state.
                values.put(ZPRAVY_UNREAD, true);
				messagesToInsert.add(values);
			} else {
				// updated
				numberOfUpdated++;
			}
		}
		
		// insert
		int numberOfInserted = 0;
		if (messagesToInsert.size() > 0) {
			ContentValues[] valuesArray = new ContentValues[messagesToInsert.size()];
			// bulkInsert returns the provider's own count, which is added to the number of updated
			// rows.
			numberOfInserted = resolver.bulkInsert(ChatMeta.CONTENT_URI_ZPRAVY, messagesToInsert.toArray(valuesArray));
		}

        Log.d(TAG, "inserted messages: " + numberOfInserted);
        Log.d(TAG, "updated messages: " + numberOfUpdated);
		return numberOfInserted + numberOfUpdated;
	}
	
	private static void putUserNames(ContentValues values, String senderId, String[] recipientIds){
		// person names
		String senderName = "";
		ChatUser sender = getUser(senderId);
		if (sender != null) senderName = sender.name;
		else senderName = KJPda.getApplication().getString(R.string.chat_message_from_unknown);
		values.put(ZPRAVY_SENDER_NAME, senderName);
		
		String recipientNames = "";
		// A list made of a single empty id is treated as having no recipients.
		if (recipientIds != null && (recipientIds.length != 1 || !"".equals(recipientIds[0]))) {
			for (String recipientId : recipientIds) {
				ChatUser person = getUser(recipientId);
				// Recipients that are not in the users table are left out of the names. Run the
				// users sync first or their names will be missing.
				if (person != null) {
					recipientNames += person.name + ", ";
				}
			}
		}
		// This drops the separator after the last name, so "Anna, Petr, " becomes "Anna, Petr".
		if (recipientNames.endsWith(", ")) {
			recipientNames = recipientNames.substring(0, recipientNames.length() - 2);
		}
		values.put(ZPRAVY_RECIPIENT_NAMES, recipientNames);
	}

    public static void updateUnreadMessages(ContentResolver resolver, String[] messageTimeStamps) {
        if (messageTimeStamps == null) return;
        if (messageTimeStamps.length == 0) return;

        // Only the unread flag is cleared. Rows are matched by their time value, one update per
        // timestamp.
        ContentValues values = new ContentValues(1);
        values.put(ZPRAVY_UNREAD, false);
        for (String time : messageTimeStamps) {
            int updated = resolver.update(ChatMeta.CONTENT_URI_ZPRAVY, values, ChatMeta.ZPRAVY_TIME + "=?", new String[]{ time });
        }
    }

	public static void deleteMessages(ContentResolver resolver) {
		resolver.delete(CONTENT_URI_ZPRAVY, null, null);
	}
	
	// Uzivatele
	/**
	 * Insert / update users.
	 * @return Number of inserted and updated users
	 */
	public static int insertOrUpdateUsers(ContentResolver resolver, JSONObject jsonResponse) {
		if (jsonResponse == null) return 0;
		
		JSONArray users = jsonResponse.optJSONArray("Uzivatele");	
		if (users == null || users.length() == 0) {
			// The users table is cleared only when Status is exactly 0. A missing Status reads as
			// -1, so an empty list with no status leaves the stored users untouched.
			if (jsonResponse.optInt("Status", -1) == 0) {
				// zero users
				deleteUsers(resolver);
			}
			return 0;
		}
		
		List<ContentValues> usersToInsert = new ArrayList<ContentValues>();
		int numberOfUpdated = 0;
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(UZIVATELE_NAME, user.optString("Jmeno"));
			String apiId = user.optString("ID");
			// try update
			int updated = resolver.update(ChatMeta.CONTENT_URI_UZIVATELE, values, ChatMeta.UZIVATELE_API_ID + "=?", new String[]{ apiId }); 
			if (updated != 1) {
				// not updated
				values.put(UZIVATELE_API_ID, apiId);
				usersToInsert.add(values);
			} else {
				// updated
				numberOfUpdated++;
			}
		}
		
		// insert
		int numberOfInserted = 0;
		if (usersToInsert.size() > 0) {
			ContentValues[] valuesArray = new ContentValues[usersToInsert.size()];
			numberOfInserted = resolver.bulkInsert(ChatMeta.CONTENT_URI_UZIVATELE, usersToInsert.toArray(valuesArray));
		}

        Log.d(TAG, "inserted users: " + numberOfInserted);
        Log.d(TAG, "updated users: " + numberOfUpdated);
		return numberOfInserted + numberOfUpdated;
	}

	public static void deleteUsers(ContentResolver resolver) {
		resolver.delete(CONTENT_URI_UZIVATELE, null, null);
	}
	
	/**
	 * 
	 * @return String representing time, format as on server, or null when there are no messages.
	 */
	public static String getFirstMessageTime() {
		ContentResolver cr = KJPda.getResolver();
		// ORDER BY sorts the stored time strings as text, so first and last follow the text order
		// of the server's format.
		Cursor cursor = cr.query(CONTENT_URI_ZPRAVY, null, null, null, ZPRAVY_TIME + " ASC");
		String result = null;
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(ZPRAVY_TIME));
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 
	 * @return String representing time, format as on server, or null when there are no messages.
	 */
	public static String getLastMessageTime() {
		ContentResolver cr = KJPda.getResolver();
		// The same ascending query as above, read from the end, gives the latest time.
		Cursor cursor = cr.query(CONTENT_URI_ZPRAVY, null, null, null, ZPRAVY_TIME + " ASC");
		String result = null;
		if (cursor.moveToLast()) {
			result = cursor.getString(cursor.getColumnIndex(ZPRAVY_TIME));
			cursor.close();
		}
		return result;
	}

    public static ChatMessage makeMessage(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex(ChatMeta.ZPRAVY_TYPE));
        // Booleans put into ContentValues are stored as integers, and they are read back with 1
        // meaning true.
        boolean toAllUsers = cursor.getInt(cursor.getColumnIndex(ChatMeta.ZPRAVY_TO_ALL_USERS)) == 1;
        String text = cursor.getString(cursor.getColumnIndex(ChatMeta.ZPRAVY_TEXT));
        String senderId = cursor.getString(cursor.getColumnIndex(ChatMeta.ZPRAVY_SENDER_ID));
        String senderName = cursor.getString(cursor.getColumnIndex(ChatMeta.ZPRAVY_SENDER_NAME));
        String[] recipientIds = ChatMeta.convertRecipients(cursor.getString(cursor.getColumnIndex(ChatMeta.ZPRAVY_RECIPIENT_IDS)));
        String recipientNames = cursor.getString(cursor.getColumnIndex(ChatMeta.ZPRAVY_RECIPIENT_NAMES));
        String time = cursor.getString(cursor.getColumnIndex(ChatMeta.ZPRAVY_TIME));
        boolean unread = cursor.getInt(cursor.getColumnIndex(ChatMeta.ZPRAVY_UNREAD)) == 1;

        return new ChatMessage(type, toAllUsers, text, senderId, senderName, recipientIds, recipientNames, time, unread);
    }
    public static ChatUser makeUser(Cursor cursor) {
        ChatUser person = new ChatUser();
        person.apiId = cursor.getString(cursor.getColumnIndex(ChatMeta.UZIVATELE_API_ID));
        person.name = cursor.getString(cursor.getColumnIndex(ChatMeta.UZIVATELE_NAME));
        person.selected = cursor.getInt(cursor.getColumnIndex(ChatMeta.UZIVATELE_SELECTED)) == 1;
        return person;
    }

    /**
     * GetMessages with new cursor.
     * @param resolver To use for cursor retrieving.
     * @return Current messages, nonnull.
     */
    public static ArrayList<ChatMessage> getMessages(ContentResolver resolver) {
        // cursor start
        Cursor cursor = resolver.query(ChatMeta.CONTENT_URI_ZPRAVY, null, null, null, ChatMeta.ZPRAVY_TIME + " ASC");
        return getMessages(cursor);
    }

    /**
     * Create messages from current cursor.
     * @param cursor To use for messages creating.
     * @return Messages from current cursor, nonnull.
     */
    public static ArrayList<ChatMessage> getMessages(Cursor cursor) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        // messages
        if (cursor.moveToFirst()) {
            // Rows are read in cursor order. The cursor is left positioned after the last row and
            // is not closed here.
            while (!cursor.isAfterLast()) {
                ChatMessage message = makeMessage(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
        }

        return messages;
    }

    public static ArrayList<ChatUser> getUsers(ContentResolver resolver) {
        Cursor cursor = resolver.query(ChatMeta.CONTENT_URI_UZIVATELE, null, null, null, ChatMeta.UZIVATELE_NAME + " ASC");
        return getUsers(cursor);
    }

    public static ArrayList<ChatUser> getUsers(Cursor cursor) {
        ArrayList<ChatUser> users = new ArrayList<ChatUser>();

        // users
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ChatUser user = makeUser(cursor);
                users.add(user);
                cursor.moveToNext();
            }
        }

        return users;
    }

    public static ChatUser getUser(String apiId) {
        ContentResolver cr = KJPda.getResolver();
        // A null id becomes the text "null" here, which matches no real api_id, so the result is
        // null.
        Cursor cursor = cr.query(ChatMeta.CONTENT_URI_UZIVATELE, null, ChatMeta.UZIVATELE_API_ID + " = ?", new String[]{ String.valueOf(apiId) }, null);
        ChatUser user = null;
        if (cursor.moveToFirst()) {
            user = makeUser(cursor);
        }
        cursor.close();
        return user;
    }

    /**
     * Loader of all messages ordered by time.
     * @param context To use for cursor loading.
     * @return Messages loader.
     */
    public static CursorLoader getMessagesLoader(Context context) {
        return new CursorLoader(context, CONTENT_URI_ZPRAVY, null, null, null, ZPRAVY_TIME + " ASC");
    }

    public static CursorLoader getUnreadMessagesLoader(Context context) {
        // This loader is unordered, unlike the full messages loader.
        return new CursorLoader(context, CONTENT_URI_ZPRAVY, null, ZPRAVY_UNREAD + " = 1"  , null, null);
    }

    public static CursorLoader getUsersLoader(Context context) {
        return new CursorLoader(context, ChatMeta.CONTENT_URI_UZIVATELE, null, null, null, ChatMeta.UZIVATELE_NAME + " ASC");
    }

    // PUSH
    public static CursorLoader getUnreadChatPushLoader(Context context) {
        // The unread push counter lives in a single row whose _id is 0.
        return new CursorLoader(context, CONTENT_URI_NEPRECTENE_ZPRAVY, null, NEPRECTENE_ZPRAVY_ID + "=" + 0  , null, null);
    }

    public static int getUnreadChatPushCount(ContentResolver resolver) {

        Cursor cursor = resolver.query(CONTENT_URI_NEPRECTENE_ZPRAVY, null, NEPRECTENE_ZPRAVY_ID + "=" + 0  , null, null);

        int count = 0;

        // A null cursor or a missing counter row both count as 0.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex(NEPRECTENE_ZPRAVY_POCET));
                cursor.close();
            }
        }

        Log.d(TAG, "CHAT PUSH getUnreadChatPushLoader -> " + count);

        return count;
    }

    public static void resetChatUnreadPushCount(ContentResolver resolver) {
        final int pocet = 0;

        // Reset is an upsert: update the counter row, or create it with 0 if it is absent.
        ContentValues values = new ContentValues(1);
        values.put(NEPRECTENE_ZPRAVY_POCET, pocet);
        int updated = resolver.update(CONTENT_URI_NEPRECTENE_ZPRAVY, values, NEPRECTENE_ZPRAVY_ID + "=" + 0, null);

        if (updated == 1) {
            return;
        } else {
            // Not in db yet, insert
            ContentValues cv = new ContentValues(1);
            cv.put(NEPRECTENE_ZPRAVY_POCET, pocet);
            cv.put(NEPRECTENE_ZPRAVY_ID, 0);
            resolver.insert(CONTENT_URI_NEPRECTENE_ZPRAVY, cv);
        }
    }

    public static void increaseUnreadChatPushCount(Context context) {

        ContentResolver cr = context.getContentResolver();
        // When the counter row is missing this reads 0, so the first increment inserts a row with
        // count 1.
        int count = ChatMeta.getUnreadChatPushCount(cr);
        final int nextCount = count + 1;


        // The new value is computed here and then written. The update only succeeds if the row
        // with _id 0 exists.
        ContentValues values = new ContentValues(1);
        values.put(NEPRECTENE_ZPRAVY_POCET, nextCount);
        int updated = cr.update(CONTENT_URI_NEPRECTENE_ZPRAVY, values, NEPRECTENE_ZPRAVY_ID + "=" + 0, null);

        if (updated == 1) {
            Log.d(TAG, "CHAT PUSH increaseUnreadChatPushCount -> updated");
            return;
        } else {
            Log.d(TAG, "CHAT PUSH increaseUnreadChatPushCount -> inserted");
            // Not in db yet, insert
            ContentValues cv = new ContentValues(1);
            cv.put(NEPRECTENE_ZPRAVY_POCET, nextCount);
            cv.put(NEPRECTENE_ZPRAVY_ID, 0);
            cr.insert(CONTENT_URI_NEPRECTENE_ZPRAVY, cv);
        }
    }


	public static void deleteAll(ContentResolver resolver) {
		resolver.delete(CONTENT_URI_ZPRAVY, null, null);
		resolver.delete(CONTENT_URI_UZIVATELE, null, null);
        // This also removes the counter row. The next reset or increase recreates it.
        resolver.delete(CONTENT_URI_NEPRECTENE_ZPRAVY, null, null);
	}

	// Helper
	public static String[] convertRecipients(String recipients) {
		if (recipients == null) return new String[0];
		// Stored as JSON array text by insertOrUpdateMessages, e.g. ["3","7"] yields "3" and "7".
		try {
			return convertRecipients(new JSONArray(recipients));
		} catch (JSONException e) {
			return new String[0];
		}
	}

	/**
	 * This joins ids with a bare comma, for example {"3","7"} gives "3,7". Null or empty input
	 * gives "".
	 */
	public static String convertRecipients(String[] recipients) {
		StringBuilder recipientString = new StringBuilder();
		if (recipients != null) {
			for (int i = 0; i < recipients.length; i++) {
				recipientString.append(recipients[i]);
				if (i < recipients.length - 1) {
					recipientString.append(",");
				}
			}
		}
		return recipientString.toString();
	}

	/**
	 * Null input returns null rather than an empty array. Missing entries become "" through
	 * optString.
	 */
	private static String[] convertRecipients(JSONArray recipients) {
		if (recipients != null) {
			String[] tmp = new String[recipients.length()];
			for (int i = 0; i < recipients.length(); i++) {
				tmp[i] = recipients.optString(i);
			}
			return tmp;
		}
		return null;
	}
}
