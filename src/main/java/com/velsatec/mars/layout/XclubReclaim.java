/*
 * Requests a password reset by email. The entered text must be non-empty and at least three
 * characters long, and Util.isConnected must report a connection, before findpasswordByEmail is
 * called with null as its second and third arguments. A progress dialog covers the request. The
 * callback dismisses it first, then either shows a success toast and finishes, or maps the failure
 * to a toast by mErrorNo and, for -5, by status.
 */
package com.velsatec.mars.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.SystemBarTintManager;
import com.draletra.smart.wxapi.ProgressDialogUtils;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;
import com.velsatec.mars.utils.Util;

public class XclubReclaim extends Activity{
    private Button mReclaim;
    private ImageView mBack;
    private boolean usernameNotExist;
    final Activity self = this;
    private EditText mUsername;
    private String username;
    private ShouHuanStore mUserAccount;
    private ProgressDialog mProgressDialog;
    private ProgressDialogUtils mDialog;
    private String mDialogMsg = "";

    private static final String TAG="XclubReclaim";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        this.setContentView(R.layout.xclub_reclaim);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		// Uses the same color for both the status bar and the navigation bar tint.
		int color = getResources().getColor(R.color.xaccount_statusbar_color);
		tintManager.setStatusBarTintColor(color);
		tintManager.setNavigationBarTintColor(color);
        mDialog = new ProgressDialogUtils(this);
        mDialogMsg = getResources().getString(R.string.request_progress);
        mUserAccount = new ShouHuanStore(this);
        mUsername=(EditText) findViewById(R.id.username_xclub_rec);
        mBack=(ImageView) findViewById(R.id.return_xclub_reclaim);
        mReclaim=(Button) findViewById(R.id.reclaim_xclub);
        mBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                
            }
        });
        mReclaim.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	 if(v.getId() == R.id.reclaim_xclub){
            		 String email = mUsername.getText().toString();
            		 // Empty input is checked before length, so "" gets the email-null toast and
            		 // "ab" gets the length toast.
            		 if("".equals(email)){
            			 Toast.makeText(XclubReclaim.this, getString(R.string.captchar_email_null), Toast.LENGTH_LONG).show(); 
            		 }else if(email.length() < 3){
            			 Toast.makeText(XclubReclaim.this,
										getString(R.string.length_info_error),
										Toast.LENGTH_SHORT).show();
            		 }
            		 else{
            			 if(Util.isConnected(XclubReclaim.this)){
            				 mProgressDialog = Util.getDialog(XclubReclaim.this, getString(R.string.prompt), getString(R.string.request_progress));
            				 mProgressDialog.show();
            				 mUserAccount.findpasswordByEmail(email, null, null, new HttpCallback() {
								
									@Override
									public void httpResult(HttpResult result) {
										mProgressDialog.dismiss();
										// mErrorNo 0 means success, -5 is further split by status,
										// and -3, -1 and -7 show server error, timeout and no
										// network. Any other code only dismisses the dialog.
										if(result.mErrorNo == 0){
											Toast.makeText(XclubReclaim.this, R.string.email_reset_pwd, Toast.LENGTH_SHORT).show();
											finish();
										}
										else if(result.mErrorNo == -5){
											int status = result.getStatus();
											switch(status){
											case 13:
												Toast.makeText(XclubReclaim.this, getString(R.string.server_error),Toast.LENGTH_SHORT).show();
												break;
											case 6115:
												Toast.makeText(XclubReclaim.this, getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
												break;
											default:
												break;
											}
										}
										else if(result.mErrorNo == -3){
											 Toast.makeText(XclubReclaim.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
										}
										else if(result.mErrorNo == -1){
											Toast.makeText(XclubReclaim.this, getString(R.string.request_time_out), Toast.LENGTH_SHORT).show();
										}
										else if(result.mErrorNo == -7){
											 Toast.makeText(XclubReclaim.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
										}
									}
								});
            			}else{
            				// When offline, no request is made and no dialog is shown.
            				Toast.makeText(XclubReclaim.this, getString(R.string.no_network), Toast.LENGTH_LONG).show(); 	
            			}
            		}
            	 }    
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the home item. Other items return false without calling super.
        boolean handled=false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            handled=true;
            break;
        default:
            break;
        }
        return handled;
    }

}
