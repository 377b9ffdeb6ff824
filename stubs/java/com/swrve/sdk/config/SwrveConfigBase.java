// Stand-in for the Swrve base configuration; the stand-in SDK reads no settings from it.
package com.swrve.sdk.config;

public abstract class SwrveConfigBase {
}
