package com.welvavex.outdoors.backpacker.android;

import android.util.Xml;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class Issue7Scratch {
    @Test
    public void parse() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        System.out.println("parser " + parser.getClass());
        parser.setInput(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><boxes><box><id>a</id></box></boxes>"));
        parser.next();
        System.out.println("at " + parser.getName());
        try { System.out.println("text '" + parser.nextText() + "'"); } catch (Exception e) { System.out.println("EXC " + e); }
        android.content.res.Resources r = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        CharSequence[] a = r.getTextArray(com.welvavex.mobile.android.R.array.select_search_distance_min);
        System.out.println("arr0=" + (a[0] == null ? "NULL" : "'" + a[0] + "'") + " len " + a.length);
    }
}
