// Stands in for org.osmdroid.ResourceProxyImpl of the app's own osmdroid build, which osmdroid 3.0.10
// lacks: the resource proxy that overlays are built with (3.0.10's DefaultResourceProxyImpl does the work).
package org.osmdroid;

import android.content.Context;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
	}
}
