/*
 * Shows a list whose first two rows are fixed host and join entries and whose later rows are
 * peers, and returns the chosen peer to the calling activity. onCreate reads the player name,
 * server IP and server URL from preferences. It then takes the target package from a viewed file's
 * path or from the calling activity, and starts a ServerListFetcher thread behind a cancelable
 * progress dialog, plus Bluetooth discovery. Tapping the host or join row opens a text dialog.
 * Tapping a peer row ends the activity with RESULT_OK and the peer's address and port.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class NetPlay extends ListActivity {

	/**
	 * Backing list of the adapter. Positions 0 and 1 are always the host and join rows, which
	 * onListItemClick relies on.
	 */
	ArrayList entries;
	String serverUrl;
	String playerName;
	String serverIp;
	String localIp;
	String targetPackage;
	
	PeerListAdapter adapter;
	
	private boolean whiteTheme;
	private AppHelper helper;
	private String filePath;
	private BluetoothHelper bluetooth;
	
    private void showAddressDialog(final boolean editName) {
    	
    	final AlertDialog.Builder asker = new AlertDialog.Builder(this);
    	final EditText input = new EditText(this);

    	input.setText(editName ? this.playerName : this.serverIp);
    	input.setSingleLine(true);

    	asker.setTitle(getString(editName ? R.string.netplay_name_title : R.string.netplay_ip_title));
    	asker.setView(input);
    	// editName chooses whether the dialog edits the player name or the server IP.
    	asker.setPositiveButton("Ok", new NetPlayConnectListener(this, input, editName));
    	asker.setNegativeButton("Cancel", new NoOpClickListener(this));
    	asker.show();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// The list view is set again as content after a configuration change.
    	setContentView(getListView());
    }
    
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
    	    	
        super.onCreate(savedInstanceState);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.whiteTheme = prefs.getBoolean("WhiteUI", false);

        this.helper = new AppHelper(this);
        this.bluetooth = new BluetoothHelper();

        this.entries = new ArrayList();
        this.adapter = new PeerListAdapter(this, this, this.whiteTheme ? R.layout.exchange_row_white : R.layout.exchange_row, this.entries);
        
        this.serverUrl = prefs.getString("NetPlayServer", "http://www.emulator.example/netplay/");
        this.playerName = PreferenceManager.getDefaultSharedPreferences(this).getString("NetPlayName", "Newbie1");
        this.serverIp = PreferenceManager.getDefaultSharedPreferences(this).getString("NetPlayIP", "");
        this.localIp = AppHelper.getLocalIpAddress();
        this.filePath = null;
        this.targetPackage = null;
        
        // Cancel is the default result, so leaving without choosing a peer reports
        // RESULT_CANCELED.
        this.setResult(RESULT_CANCELED);
        
        this.setListAdapter(this.adapter);
        this.getListView().setBackgroundResource(this.whiteTheme ? R.drawable.white_background : R.drawable.dark_background);
        
        // "XXX" in the host text is replaced with the local IP, or with "???" when no local
        // address was found.
        this.entries.add(new PeerInfo(this, getString(R.string.netplay_host_title), getString(R.string.netplay_host_detail).replaceAll("XXX", (this.localIp != null) ? this.localIp : "???")));
        this.entries.add(new PeerInfo(this, getString(R.string.netplay_join_title), getString(R.string.netplay_join_detail)));        
        this.adapter.notifyDataSetChanged();

        final Intent launcher = getIntent();
        if (Intent.ACTION_VIEW.equals(launcher.getAction())) {
        	
        	this.filePath = Uri.decode(launcher.getData().getEncodedPath());
        	this.filePath = (this.filePath != null) ? this.filePath : "";
    		this.filePath = this.filePath.replace("file://", "");
    		
        	this.targetPackage = AppHelper.getRomId(this.filePath);
        }
        
        // Without a package from the file, the calling activity's package is the fallback.
        if ((this.targetPackage == null) && (this.getCallingActivity() != null))
        	this.targetPackage = this.getCallingActivity().getPackageName();

        // The server list is fetched only when both a local IP and a target package are known;
        // otherwise the activity finishes.
        if ((this.localIp != null) && (this.targetPackage != null)) {

	        final ProgressDialog progress = new ProgressDialog(this);
	        
	        progress.setCancelable(true);
	        progress.setCanceledOnTouchOutside(true);
	        progress.setMessage(getString(R.string.netplay_fetching));
	        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        
	        final Handler handler = new Handler();
	        final Runnable progressRefresher = new RefreshRunnable(this, progress);
	        final Thread fetcher = new ServerListFetcher(this, handler, progressRefresher);
	                            		        
	        // The dialog's cancel listener gets the fetcher thread, so cancelling the spinner can
	        // act on the fetch in progress.
	        progress.setOnCancelListener(new WorkerCancelListener(this, fetcher));	            	        
	        progress.show();
	        
	        fetcher.start();
        }
        else
        	finish();        

        this.bluetooth.startDiscovery(this, new BluetoothReceiver(this));
    }

    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
        this.helper.stopTracking();
    }
    
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {

    	super.onListItemClick(l, v, position, id);
    	
    	switch (position) {
    	
    		case 0:
    			this.showAddressDialog(true);
    			break;
    			
    		case 1:
    			this.showAddressDialog(false);
    			break;
    			
    		default:
    			
    			final PeerInfo peer = this.adapter.getPeer(position);
    			// The peer address becomes the Intent's action string, and the port is sent as an
    			// int extra named "Port".
    			this.setResult(RESULT_OK, new Intent(peer.address).putExtra("Port", (int)peer.port));
    			finish();
    	}

    }
}
