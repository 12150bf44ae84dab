/*
 * Shows the settings in five tabs, each running a PreferenceTab whose Page extra equals the tab
 * tag. The tabs run inside a LocalActivityManager, which this activity must forward create, pause
 * and resume calls to. It also attaches a gamepad controller library: key events from the
 * controller are rebuilt as platform key events and dispatched here. Connection changes show a
 * toast once a connection has been seen, and left and right d-pad keys move between tabs.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class Preferences extends Activity implements ControllerListener
{
  private View rootView;
  private TabHost tabHost;
  private LocalActivityManager tabActivityManager;
  private Controller controller;
  /**
   * Becomes true at the first connect event and stays true, so a disconnect before any connect
   * shows no toast.
   */
  private boolean controllerSeen;

  private TabHost.TabSpec createTab(String title,String tag)
  {
    // The tag is also the Page extra, so the "video" tab shows the xml resource named video.
    return tabHost.newTabSpec(tag).setIndicator(title).setContent(new Intent(getBaseContext(),PreferenceTab.class).putExtra("Page",tag));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    rootView = getLayoutInflater().inflate(R.layout.tab_host,null);
    tabHost = (TabHost)rootView.findViewById(R.id.tabHostId);
    // Passing false lets the manager keep more than one tab activity at once.
    tabActivityManager = new LocalActivityManager(this,false);

    setContentView(rootView);

    // Must run before tabHost.setup so that the manager is already in the created state when the
    // tabs start their activities.
    tabActivityManager.dispatchCreate(savedInstanceState);

    tabHost.setup(tabActivityManager);
    tabHost.addTab(createTab(getString(R.string.tab_general),"general"));
    tabHost.addTab(createTab(getString(R.string.tab_emulation),"emulation"));
    tabHost.addTab(createTab(getString(R.string.tab_video),"video"));
    tabHost.addTab(createTab(getString(R.string.tab_audio),"audio"));
    tabHost.addTab(createTab(getString(R.string.tab_input),"input"));

    setContentView(tabHost);

    controller = Controller.getInstance(this);
    controllerSeen = false;
    controller.init();
    // A Handler made on the UI thread delivers the controller callbacks there, so those callbacks
    // may touch views.
    controller.setListener(this,new Handler());
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (controller != null)
      controller.exit();
  }

  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event)
  {
    boolean result = true;

    switch (keyCode)
    {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Past the first or last tab the index is out of range, and TabHost ignores such an index,
        // so the tab stays the same.
        tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
        break;
      default:
        result = super.onKeyDown(keyCode,event);
        break;
    }

    return result;
  }

  public void onKeyEvent(com.bda.controller.KeyEvent event)
  {
    // Only the action and key code are carried over; time, repeat count and meta state are not.
    dispatchKeyEvent(new KeyEvent(event.getAction(),event.getKeyCode()));
  }

  /**
   * Controller motion is ignored, so the sticks do not move between items.
   */
  public void onMotionEvent(MotionEvent event) {}

  @Override
  protected void onPause()
  {
    super.onPause();
    // isFinishing tells the hosted tabs whether this pause is final.
    tabActivityManager.dispatchPause(isFinishing());

    if (controller != null)
      controller.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    tabActivityManager.dispatchResume();

    if (controller != null)
      controller.onResume();
  }

  public void onStateEvent(StateEvent event)
  {
    if (event.getState() == StateEvent.STATE_CONNECTION)
    {
      // Action 1 means the controller has connected
      if (event.getAction() == StateEvent.ACTION_CONNECTED)
        controllerSeen = true;

      // A connect always shows a toast because the flag has just been set; a disconnect shows one
      // only after an earlier connect.
      if (controllerSeen)
        Toast.makeText(this,getString(event.getAction() == StateEvent.ACTION_CONNECTED ? R.string.controller_connected : R.string.controller_disconnected),Toast.LENGTH_SHORT).show();
    }
  }
}
