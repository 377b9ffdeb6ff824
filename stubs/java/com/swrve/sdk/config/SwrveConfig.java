// Stand-in for the Swrve configuration class.
package com.swrve.sdk.config;

public class SwrveConfig extends SwrveConfigPushBase {
}
