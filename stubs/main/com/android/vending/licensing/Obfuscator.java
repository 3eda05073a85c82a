// Stand-in for the License Verification Library's (LVL) com.android.vending.licensing.Obfuscator:
// turns stored licence preferences into and out of their stored form.
package com.android.vending.licensing;

public interface Obfuscator {

    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key);
}
