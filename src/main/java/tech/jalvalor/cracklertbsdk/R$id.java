/*
 * Resource id constants for the close button and the web view.
 */
package tech.jalvalor.cracklertbsdk;

public final class R$id {
    public static final int btnClose = 2131361999;
    public static final int webView = 2131363079;
}
