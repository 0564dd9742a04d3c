/*
 * Game activity that adds purchase handling and crash reporting to the shared native base
 * activity. An SKProductsRequest is built in onCreate, receives each activity result after the
 * base class has handled it, and is released in onDestroy. If construction throws, the field stays
 * null and purchase results are skipped. Each resume applies a URL scheme through FOX and
 * registers the crash manager.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Intent;
import android.os.Bundle;

import com.calvotor.crankyfoodfriends.android.payment.SKProductsRequest;

import net.hockeyapp.android.CrashManager;

public class NativeActivitySmap extends NativeActivitySmapBase
{
    private SKProductsRequest ProductsRequest;

    /**
     * Empty overrides replace the base hooks that onCreate and onResume call.
     */
    @Override
    protected void _ResumeAdvertising() {}

    @Override
    protected void _StartAdvertising() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ProductsRequest != null){
            ProductsRequest.handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            ProductsRequest = new SKProductsRequest(this);
        }catch(Exception ex){
        }
    }

    @Override
    public void onDestroy (){
        super.onDestroy();
        if (ProductsRequest != null){
            ProductsRequest.release();
            ProductsRequest = null;
        }
    }   
    
    @Override
    public void onResume() {
        super.onResume();
        
        FOX urlHelper = new FOX(this);
        urlHelper.SetUrlScheme(this);

        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    private void checkForCrashes() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }
}
