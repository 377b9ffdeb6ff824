// Stand-in for the IronSource ad placement type; only passed through listener signatures.
package com.ironsource.mediationsdk.model;

public class Placement {
}
