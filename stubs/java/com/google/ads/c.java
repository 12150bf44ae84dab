// Stand-in for the ad SDK: an ad request (carries nothing).
package com.google.ads;

public class c {
}
