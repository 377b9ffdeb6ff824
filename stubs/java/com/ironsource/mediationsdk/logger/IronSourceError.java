// Stand-in for the IronSource error type, passed to the show-failed listeners; carries no detail.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
