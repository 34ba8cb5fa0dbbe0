// Stand-in for the Samsung IAP SDK (a billing service): an owned product, passed through unread.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
}
