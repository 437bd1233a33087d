/*
 * Stand-in for the Yahoo MobileInsight SDK's currency codes (not served by a registry here).
 */
package jp.co.yahoo.android.mobileinsight;

public enum MICurrency {
    JPY
}
