package cz.ixvovo.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.service.ChatService;

public class ActivityRoot extends FragmentActivity {

	// ChatService cast
	protected ChatService chatService;
	protected ServiceConnection chatServiceConnection;

	public ActivityRoot(int contentLayoutId) {
		super(contentLayoutId);
		initChat();
	}

	public ActivityRoot() {
		initChat();
	}

	/** POKUD JE AKTIVITA INICIATOREM CHATU */
	private void initChat(){
		// In a constructor, instanceof already sees the subclass type. Only
		// ChatService.ChatInitiator subclasses get a connection; for all others the start and stop
		// methods do nothing.
		if(this instanceof ChatService.ChatInitiator){
			chatServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					chatService = ((ChatService.LocalBinder) binder).getService();
					if(ActivityRoot.this instanceof ChatService.ChatListener) {
						chatService.setListener((ChatService.ChatListener)ActivityRoot.this);
					}
					// The service is also started after binding, so stopChatService must stop it
					// explicitly. Unbinding alone does not end a started service.
					startService(new Intent(ActivityRoot.this, ChatService.class));
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					chatService = null;
				}
			};
		}
	}

	protected void startChatService(){
		if(this instanceof ChatService.ChatInitiator){
			// Binding happens in onStart and is undone in onStop, so the chat runs only while the
			// activity is visible.
			bindService(new Intent(this, ChatService.class),
					chatServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	protected void stopChatService(){
		if(this instanceof ChatService.ChatInitiator){
			if(chatServiceConnection != null)
				unbindService(chatServiceConnection);
			stopService(new Intent(this, ChatService.class));
			chatService = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		startChatService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopChatService();
	}

	BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleNotification(intent, true);
		}
	};

	@Override
	public void onResume(){
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 on, the receiver must declare whether it is exported.
			// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
			registerReceiver(pushReceiver, new IntentFilter(getPackageName() + ".NOTIF_RECEIVED"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pushReceiver, new IntentFilter(getPackageName() + ".NOTIF_RECEIVED"));
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		try {
			unregisterReceiver(pushReceiver);
		}catch (IllegalArgumentException  e){
			// already unregistered or not registered at all
		}
	}

	public void handleNotification(Intent intent, boolean success) {
		Vozidlo vozidlo = VozidloMeta.getVybraneVozidlo();
		String devices = intent.getStringExtra("devices");
		// The outcome comes from the intent extra, spelled "succes", not from the success
		// parameter. A missing extra counts as failure and leaves the vehicle unchanged.
		boolean success2 = intent.getBooleanExtra("succes", false);
		QueryType updateRequestType = (QueryType) intent.getSerializableExtra("queryType");
		if (success2) {
			// A Zapis query tells the parser that the devices string came from a write rather than
			// a read.
			vozidlo.zarizeni = VozidloMeta.parseExterniZarizeni(devices, vozidlo.zarizeni, updateRequestType == QueryType.Zapis);
			VozidloMeta.updateExternalState(getContentResolver(), vozidlo.ID, vozidlo.zarizeni);
		}
	}

}
