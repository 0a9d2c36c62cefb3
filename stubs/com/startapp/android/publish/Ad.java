// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): a blank ad with no content.
package com.startapp.android.publish;

public class Ad {
}
