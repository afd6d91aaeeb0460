// Stand-in for the StartApp ad SDK, an ad service that no registry serves: an ad the listeners are told of.
package com.startapp.android.publish;

public class Ad {
}
