/*
 * Resource id constant for the ad activity's layout.
 */
package tech.jalvalor.cracklertbsdk;

public final class R$layout {
    public static final int activity_ad = 2131558428;
}
