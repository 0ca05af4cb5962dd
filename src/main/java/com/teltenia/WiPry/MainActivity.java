package com.teltenia.WiPry;

import android.app.Activity;
import android.os.Bundle;

import com.teltenia.SSIDScannerHelper;
import com.teltenia.osciumaccessory.TelteniaAccessoryManagerHelper;

// The launcher activity hands itself to the helpers, so native calls with a null context work

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSIDScannerHelper.defaultContext = this;
        TelteniaAccessoryManagerHelper.defaultContext = this;
    }

    /**
     * The request has been answered, so the helper neither waits for it nor asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SSIDScannerHelper.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            SSIDScannerHelper.coarseLocationPermissionBeingRequested = false;
            SSIDScannerHelper.coarseLocationPermissionCheckSkip = true;
        }
    }
}
