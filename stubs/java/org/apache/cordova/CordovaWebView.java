// Stand-in for Apache Cordova's CordovaWebView: the host (Cordova) is not served by any registry.
// The plugins only receive and keep it; none of its members is called.
package org.apache.cordova;

public interface CordovaWebView {
}
