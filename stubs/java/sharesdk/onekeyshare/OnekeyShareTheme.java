// Stand-in for ShareSDK's sharesdk.onekeyshare.OnekeyShareTheme.
package sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
