/*
 * Shows the phone registration fragment in R.id.register_vp. Choosing the e-mail option opens
 * XclubRegister instead and moves the selection back to phone.
 */
package com.velsatec.mars.layout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;

import com.draletra.smart.R;

/**
 * Registration: the phone page (RegisterByPhoneFragment) is shown here; the e-mail tab opens
 * XclubRegister.
 */
public class Register extends FragmentActivity implements View.OnClickListener {
	private RadioButton mByPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_main);
		mByPhone = (RadioButton) findViewById(R.id.register_rb1);
		RadioButton byEmail = (RadioButton) findViewById(R.id.register_rb2);
		byEmail.setOnClickListener(this);
		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.register_vp, new RegisterByPhoneFragment()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.register_rb2) {
			// Reselects phone so the tab matches the page that is still shown when the user comes
			// back.
			mByPhone.setChecked(true);
			startActivity(new Intent(this, XclubRegister.class));
		}
	}
}
