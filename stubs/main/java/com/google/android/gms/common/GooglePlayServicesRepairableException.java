// Stand-in for Google Play services' exception, not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {}
