// Stand-in for the License Verification Library's (LVL) com.android.vending.licensing.ResponseData:
// the licence server's response data; only the field the app reads.
package com.android.vending.licensing;

public class ResponseData {
    public int responseCode;
}
