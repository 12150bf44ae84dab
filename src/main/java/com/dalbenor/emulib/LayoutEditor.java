/*
 * Lets the user drag the on-screen control buttons to new places and keeps the result in shared
 * preferences. onCreate builds two LayerItem sets from the root's foreground LayerDrawable: one is
 * kept for the reset menu item and one is edited. It also loads each control's saved offsets and
 * sizes by control name. handleTouch selects, moves and releases controls by layerId.
 * resizeOverlay re-bounds and rescales the layer after a focus or configuration change, and
 * onDestroy writes the edited values back under the keys onCreate reads.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LayoutEditor extends Activity {

    /**
     * Every loop over this array stops at the first null, so it must end with a null entry.
     */
    LayerItem [] controls;

    private LayerItem [] defaultControls;
	private ImageView editorView;
	private int overlayScale;
    FrameLayout root;
    /**
     * 0 means nothing is selected, so a control with layerId 0 can never be dragged.
     */
    int selectedId;

    /**
     * Returns true when the event selected, moved or released a control, and false otherwise.
     */
    static boolean handleTouch(final LayoutEditor editor, final MotionEvent event)
    {
    	boolean result = false;

    	switch (event.getAction()) {

    		case MotionEvent.ACTION_DOWN:
    		{
    			final int x = (int)event.getX();
    			final int y = (int)event.getY();
    			int hitId = 0;

    			// Select the first control under the finger
    			for (int i=0; editor.controls[i] != null; i++) {

    				final LayerItem item = editor.controls[i];
    				final int left = item.getOffsetX();
    				final int top = item.getOffsetY();

    				if ((x >= left) && (y >= top) && (x < left + item.width) && (y < top + item.height)) {
    					hitId = item.layerId;
    					break;
    				}
    			}

    			editor.selectedId = hitId;
    			result = (editor.selectedId != 0);
    			break;
    		}

    		case MotionEvent.ACTION_UP:

    			if (editor.selectedId != 0) {
    				editor.selectedId = 0;
    				result = true;
    			}
    			break;

    		case MotionEvent.ACTION_MOVE:
    		{
    			if (editor.selectedId != 0) {

    				final int id = editor.selectedId;
    				final int x = (int)event.getX();
    				final int y = (int)event.getY();

    				// Center the selected control on the finger
    				for (int i=0; editor.controls[i] != null; i++) {
    					if (id == editor.controls[i].layerId) {
    						// A control 100 wide and 60 high, dragged to (300, 200), is placed at
    						// (250, 170).
    						editor.controls[i].setPosition(x - editor.controls[i].width / 2, y - editor.controls[i].height / 2);
    						// Invalidates the root so the foreground layer is redrawn at the new
    						// position.
    						editor.root.invalidate();
    						break;
    					}
    				}

    				result = true;
    			}
    			break;
    		}

    		default:
    			break;
    	}

    	return result;
    }

    public void onConfigurationChanged(final Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// Content is set again after the configuration change, and the layer is resized to the
    	// root's current size.
    	this.setContentView(this.root);
    	this.root.requestFocus();
    	
    	resizeOverlay(this.root.getWidth(), this.root.getHeight());
    }
    
	public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.selectedId = 0;

        this.root = (FrameLayout)LayoutInflater.from(this).inflate(R.layout.layout_editor, null);

        this.editorView = new EditorOverlay(this, this);
        this.root.addView(this.editorView);

        this.setContentView(this.root);
        
        // Its own copy: the layers' gravity lives in state shared with other drawables of the resource.
        final LayerDrawable layer = (LayerDrawable)root.getForeground().mutate();
        final Display windisplay = this.getWindowManager().getDefaultDisplay();
        // The layer covers the whole display before the controls are built from it.
        layer.setBounds(new Rect(0, 0, windisplay.getWidth(), windisplay.getHeight()));

        // Create default buttons for resets and their actual working controls

        this.defaultControls = AppHelper.createButtons(layer);
        this.controls = AppHelper.createButtons(layer);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        for (int i=0; this.controls[i] != null; i++) {
        	
        	// Saved values are keyed by control name; a control with no saved value keeps what
        	// createButtons produced.
        	this.controls[i].offsetX = prefs.getInt("CfgBX_"+this.controls[i].name, this.controls[i].offsetX);
        	this.controls[i].offsetY = prefs.getInt("CfgBY_"+this.controls[i].name, this.controls[i].offsetY);
        	this.controls[i].width = prefs.getInt("CfgBW_"+this.controls[i].name, this.controls[i].width);
        	this.controls[i].height = prefs.getInt("CfgBH_"+this.controls[i].name, this.controls[i].height);
        	
        	// The offset's sign picks the anchor edge: offsetX -120 with offsetY 40 gives RIGHT |
        	// TOP.
        	this.controls[i].gravity = ((this.controls[i].offsetX >= 0) ? Gravity.LEFT : Gravity.RIGHT) |
        		   		   			   ((this.controls[i].offsetY >= 0) ? Gravity.TOP : Gravity.BOTTOM);
        }
        
        try {
        	// The scale is stored as a string; a non-numeric value falls back to 100.
        	this.overlayScale = Integer.parseInt(prefs.getString("CfgOVRSCALE", "100")) ;
        } catch (Exception e) {
        	this.overlayScale = 100;
        }

        this.root.requestFocus();
    }

    public boolean onCreateOptionsMenu(final Menu menu)
    {
    	getMenuInflater().inflate(R.menu.layout_editor_menu, menu);
        return true;
    }

    public void onDestroy()
    {
    	super.onDestroy();
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        final SharedPreferences.Editor editor = prefs.edit();
        for (int i=0; this.controls[i] != null; i++) {
        	editor.putInt("CfgBX_"+this.controls[i].name, this.controls[i].offsetX);
        	editor.putInt("CfgBY_"+this.controls[i].name, this.controls[i].offsetY);
        	editor.putInt("CfgBW_"+this.controls[i].name, this.controls[i].width);
        	editor.putInt("CfgBH_"+this.controls[i].name, this.controls[i].height);
        }

        // commit writes synchronously, so the saved layout is on disk when the activity finishes.
        editor.commit();
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        
    	boolean result = true;
    	
    	if (item.getItemId() == R.id.resetLayout) {

    		// Defaults are rescaled, and controls is rebuilt from the current foreground layer.
    		AppHelper.setAllScales(this.defaultControls, this.overlayScale);
    		this.controls = AppHelper.createButtons((LayerDrawable)this.root.getForeground());
            
            this.root.requestFocus();
            this.root.invalidate();
    	}
    	else
    		result = super.onOptionsItemSelected(item);
    		
        return result;
    }
    
    public void onWindowFocusChanged(final boolean hasFocus)
    {
    	// The root has its real size only once the window has focus, so the overlay is fitted
    	// then.
    	if (hasFocus)
    		this.resizeOverlay(this.root.getWidth(), this.root.getHeight());
    } 
    
    final void resizeOverlay(final int width, final int height)
    {
        final LayerDrawable layer = (LayerDrawable)this.root.getForeground();
        layer.setBounds(new Rect(0, 0, width, height));
        // 128 of 255 draws the layer at about half opacity while editing.
        layer.setAlpha(128);
        layer.setVisible(true, false);

        AppHelper.setAllScales(this.controls, this.overlayScale);
        
        this.root.invalidate();
    }
    
}
