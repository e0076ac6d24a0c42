/*
 * Entry screen for password recovery that sends the user either to the SMS flow in FindPwByMessage
 * or to XclubReclaim. It closes on its own back image or on the action bar's home button. Besides
 * routing, it only sets up the action bar, translucent tinted system bars and click listeners.
 */
package com.velsatec.mars.layout;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.draletra.smart.R;
import com.draletra.smart.SystemBarTintManager;

public class ForgetPassword extends Activity implements View.OnClickListener
{
  private ImageView mBack;
  View mByMessage, mByEmail;
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forget_password);
    ActionBar actionbar = getActionBar();
    actionbar.setDisplayShowHomeEnabled(true);
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setDisplayShowTitleEnabled(true);
    actionbar.setTitle(R.string.forget_password);

    // The window flags make both system bars translucent; the tint manager is then enabled for the
    // status bar and the navigation bar.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	SystemBarTintManager tintManager = new SystemBarTintManager(this);
	tintManager.setStatusBarTintEnabled(true);
	tintManager.setNavigationBarTintEnabled(true);
    
    mByMessage = findViewById(R.id.findPw_byMessage);
    mByEmail = findViewById(R.id.findPw_byEmail);
    mBack = (ImageView) findViewById(R.id.forget_password_back);
    mByMessage.setOnClickListener(this);
    mByEmail.setOnClickListener(this);
    mBack.setOnClickListener(this);
  }

  @Override
  public void onClick(View view)
  {
	  // A new intent is built on every click; the SMS and e-mail options use it.
	  final Intent intent = new Intent();
	  final int id = view.getId();
	// A click from any other view id leaves the intent unused and does nothing.
	if (id == R.id.findPw_byMessage)
	{
		intent.setClass(ForgetPassword.this, FindPwByMessage.class);
		startActivity(intent);
	}
	else if (id == R.id.findPw_byEmail)
	{
		intent.setClass(ForgetPassword.this, XclubReclaim.class);
		startActivity(intent);
	}
	else if (id == R.id.forget_password_back)
	{
		finish();
	}
  }

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}

		default:
			break;
		}
		// Home finishes the activity, and the result still comes from the superclass.
		return super.onOptionsItemSelected(item);
	}
}
