// Stand-in for Google Play services: ConnectionResult, why a client could not connect. The stand-in
// client always connects, so none is ever reported.
package com.google.android.gms.common;

public class ConnectionResult {
}
