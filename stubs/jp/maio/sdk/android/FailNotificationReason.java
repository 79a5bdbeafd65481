/* Stand-in for the maio video ad SDK's failure reasons; the stand-in never fails. */
package jp.maio.sdk.android;

public enum FailNotificationReason {
	UNKNOWN
}
