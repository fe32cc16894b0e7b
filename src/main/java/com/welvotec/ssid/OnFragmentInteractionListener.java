/*
 * Marker interface declaring no methods for implementers to provide.
 */
package com.welvotec.ssid;

public interface OnFragmentInteractionListener {
}
