// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

/** A group of campaigns; this stand-in loads single campaigns and never sends frames. */
public class Frame {
}
