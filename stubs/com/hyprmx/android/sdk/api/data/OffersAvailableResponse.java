// Stand-in for the HyprMX ad SDK's answer to a prepare call (the caller reads nothing from it).
package com.hyprmx.android.sdk.api.data;

public class OffersAvailableResponse {
}
